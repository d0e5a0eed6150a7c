/*
 * Builds a keyed shuffle of 0..size-1 once, in the constructor, and answers lookups from it; embed
 * and extract walk it with a cursor to pick coefficient positions.
 */
package com.bralelix.steganography.core;

import com.bralelix.steganography.crypto.F5Random;

/**
 * A key-dependent permutation of {@code 0..size-1}, used to spread the embedding over the whole
 * image. The whole permutation is drawn in the constructor (Fisher-Yates), so the caller's
 * {@link F5Random} is positioned right after it and the next bytes drawn are the same at embed
 * and extract time.
 */
public final class F5Permutation {

    private final int[] shuffled;

    /**
     * @param size number of elements to permute
     * @param r    stream to draw from; exactly four bytes per element after the first are consumed
     */
    public F5Permutation(int size, F5Random r) {
        shuffled = new int[size];
        // Starts from the identity; sizes 0 and 1 draw no bytes at all.
        for (int i = 0; i < size; i++) shuffled[i] = i;
        for (int i = size - 1; i > 0; i--) {
            // Four stream bytes, big-endian, form an unsigned value below 2^32; multiplied by i +
            // 1 it stays below 2^63, so nothing overflows. Example: 0x80000000 with i = 9 gives j
            // = 5.
            long v = ((r.getNextByte() & 0xFFL) << 24) | ((r.getNextByte() & 0xFFL) << 16)
                    | ((r.getNextByte() & 0xFFL) << 8) | (r.getNextByte() & 0xFFL);
            // Multiply-shift maps the 32-bit draw onto 0..i; its bias (< size / 2^32) is far
            // below anything that would matter for spreading the bits.
            int j = (int) ((v * (i + 1)) >>> 32);
            int t = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = t;
        }
    }

    /** Returns the element at position {@code i} of the permuted order. */
    public int getShuffled(int i) {
        return shuffled[i];
    }
}
