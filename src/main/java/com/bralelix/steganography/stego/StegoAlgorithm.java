package com.bralelix.steganography.stego;

/**
 * Steganographic embedding algorithm SPI.
 *
 * <p>Implementations operate on raw JPEG quantized coefficients in-place and
 * own their entire embed / extract cycle, including any image-aware
 * preprocessing (e.g. cost map computation) that their distortion model
 * requires. The interface signature is identical for every algorithm.
 */
public interface StegoAlgorithm {

    /**
     * Embed {@code data} into the JPEG quantized coefficients in-place.
     *
     * @param coeff        quantized coefficients, modified in place
     * @param coeffCount   number of coefficients
     * @param data         payload bytes to embed
     * @param keyBytes     key bytes
     * @param context      optional per-image cost context (decoded spatial Y +
     *                     quant table). May be {@code null} for algorithms that
     *                     don't need it.
     * @throws Exception if the embed step fails (e.g. the image has not enough
     *                   embeddable coefficients for the data)
     */
    void embed(int[] coeff, int coeffCount, byte[] data, byte[] keyBytes, EmbedContext context) throws Exception;

    /**
     * Extract the embedded payload from quantized coefficients.
     *
     * @param coefficients quantized coefficients (read-only)
     * @param coeffCount   number of coefficients
     * @param keyBytes     key bytes (must match the embed-time key)
     * @return the recovered payload bytes
     * @throws Exception on failure (e.g. wrong key or no hidden data)
     */
    byte[] extract(int[] coefficients, int coeffCount, byte[] keyBytes) throws Exception;
}
