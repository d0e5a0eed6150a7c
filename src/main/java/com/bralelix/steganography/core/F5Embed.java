/*
 * Hides a byte payload in quantised JPEG coefficients. embed derives a keyed permutation and a
 * header mask from F5Random, estimates the largest code parameter k the carrier should hold, and
 * calls tryEmbed. tryEmbed writes the masked header and then the payload groups by shrinking
 * coefficients toward zero. Every change is logged in an UndoLog, so an attempt that runs out of
 * coefficients is reverted before a smaller k is tried. bit, mask and the constants are shared
 * with F5Extract, which must draw from the stream in the same order.
 */
package com.bralelix.steganography.core;

import com.bralelix.steganography.crypto.F5Random;

import java.util.Arrays;

/**
 * F5 embedding (Westfeld, 2001): matrix encoding over the non-zero AC coefficients, visited in a
 * key-dependent order, changing a coefficient only by decreasing its magnitude.
 *
 * <p>Layout, shared with {@link F5Extract}:
 * <ul>
 *   <li>The stream draws the {@link F5Permutation} first, then four mask bytes.</li>
 *   <li>A 32-bit header, XOR-ed with the mask, goes one bit per non-zero AC coefficient:
 *       bits 0-22 the payload length in bytes, bits 24-27 the code parameter {@code k},
 *       bits 23 and 28-31 zero (a cheap check against a wrong key).</li>
 *   <li>The payload follows, bits LSB first, {@code k} bits per group of {@code n = 2^k - 1}
 *       non-zero coefficients: the group's hash is the XOR of the (1-based) positions whose
 *       bit is 1, and at most one coefficient per group changes so that the hash becomes the
 *       message bits.</li>
 *   <li>A change that turns a coefficient into zero (shrinkage) is lost to the extractor, which
 *       skips zeros, so the same bits are embedded again from the same start.</li>
 * </ul>
 * A coefficient's bit is its parity for positive values and the inverted parity for negative
 * ones, as in the J-UNIWARD path; decreasing the magnitude always flips it.
 */
public final class F5Embed {

    /**
     * Static methods only.
     */
    private F5Embed() {}

    static final int HEADER_BITS = 32;
    /**
     * The largest value header bits 0-22 can hold.
     */
    static final int MAX_LENGTH = 0x7FFFFF;
    /**
     * The largest k the four header bits 24-27 can carry; n is then 32767.
     */
    static final int MAX_K = 15;

    /** Bit carried by a non-zero coefficient. */
    static int bit(int c) {
        // Example: 3 and -2 carry 1, while 2 and -3 carry 0; moving any of them one step toward
        // zero flips the bit.
        return c > 0 ? c & 1 : 1 - ((-c) & 1);
    }

    /** The header mask: the four stream bytes after the permutation, little-endian. */
    static int mask(F5Random random) {
        // The bytes are placed low to high in the order they are drawn, so embedder and extractor
        // build the same mask.
        return (random.getNextByte() & 0xFF) | (random.getNextByte() & 0xFF) << 8
                | (random.getNextByte() & 0xFF) << 16 | (random.getNextByte() & 0xFF) << 24;
    }

    /**
     * Embeds {@code data} into the coefficients, which are changed in place.
     *
     * @param coeff      quantised coefficients in natural order, 64 per block
     * @param coeffCount number of coefficients used
     * @param data       payload, 1..8,388,607 bytes
     * @param key        embedding key; the extractor needs the same one
     * @throws Exception when the payload does not fit the carrier (the coefficients are then
     *                   left as they were)
     */
    public static void embed(int[] coeff, int coeffCount, byte[] data, byte[] key) throws Exception {
        if (data.length == 0 || data.length > MAX_LENGTH)
            throw new IllegalArgumentException("F5: payload length " + data.length + " out of range");

        // The permutation must be drawn before the mask, exactly as F5Extract does, or the mask
        // bytes would differ.
        F5Random random = new F5Random(key);
        F5Permutation perm = new F5Permutation(coeffCount, random);
        int mask = mask(random);

        long nonZero = 0, ones = 0;
        for (int i = 0; i < coeffCount; i++) {
            int c = coeff[i];
            // Index 0 of each 64-coefficient block is the DC term, which is never used; zeros
            // carry nothing.
            if (i % 64 == 0 || c == 0) continue;
            nonZero++;
            if (c == 1 || c == -1) ones++;
        }

        long bits = data.length * 8L;
        // Start with the largest k whose expected capacity holds the payload (fewest changes);
        // the estimate can be optimistic, so a failed attempt is undone and k lowered.
        int k = MAX_K;
        while (k > 1 && expectedBits(nonZero, ones, k) < bits) k--;

        // Each k is tried on the untouched carrier with the same permutation and mask; only the k
        // field of the header changes.
        for (; k >= 1; k--) {
            // Example: 100 bytes at k = 3 gives 0x03000064 before masking.
            int header = ((k << 24) | data.length) ^ mask;
            UndoLog log = new UndoLog();
            if (tryEmbed(coeff, coeffCount, perm, data, k, header, log)) return;
            // Reverting restores the carrier fully, so the next, smaller k starts from the
            // original coefficients.
            log.revert(coeff);
        }
        // Reached only when even k = 1 fails; the carrier then holds its original values.
        throw new Exception("F5: insufficient capacity for " + data.length + " bytes");
    }

    /**
     * Expected payload bits for code parameter {@code k}: each group costs n coefficients plus
     * the ones lost to shrinkage (a change hits a coefficient of magnitude 1 with probability
     * {@code ones / nonZero}).
     */
    static double expectedBits(long nonZero, long ones, int k) {
        if (nonZero == 0) return 0;
        double p1 = (double) ones / nonZero;
        int n = (1 << k) - 1;
        // q is the chance that a group's change hits a magnitude-1 coefficient. A change happens
        // with probability n/(n+1), because otherwise the hash already matches, and it hits a 1
        // with probability p1.
        double q = p1 * n / (n + 1.0);
        // Each shrinkage costs one more coefficient, so the expected extra per group is the
        // geometric sum q/(1-q).
        double perGroup = n + q / (1 - q);
        // Each header bit needs a change half the time, and such a change is lost with probability
        // p1.
        double headerCost = HEADER_BITS / (1 - p1 / 2);
        // Example: 10000 non-zero coefficients, 4000 of them ±1, and k = 3 give p1 = 0.4, q =
        // 0.35, about 7.54 coefficients per group and a header cost of 40, so about 3964 bits.
        return Math.max(0, (nonZero - headerCost) / perGroup * k);
    }

    private static boolean tryEmbed(int[] coeff, int coeffCount, F5Permutation perm, byte[] data,
                                    int k, int header, UndoLog log) {
        // A one-element array so nextNonZero can advance the shared read position.
        int[] cursor = {0};
        for (int b = 0; b < HEADER_BITS; b++) {
            int want = (header >>> b) & 1;
            while (true) {
                int pos = nextNonZero(coeff, coeffCount, perm, cursor);
                // Out of coefficients; the caller reverts the changes.
                if (pos < 0) return false;
                if (bit(coeff[pos]) == want) break;
                shrink(coeff, pos, log);
                // The coefficient shrank to zero, so the extractor will skip it and the same
                // header bit goes to the next non-zero coefficient.
                if (coeff[pos] != 0) break;
            }
        }

        int n = (1 << k) - 1;
        int[] group = new int[n];
        long total = data.length * 8L;
        // The last group may reach past the payload; those bits are taken as 0, and the extractor
        // drops them.
        for (long bitPos = 0; bitPos < total; bitPos += k) {
            int msg = 0;
            for (int t = 0; t < k; t++) {
                long idx = bitPos + t;
                // Bit idx is bit idx & 7 of byte idx >> 3, so bytes are read LSB first.
                if (idx < total) msg |= ((data[(int) (idx >> 3)] >> (idx & 7)) & 1) << t;
            }
            // Remembered so that a group which lost a coefficient to shrinkage is rebuilt from the
            // same place.
            int start = cursor[0];
            while (true) {
                cursor[0] = start;
                for (int j = 0; j < n; j++) {
                    group[j] = nextNonZero(coeff, coeffCount, perm, cursor);
                    if (group[j] < 0) return false;
                }
                int hash = 0;
                for (int j = 0; j < n; j++)
                    if (bit(coeff[group[j]]) == 1) hash ^= j + 1;
                int s = hash ^ msg;
                if (s == 0) break;
                // Changing position s flips its bit and so XORs s into the hash, turning it into
                // msg. Example, k = 2: bits 1, 0, 1 give hash 1 ^ 3 = 2; msg 3 gives s = 1, so
                // group[0] shrinks.
                int pos = group[s - 1];
                shrink(coeff, pos, log);
                // On shrinkage the group is rebuilt from the same start: the new zero is skipped
                // and one more coefficient joins, exactly as the extractor will see it.
                if (coeff[pos] != 0) break;
            }
        }
        return true;
    }

    /** Next non-zero AC coefficient in permuted order, or -1 when none is left. */
    private static int nextNonZero(int[] coeff, int coeffCount, F5Permutation perm, int[] cursor) {
        // The cursor moves past every visited index, zero or not. coeff is in natural order here,
        // so si indexes it directly.
        while (cursor[0] < coeffCount) {
            int si = perm.getShuffled(cursor[0]++);
            if (si % 64 != 0 && coeff[si] != 0) return si;
        }
        return -1;
    }

    private static void shrink(int[] coeff, int pos, UndoLog log) {
        log.add(pos, coeff[pos]);
        // Moves one step toward zero: 3 becomes 2, and -1 becomes 0.
        coeff[pos] += coeff[pos] > 0 ? -1 : 1;
    }

    /** Old values of changed coefficients, so a failed attempt leaves the carrier untouched. */
    private static final class UndoLog {
        /**
         * Flat pairs of position and old value.
         */
        private int[] entries = new int[256];
        private int size;

        void add(int pos, int old) {
            // Doubles when full, so logging costs amortised constant time.
            if (size + 2 > entries.length) entries = Arrays.copyOf(entries, entries.length * 2);
            entries[size++] = pos;
            entries[size++] = old;
        }

        void revert(int[] coeff) {
            // Walks newest first, so a position logged twice ends with its earliest old value,
            // which is the original.
            for (int i = size - 2; i >= 0; i -= 2) coeff[entries[i]] = entries[i + 1];
        }
    }
}
