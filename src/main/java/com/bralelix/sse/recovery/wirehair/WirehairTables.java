/*
 * Computes the codec's constant tables once, in the static initializer, from closed formulas and
 * from fixed PcgRandom streams, and holds them for WirehairTools. Every value follows
 * deterministically, so encoder and decoder on any machine get the same tables. Changing a
 * formula, a stream number or a table length changes the seeds, and with them every matrix derived
 * from them.
 */
package com.bralelix.sse.recovery.wirehair;

/**
 * Constant tables behind {@link WirehairTools}.
 *
 * <p>Three tables are plain mathematics and exact: {@link #SQUARE_ROOT_TABLE},
 * {@link #PRIMES_UNDER256_FROM11} and {@link #SIEVE_TABLE}. The others are this codec's own
 * parameters. Encoder and decoder read them alike, so any values work for interoperability, but
 * changing one changes every derived matrix and so breaks existing descriptors; they are fixed
 * here by the formulas below, which are evaluated once in the static initializer.</p>
 *
 * <ul>
 * <li>{@link #PEEL_COUNT_DISTRIBUTION}: the ideal soliton distribution truncated at weight 64,
 *     {@code P(w) = 1/(w(w-1))} for {@code w = 2..63} and the rest on 64, as cumulative
 *     thresholds {@code d[i] = floor((2^32-1) * i / (i+1))}, {@code d[63] = 2^32-1}. A 32-bit
 *     value {@code rv} draws weight {@code w} when {@code d[w-2] < rv <= d[w-1]}. Weight 1 is
 *     drawn separately in {@link WirehairTools#generatePeelRowWeight} (probability
 *     {@code P1 / 2^32}, only for up to 2048 blocks).</li>
 * <li>{@link #PEEL_WEIGHT_FIRST_BY_TOP_BYTE}: per top byte {@code b}, the least index {@code i}
 *     with {@code d[i] >= b << 24}, so the threshold scan starts at or below the answer.</li>
 * <li>Dense (staircase) row counts grow like the square root of the block count: 10 + n/4 for
 *     {@code n < 65} ({@link #TINY_DENSE_COUNTS}, meeting the interpolation point (64, 26) in
 *     {@link WirehairTools#getDenseCount}), and from (2048, 62) on, 64 points with
 *     geometrically spaced {@code n} up to 64000 and count {@code round(62 * sqrt(n / 2048))}
 *     ({@link #DENSE_POINTS}).</li>
 * <li>Seeds: 16-bit values drawn from {@link PcgRandom} with state {@link #SEED_STATE} and one
 *     stream per table. They are only hashed into the matrix seed (the encoder tries 256 attempts
 *     when a matrix is singular), so no per-size fixups are needed and both fixup tables are
 *     empty.</li>
 * </ul>
 */
final class WirehairTables {

    /**
     * {@code SQUARE_ROOT_TABLE[i] = floor(sqrt(256 * i + 255))}: the square root, with four fraction
     * bits, of the top of the bucket {@code [i, i + 1)}. {@link WirehairTools#floorSquareRoot16}
     * looks a value up by its leading bits and only ever steps its estimate down, so the estimate
     * must never be below the true root; rounding at the top of the bucket guarantees that (it is
     * at most one too high), where {@code floor(16 * sqrt(i))} would give 16 for 289.
     */
    static final int[] SQUARE_ROOT_TABLE = new int[256];

    /** The 50 primes from 11 to 251. */
    static final int[] PRIMES_UNDER256_FROM11 = {
        11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89,
        97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193,
        197, 199, 211, 223, 227, 229, 233, 239, 241, 251
    };

    /** {@code SIEVE_TABLE[o]} = least {@code d >= 0} with {@code gcd(o + d, 210) = 1}. */
    static final int[] SIEVE_TABLE = new int[210];

    /** Cumulative peel-weight thresholds (unsigned 32-bit, non-decreasing, last 0xFFFFFFFF). */
    static final long[] PEEL_COUNT_DISTRIBUTION = new long[WirehairTools.MAX_PEEL_COUNT];

    /** First index of {@link #PEEL_COUNT_DISTRIBUTION} to scan, by the value's top byte. */
    static final int[] PEEL_WEIGHT_FIRST_BY_TOP_BYTE = new int[256];

    /** (n, dense count) pairs for {@code n >= 2048}, n ascending, last n 64000. */
    static final int[] DENSE_POINTS = new int[128];

    /** Dense count for {@code n < 65} (entries 0 and 1 are unused but valid). */
    static final int[] TINY_DENSE_COUNTS = new int[65];

    /** Dense seed for {@code n < 65}. */
    static final int[] TINY_DENSE_SEEDS;
    /** Dense seed for {@code 65 <= n < 2048}, at index {@code n - 65}. */
    static final int[] SMALL_DENSE_SEEDS;
    /** Dense seed for {@code n >= 2048}, at index {@code denseCount / 4}. */
    static final int[] DENSE_SEEDS;
    /** Peel seed for {@code n < 2048}. */
    static final int[] SMALL_PEEL_SEEDS;
    /** Peel seed for {@code n >= 2048}, at index {@code n % 2048}. */
    static final int[] PEEL_SEEDS;

    /** Per-size dense seed overrides as sorted (n, seed) pairs; none are needed. */
    static final int[] DENSE_SEED_FIXUPS = {};
    /** Per-size peel seed overrides as sorted (n, seed) pairs; none are needed. */
    static final int[] PEEL_SEED_FIXUPS = {};

    /** PCG state the seed tables are drawn from (each table uses its own stream). */
    private static final long SEED_STATE = 0x57484232L;

    static {
        for (int i = 0; i < 256; i++) {
            // Integer square root, corrected so floating point rounding cannot move it.
            int v = 256 * i + 255;
            // Example: i = 1 gives v = 511 and r = 22, since 22^2 = 484 <= 511 < 23^2 = 529; i =
            // 255 gives v = 65535 and r = 255.
            int r = (int) Math.sqrt(v);
            while (r * r > v) r--;
            while ((r + 1) * (r + 1) <= v) r++;
            SQUARE_ROOT_TABLE[i] = r;
        }

        for (int o = 0; o < 210; o++) {
            int d = 0;
            // 210 = 2 * 3 * 5 * 7; 211 is coprime, so the search ends before wrapping.
            while (gcd(o + d, 210) != 1) d++;
            // Example: o = 8 tries 8, 9 and 10, which share factors with 210, before reaching 11,
            // so SIEVE_TABLE[8] = 3; o = 0 gives 1 because gcd(0, 210) = 210.
            SIEVE_TABLE[o] = d;
        }

        long[] dist = PEEL_COUNT_DISTRIBUTION;
        int last = dist.length - 1;
        // Example: entry 0 is 0, entry 1 is 2147483647 and entry 2 is 2863311530. The product fits
        // a long because i stays small.
        for (int i = 0; i < last; i++) dist[i] = 0xFFFFFFFFL * i / (i + 1);
        // The last threshold is the largest 32-bit value, so every draw lands on some weight.
        dist[last] = 0xFFFFFFFFL;
        // w only moves forward because low grows with b. The scan stops at the last entry at the
        // latest, since 0xFFFFFFFF is above every low, which is at most 0xFF000000. Example: b =
        // 128 gives low 2147483648, which passes entry 1 and stops at entry 2.
        int w = 0;
        for (int b = 0; b < 256; b++) {
            long low = (long) b << 24;
            while (dist[w] < low) w++;
            PEEL_WEIGHT_FIRST_BY_TOP_BYTE[b] = w;
        }

        // n = 0 gives 10 and n = 64 gives 26.
        for (int n = 0; n < 65; n++) TINY_DENSE_COUNTS[n] = 10 + n / 4;
        // The array holds n and count interleaved, so it has 64 points.
        int points = DENSE_POINTS.length / 2;
        for (int i = 0; i < points; i++) {
            // The last n is set exactly rather than through pow, so rounding cannot leave it short
            // of 64000; the points in between grow by the constant ratio (64000/2048)^(1/63).
            int n = i == points - 1 ? 64000
                    : (int) Math.round(2048 * Math.pow(64000 / 2048.0, i / (double) (points - 1)));
            DENSE_POINTS[2 * i] = n;
            // Examples: n = 2048 gives 62, and n = 64000 gives round(62 * 5.590) = 347.
            DENSE_POINTS[2 * i + 1] = (int) Math.round(62 * Math.sqrt(n / 2048.0));
        }

        // Each table draws from its own stream number, so the tables differ from each other and no
        // table's length shifts another's values. With the last count 347, DENSE_SEEDS gets (347 +
        // 3) / 4 + 1 = 88 entries.
        TINY_DENSE_SEEDS = seeds(65, 1);
        SMALL_DENSE_SEEDS = seeds(2048 - 65, 2);
        // getDenseCount rounds up by at most 3, so the largest index is (max count + 3) / 4.
        DENSE_SEEDS = seeds((DENSE_POINTS[DENSE_POINTS.length - 1] + 3) / 4 + 1, 3);
        SMALL_PEEL_SEEDS = seeds(2048, 4);
        PEEL_SEEDS = seeds(2048, 5);
    }

    /**
     * No instances.
     */
    private WirehairTables() {
    }

    /**
     * Euclid's algorithm; gcd(0, 210) = 210, which makes the sieve loop step past 0.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /** {@code count} 16-bit seeds from PCG stream {@code stream}. */
    private static int[] seeds(int count, int stream) {
        // The stream number becomes the PCG increment, so the same SEED_STATE still yields
        // different sequences.
        PcgRandom prng = new PcgRandom(SEED_STATE, stream);
        int[] out = new int[count];
        // The unsigned shift keeps the top 16 bits, giving 0..65535 whatever the sign of the draw.
        for (int i = 0; i < count; i++) out[i] = prng.next() >>> 16;
        return out;
    }
}
