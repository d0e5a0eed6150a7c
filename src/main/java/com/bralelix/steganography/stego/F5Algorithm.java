package com.bralelix.steganography.stego;

import com.bralelix.steganography.core.F5Embed;
import com.bralelix.steganography.core.F5Extract;

/**
 * F5 steganography algorithm.
 *
 * <p>Wrapper around {@link F5Embed} / {@link F5Extract}:
 * the embed entry delegates to {@link F5Embed#embed(int[], int, byte[], byte[])}
 * and the extract entry delegates to
 * {@link F5Extract#extract(int[], int, byte[])}. The embed context is not used.
 */
public final class F5Algorithm implements StegoAlgorithm {

    /**
     * The context is never read, so a null context is accepted here.
     */
    @Override
    public void embed(int[] coeff, int coeffCount, byte[] data, byte[] key, EmbedContext context) throws Exception {
        F5Embed.embed(coeff, coeffCount, data, key);
    }

    @Override
    public byte[] extract(int[] coefficients, int coeffCount, byte[] key) throws Exception {
        // The key is passed through unchanged and has to match the one used at embed time.
        return F5Extract.extract(coefficients, coeffCount, key);
    }
}
