/*
 * Produces the 32-bit PCG stream that the codec's seed tables are drawn from; the constructor
 * seeds it, and each next call returns a value computed from the state before that call advances
 * it.
 */
package com.bralelix.sse.recovery.wirehair;

/**
 * PCG32 (XSH-RR variant): 64-bit LCG state, 32-bit output by xorshift-high and a random
 * rotation. Encoder and decoder draw the same matrices from it, so the stream must never change.
 */
final class PcgRandom {

    private static final long MULTIPLIER = 6364136223846793005L;

    private long state;
    private final long inc;

    /**
     * Seeds like the reference {@code pcg32_srandom(initstate, initseq)}: {@code y} is the initial
     * state, {@code x} selects the stream. Both are taken as unsigned 64-bit values.
     */
    PcgRandom(long y, long x) {
        // The increment must be odd for the LCG to have full period, hence the shift and the 1.
        inc = (x << 1) | 1L;
        // The seeding order fixes the stream: clear the state, step once so the increment is mixed
        // in, add the initial state, then step again.
        state = 0;
        next();
        state += y;
        next();
    }

    /** Next 32 random bits as a signed int. */
    int next() {
        long old = state;
        state = old * MULTIPLIER + inc;
        int xorShifted = (int) (((old >>> 18) ^ old) >>> 27);
        // The top five bits of the old state choose a rotation of 0..31.
        int rot = (int) (old >>> 59);
        return Integer.rotateRight(xorShifted, rot);
    }

    /** Next 32 random bits as an unsigned value 0..2^32-1 (the same stream as {@link #next()}). */
    long nextUnsigned() {
        return next() & 0xFFFFFFFFL;
    }
}
