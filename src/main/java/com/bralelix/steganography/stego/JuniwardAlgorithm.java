/*
 * Hides a byte payload in the nonzero AC coefficients of a JPEG by choosing cost-weighted changes
 * with a trellis code, and recovers it. Both directions walk a key-seeded permutation of
 * coefficient indices, skip the first slot of each 64-coefficient block and every zero, and take
 * one LSB from each remaining coefficient. The first 32 of these LSBs hold a masked length header,
 * and the rest carry the payload through StcEmbed and StcExtract. The key's random stream is drawn
 * in a fixed order: the permutation, then four mask bytes, then one column byte per embeddable
 * position. Extract has to repeat that order to get the same values.
 */
package com.bralelix.steganography.stego;

import com.bralelix.steganography.core.F5Permutation;
import com.bralelix.steganography.crypto.F5Random;
import com.bralelix.steganography.jpeg.JpegConstants;
import com.bralelix.steganography.juniward.JuniwardCostMap;
import com.bralelix.steganography.stc.StcEmbed;
import com.bralelix.steganography.stc.StcExtract;

/**
 * J-UNIWARD (Universal Wavelet Relative Distortion) embedding via
 * Syndrome-Trellis Codes (STC).
 *
 * <p>Coefficient order comes from {@link F5Random} + {@link F5Permutation};
 * DC coefficients and zero coefficients are skipped. A 32-bit masked length
 * header is written into the LSBs of the first 32 embeddable coefficients,
 * then STC finds the minimum-cost set of coefficient modifications for the
 * payload.
 *
 * <p>Pipeline:
 * <ol>
 *   <li>Compute per-coefficient costs via {@link JuniwardCostMap#computeCosts}</li>
 *   <li>Permute coefficients via F5Permutation, encode header, run STC</li>
 *   <li>Apply the chosen flips by moving the coefficient magnitude</li>
 * </ol>
 */
public final class JuniwardAlgorithm implements StegoAlgorithm {

    /**
     * Parity of the magnitude, inverted for negatives. For example, -3 gives 1-(3&1)=0 and -2
     * gives 1. Only zero returns -1, and callers skip zeros before calling, so every counted
     * coefficient yields 0 or 1.
     */
    private static int f5lsb(int c) {
        if (c > 0) return c & 1;
        if (c < 0) return 1 - ((-c) & 1);
        return -1;
    }

    /**
     * Moves the magnitude one step toward zero, except that ±1 grows to ±2 so the coefficient
     * never becomes zero and leaves the embeddable set. Either way the f5lsb value flips: 1→2
     * turns 1 into 0, and 2→1 turns 0 into 1.
     */
    private static void applyFlip(int[] coeff, int idx) {
        int c = coeff[idx];
        if (c == 1) coeff[idx] = 2;
        else if (c == -1) coeff[idx] = -2;
        else if (c > 0) coeff[idx] = c - 1;
        else if (c < 0) coeff[idx] = c + 1;
    }

    /** Flip cost does not depend on the coefficient value. */
    private static double stcFlipCost(int c, double costVal) {
        return costVal;
    }

    // ==================== EMBED / EXTRACT ====================

    @Override
    public void embed(int[] coeff, int coeffCount, byte[] data, byte[] key, EmbedContext context) throws Exception {
        double[] costs = JuniwardCostMap.computeCosts(
                coeffCount, context.spatialY, context.yWidth, context.yHeight, context.quantTable);

        F5Random random = new F5Random(key);
        F5Permutation perm = new F5Permutation(coeffCount, random);

        // The first pass only counts, so the arrays can be sized exactly. The second pass repeats
        // the same permutation walk to fill them in matching order.
        int embeddableCount = 0;
        for (int i = 0; i < coeffCount; i++) {
            int si = perm.getShuffled(i);
            if (si % 64 == 0 || coeff[si] == 0) continue;
            int lsb = f5lsb(coeff[si]);
            if (lsb >= 0) embeddableCount++;
        }

        int[] embeddableIdx = new int[embeddableCount];
        int[] embeddableLsbs = new int[embeddableCount];
        double[] embeddableCosts = new double[embeddableCount];
        int ei = 0;
        for (int i = 0; i < coeffCount; i++) {
            int si = perm.getShuffled(i);
            if (si % 64 == 0 || coeff[si] == 0) continue;
            int lsb = f5lsb(coeff[si]);
            if (lsb >= 0) {
                embeddableIdx[ei] = si;
                embeddableLsbs[ei] = lsb;
                embeddableCosts[ei] = stcFlipCost(coeff[si], costs[si]);
                ei++;
            }
        }

        int n = embeddableCount;
        final int HEADER_LEN = 32;
        if (n < HEADER_LEN)
            throw new IllegalArgumentException(
                    "Image has insufficient capacity for steganographic header " +
                    "(need " + HEADER_LEN + " embeddable coefficients, have " + n + ")");

        // The length is capped at 2^23-1 so that it fits in the 23 bits kept by the mask. The four
        // key bytes then mask all 32 header bits.
        int dataLen = Math.min(data.length, 8_388_607);
        int lenVal = dataLen & 0x7FFFFF;
        lenVal ^= random.getNextByte() & 0xFF;
        lenVal ^= (random.getNextByte() & 0xFF) << 8;
        lenVal ^= (random.getNextByte() & 0xFF) << 16;
        lenVal ^= (random.getNextByte() & 0xFF) << 24;

        // Header bits are forced directly into the first 32 embeddable LSBs, bit i of the masked
        // length into position i. StcEmbed is given HEADER_LEN so that it never flips these
        // positions.
        for (int i = 0; i < HEADER_LEN && i < n; i++) {
            int targetBit = (lenVal >> i) & 1;
            if (embeddableLsbs[i] != targetBit) {
                applyFlip(coeff, embeddableIdx[i]);
                embeddableLsbs[i] = targetBit;
            }
        }

        int[] subCols = new int[n];
        for (int i = 0; i < n; i++) {
            // Bit 0 is forced to 1, so every set LSB toggles the syndrome's low bit. This lets
            // each block reach either message bit.
            subCols[i] = (random.getNextByte() & 0x7F) | 0x01;
        }

        // The payload is truncated to the capped length, so the embedded bit count matches the
        // header.
        byte[] payload = data;
        if (dataLen < data.length) {
            payload = new byte[dataLen];
            System.arraycopy(data, 0, payload, 0, dataLen);
        }

        int[] flips = StcEmbed.embed(embeddableLsbs, embeddableCosts, payload, subCols, HEADER_LEN);

        // The flip indices refer to the embeddable arrays, so they are mapped back to coefficient
        // positions through embeddableIdx.
        for (int flipIdx : flips) {
            applyFlip(coeff, embeddableIdx[flipIdx]);
        }
    }

    @Override
    public byte[] extract(int[] coefficients, int coeffCount, byte[] key) throws Exception {
        F5Random random = new F5Random(key);
        F5Permutation perm = new F5Permutation(coeffCount, random);

        int embeddableCount = 0;
        for (int i = 0; i < coeffCount; i++) {
            int si = perm.getShuffled(i);
            int blockBase = si - (si % 64);
            // Before testing and reading, each shuffled index is remapped within its 64-block
            // through DE_ZIGZAG.
            int remapped = blockBase + JpegConstants.DE_ZIGZAG[si % 64];
            if (remapped % 64 == 0 || coefficients[remapped] == 0) continue;
            int lsb = f5lsb(coefficients[remapped]);
            if (lsb >= 0) embeddableCount++;
        }

        int[] embeddableLsbs = new int[embeddableCount];
        int ei = 0;

        // A fresh generator from the same key rebuilds the permutation. It is then left at the
        // point in the stream where embed drew its mask bytes and column bytes.
        F5Random random2 = new F5Random(key);
        F5Permutation perm2 = new F5Permutation(coeffCount, random2);
        for (int i = 0; i < coeffCount; i++) {
            int si = perm2.getShuffled(i);
            int blockBase = si - (si % 64);
            int remapped = blockBase + JpegConstants.DE_ZIGZAG[si % 64];
            if (remapped % 64 == 0 || coefficients[remapped] == 0) continue;
            int lsb = f5lsb(coefficients[remapped]);
            if (lsb >= 0) embeddableLsbs[ei++] = lsb;
        }

        int n = embeddableCount;
        final int HEADER_LEN = 32;

        int lenVal = 0;
        for (int i = 0; i < HEADER_LEN && i < n; i++) {
            lenVal |= embeddableLsbs[i] << i;
        }
        lenVal ^= random2.getNextByte() & 0xFF;
        lenVal ^= (random2.getNextByte() & 0xFF) << 8;
        lenVal ^= (random2.getNextByte() & 0xFF) << 16;
        lenVal ^= (random2.getNextByte() & 0xFF) << 24;
        // Only the low 23 bits are the length. The top 9 bits of the unmasked header are
        // discarded.
        int dataLen = lenVal & 0x7FFFFF;
        if (dataLen <= 0 || dataLen > 8_388_607)
            throw new Exception("J-UNIWARD: invalid data length " + dataLen + " (wrong key or no hidden data)");

        int[] subCols = new int[n];
        for (int i = 0; i < n; i++) {
            subCols[i] = (random2.getNextByte() & 0x7F) | 0x01;
        }

        int headerLen = Math.min(HEADER_LEN, n);
        int msgBitCount = dataLen * 8;

        // StcExtract returns (msgBitCount+7)/8 bytes, which equals dataLen here. The trim below
        // runs only if those sizes differ.
        byte[] msgBytes = StcExtract.extract(embeddableLsbs, subCols, headerLen, msgBitCount);
        if (msgBytes.length > dataLen) {
            byte[] result = new byte[dataLen];
            System.arraycopy(msgBytes, 0, result, 0, dataLen);
            return result;
        }
        return msgBytes;
    }
}
