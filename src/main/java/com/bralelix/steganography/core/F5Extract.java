/*
 * Reads back the payload F5Embed hid. It rebuilds the same permutation and mask from the key and
 * reads the 32 header bits from the first non-zero AC coefficients in permuted order. After
 * checking the header, it turns each group of n coefficients into k payload bits by XOR-ing the
 * 1-based positions whose bit is 1.
 */
package com.bralelix.steganography.core;

import com.bralelix.steganography.crypto.F5Random;
import com.bralelix.steganography.jpeg.JpegConstants;

/**
 * F5 extraction, the reverse of {@link F5Embed} (see there for the layout). The coefficients
 * come in zigzag order, as {@code JpegCoeffReader} returns them, while the permutation was drawn
 * over natural positions, so every position is remapped through {@link JpegConstants#DE_ZIGZAG}.
 */
public final class F5Extract {

    private F5Extract() {}

    /**
     * @param coeff      quantised coefficients in zigzag order, 64 per block
     * @param coeffCount number of coefficients
     * @param key        the key used at embed time
     * @return the embedded payload
     * @throws Exception when the header is not valid or the data runs past the coefficients
     *                   (wrong key, another algorithm, or no hidden data)
     */
    public static byte[] extract(int[] coeff, int coeffCount, byte[] key) throws Exception {
        F5Random random = new F5Random(key);
        F5Permutation perm = new F5Permutation(coeffCount, random);
        // Drawn after the permutation, as at embed time.
        int mask = F5Embed.mask(random);

        int[] cursor = {0};
        int header = 0;
        for (int b = 0; b < F5Embed.HEADER_BITS; b++) {
            int pos = nextNonZero(coeff, coeffCount, perm, cursor);
            if (pos < 0) throw new Exception("F5: no hidden data");
            header |= F5Embed.bit(coeff[pos]) << b;
        }
        header ^= mask;
        int dataLen = header & F5Embed.MAX_LENGTH;
        int k = (header >>> 24) & 0xF;
        // Bit 23 and bits 28-31 must be zero, and both k and the length must be non-zero.
        if ((header & 0xF0800000) != 0 || k < 1 || dataLen == 0)
            throw new Exception("F5: invalid header (wrong key or no hidden data)");

        int n = (1 << k) - 1;
        // Example: 100 bytes at k = 3 is 800 bits in 267 groups, which need at least 1869
        // remaining positions.
        long total = dataLen * 8L;
        // Each group needs at least n coefficients; a length that cannot fit is refused before
        // allocating for it.
        if ((total + k - 1) / k * n > coeffCount - cursor[0])
            throw new Exception("F5: invalid data length " + dataLen + " (wrong key or no hidden data)");

        // Starts all zero, so only 1 bits need setting.
        byte[] out = new byte[dataLen];
        for (long bitPos = 0; bitPos < total; bitPos += k) {
            int hash = 0;
            for (int j = 0; j < n; j++) {
                int pos = nextNonZero(coeff, coeffCount, perm, cursor);
                if (pos < 0) throw new Exception("F5: data runs past the image (wrong key or no hidden data)");
                if (F5Embed.bit(coeff[pos]) == 1) hash ^= j + 1;
            }
            for (int t = 0; t < k; t++) {
                long idx = bitPos + t;
                // Bits past the payload, from a padded last group, are dropped.
                if (idx < total && ((hash >> t) & 1) != 0) out[(int) (idx >> 3)] |= (byte) (1 << (idx & 7));
            }
        }
        return out;
    }

    /** Next non-zero AC coefficient in permuted order (as a zigzag index), or -1. */
    private static int nextNonZero(int[] coeff, int coeffCount, F5Permutation perm, int[] cursor) {
        while (cursor[0] < coeffCount) {
            int si = perm.getShuffled(cursor[0]++);
            int natural = si % 64;
            if (natural == 0) continue;
            // Example: si = 70 is natural index 6 of block 1, and DE_ZIGZAG[6] = 27, so the
            // coefficient sits at 64 + 27 = 91.
            int zz = si - natural + JpegConstants.DE_ZIGZAG[natural];
            if (coeff[zz] != 0) return zz;
        }
        return -1;
    }
}
