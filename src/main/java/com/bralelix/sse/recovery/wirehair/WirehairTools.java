package com.bralelix.sse.recovery.wirehair;

/**
 * Shared Wirehair primitives: number theory helpers, degree distributions,
 * column iteration, shuffles, and the per-block-count seed lookups.
 *
 * Java NOTE: all formula-level unsigned math (mod 2^16/2^32 wraparound,
 * Lemire uniform range) reduces to ordinary int/long arithmetic in two's
 * complement with explicit masking.
 */
final class WirehairTools {

    static final int MAX_N = 64000;
    static final int MIN_N = 2;

    /** Largest number of peeled inputs on a single equation (highest degree). */
    static final int MAX_PEEL_COUNT = 64;

    static final int MAX_N_FOR_WEIGHT1 = 2048;

    static final long P1 = 33554431;

    static final int MIX_COLUMN_COUNT = 3;

    private WirehairTools() {}

    /** Floor square root; x is a 16-bit value. */
    static int floorSquareRoot16(int x) {
        x &= 0xFFFF;
        // Values under 256 index the table directly (shift 0). Otherwise the even shift keeps the
        // index below 256, e.g. 65535 uses shift 8 and index 255.
        int nonzeroBits = (x < 256) ? 6 : (31 - Integer.numberOfLeadingZeros(x));
        int tableShift = (nonzeroBits - 6) & 0xFE;
        int resultShift = (15 - nonzeroBits) / 2;
        int r = WirehairTables.SQUARE_ROOT_TABLE[x >> tableShift] >> resultShift;
        // One downward step corrects a table estimate that is too high.
        if (r * r > x) r--;
        return r;
    }

    /** Next prime at or above a 16-bit n; returns 0 when it would not fit in 16 bits. */
    static int nextPrime16(int n) {
        n &= 0xFFFF;
        if (n <= 7) return (n <= 1) ? 1 : (n <= 3) ? n : (n <= 5) ? 5 : 7;
        int[] primes = WirehairTables.PRIMES_UNDER256_FROM11;
        // The table holds the 50 primes from 11 to 251, so a binary search answers any n up to
        // 251.
        if (n <= primes[49]) {
            // first tabulated prime >= n
            int lo = 0, hi = 50;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (primes[mid] < n) lo = mid + 1; else hi = mid;
            }
            return primes[lo];
        }
        // 65521 is the largest prime below 2^16.
        if (n > 65521) return 0; // no prime >= n within 16 bits

        int[] sieve = WirehairTables.SIEVE_TABLE;
        int sieveSize = 210;
        // The offset is n's position in a 210-wide cycle, and the table entry is the step added to
        // n to reach the next candidate.
        int offset = n % sieveSize;
        int next = sieve[offset];
        offset += next + 1;
        n += next;
        // pMax tracks floor(sqrt(n)) and grows as the candidate rises.
        int pMax = floorSquareRoot16(n);
        int pMax2 = pMax * pMax;
        // Trial division; on a factor, step to the next sieve candidate and retry.
        for (;;) {
            boolean noFactor = true;
            for (int i = 0; i < 50; i++) {
                int p = primes[i];
                // Divisors only need testing up to sqrt(n). If all 50 primes pass, n is prime,
                // since any composite below 2^16 has a factor no larger than 251 (257^2 exceeds
                // 65535).
                if (p > pMax) return n; // prime found
                if (n % p != 0) continue;
                noFactor = false;
                // Wraps the cycle position back into 0..209.
                if (offset >= sieveSize) offset -= sieveSize;
                next = sieve[offset];
                offset += next + 1;
                n += next + 1;
                if (pMax2 < n) {
                    pMax++;
                    pMax2 = pMax * pMax;
                }
                break;
            }
            if (!noFactor) continue; // re-enter the prime loop with the new candidate
            return n;
        }
    }

    /** Peel-row weight from a 32-bit random value. */
    static int generatePeelRowWeight(long rv, int blockCount) {
        rv &= 0xFFFFFFFFL;
        long[] d = WirehairTables.PEEL_COUNT_DISTRIBUTION;
        // Weight 1 is possible only for block counts up to 2048; the rest of the range is shifted
        // down so the same thresholds apply.
        if (blockCount <= MAX_N_FOR_WEIGHT1) {
            if (rv < P1) return 1;
            rv -= P1;
        }
        if (rv <= d[1]) return 2;
        if (rv <= d[2]) return 3;

        // The top byte gives a starting weight, and the scan then walks up to the exact threshold.
        int weight = WirehairTables.PEEL_WEIGHT_FIRST_BY_TOP_BYTE[(int) (rv >>> 24)];
        while (rv > d[weight]) weight++;
        return weight + 1;
    }

    /** Advances column x by a modulo the prime p, folding values >= b back below b. */
    static int iterateNextColumn(int x, int b, int p, int a) {
        // With x < p and a < p, one subtraction brings x back below p.
        x += a;
        if (x >= p) x -= p;
        // Values in b..p-1 are not real columns and are folded below b; b=10, p=11, x=9, a=1 gives
        // 10, which folds to 0.
        if (x >= b) {
            int distanceToP = p - x;
            if (a >= distanceToP) x = a - distanceToP;
            else x = (int) ((((long) a << 16) - distanceToP) % a);
        }
        return x;
    }

    /** Per-row equation parameters: peel count, first columns and steps for the peel and mix regions. */
    static final class PeelRowParameters {
        int peelCount, peelFirst, peelAdd, mixFirst, mixAdd;

        void initialize(long rowSeed, long pSeed, int peelColumnCount, int mixColumnCount) {
            PcgRandom prng = new PcgRandom(rowSeed & 0xFFFFFFFFL, pSeed & 0xFFFFFFFFL);

            int weight = generatePeelRowWeight(prng.nextUnsigned(), peelColumnCount);
            // The peel count is capped at half the peel columns.
            int maxWeight = peelColumnCount / 2;
            peelCount = weight > maxWeight ? maxWeight : weight;

            int rvPeel = prng.next();
            // Steps fall in 1..count-1, so the walk always advances; both column counts must be at
            // least 2 to avoid dividing by zero.
            peelAdd = (rvPeel & 0xFFFF) % (peelColumnCount - 1) + 1;
            peelFirst = ((rvPeel >>> 16) & 0xFFFF) % peelColumnCount;

            int rvMix = prng.next();
            mixAdd = (rvMix & 0xFFFF) % (mixColumnCount - 1) + 1;
            mixFirst = ((rvMix >>> 16) & 0xFFFF) % mixColumnCount;
        }

        /** Fills out[] with peelCount peel-region columns; returns new write offset. */
        int sourceColumns(int columnCount, int columnCountNextPrime, int[] out, int off) {
            int x = peelFirst;
            out[off++] = x;
            int remaining = peelCount - 1;
            while (remaining > 0) {
                x = iterateNextColumn(x, columnCount, columnCountNextPrime, peelAdd);
                out[off++] = x;
                remaining--;
            }
            return off;
        }

        /** Fills out[] with MIX_COLUMN_COUNT mix-region columns; returns new write offset. */
        int mixColumns(int columnCount, int columnCountNextPrime, int[] out, int off) {
            int x = mixFirst;
            out[off++] = x;
            for (int i = 1; i < MIX_COLUMN_COUNT; i++) {
                x = iterateNextColumn(x, columnCount, columnCountNextPrime, mixAdd);
                out[off++] = x;
            }
            return off;
        }
    }

    /** Lemire's unbiased random range in [0, bound). */
    static int uniformBelow(PcgRandom prng, int bound) {
        if (bound <= 1) return 0;
        long b = bound & 0xFFFFFFFFL;
        // threshold is 2^32 mod b; b=3 gives 1. Rejecting low halves below it removes bias.
        long threshold = (0x100000000L - b) % b; // Lemire
        for (;;) {
            long x = prng.nextUnsigned();
            long m = x * b;
            if ((m & 0xFFFFFFFFL) < threshold) continue;
            // The product can exceed Long.MAX_VALUE, but its 64 bits are exact and >>> reads the
            // high half unsigned, giving 0..b-1.
            return (int) (m >>> 32);
        }
    }

    /** Fills deck with a shuffled arrangement of 0..count-1. */
    static void unbiasedShuffleDeck(PcgRandom prng, int[] deck, int count) {
        // count must be at least 1 and deck must hold count entries.
        deck[0] = 0;
        for (int ii = 1; ii < count; ii++) {
            int jj = uniformBelow(prng, ii);
            deck[ii] = deck[jj];
            deck[jj] = ii;
        }
    }

    /** Linear interpolation of the dense count; widened to long (overflow-safe). */
    private static int interpolateDenseCount(int n0, int n1, int count0, int count1, int n) {
        // For n=300 between (64, 26) and (500, 35): 236 * 9 / 436 = 4, giving 30.
        long offset = (long) n - n0;
        long countDelta = (long) count1 - count0;
        long numerator = offset * countDelta;
        long denominator = (long) n1 - n0;
        return (int) (count0 + (numerator / denominator));
    }

    /** Number of dense rows for block count n (maximum 64000). */
    static int getDenseCount(int n) {
        int lowN, highN, lowC, highC;
        if (n >= 2048) {
            // Binary search over the (n, count) points in DENSE_POINTS.
            // NOTE: Does not handle n > 64000 correctly.
            int[] pts = WirehairTables.DENSE_POINTS;
            int low = 0, high = 63;
            for (;;) {
                // The search narrows until low and high are adjacent; that pair of points brackets
                // n for interpolation.
                int mid = (high + low) / 2;
                if (mid == low) {
                    lowN = pts[2 * low];
                    lowC = pts[2 * low + 1];
                    highN = pts[2 * (low + 1)];
                    highC = pts[2 * (low + 1) + 1];
                    break;
                } else if (n > pts[2 * mid]) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
        } else {
            if (n < 65) return WirehairTables.TINY_DENSE_COUNTS[n];
            if (n <= 500) {
                lowN = 64; highN = 500; lowC = 26; highC = 35;
            } else if (n <= 1000) {
                lowN = 500; highN = 1000; lowC = 35; highC = 48;
            } else {
                lowN = 1000; highN = 2048; lowC = 48; highC = 62;
            }
        }

        int denseCount = interpolateDenseCount(lowN, highN, lowC, highC, n);

        // Rounds up to a count that leaves remainder 2 mod 4: 28 and 29 become 30, 31 becomes 34,
        // and 30 stays.
        switch (denseCount % 4) {
            case 0: denseCount += 2; break;
            case 1: denseCount++; break;
            case 2: break;
            case 3: denseCount += 3; break;
        }
        return denseCount;
    }

    /** Binary search of a sorted (n, value) pair table; returns the value for n or -1. */
    private static int findFixup(int[] flat, int n) {
        // Pairs must be sorted by n for the binary search.
        int lo = 0, hi = flat.length / 2; // arrays store (n, value) pairs
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (flat[2 * mid] < n) lo = mid + 1; else hi = mid;
        }
        if (lo < flat.length / 2 && flat[2 * lo] == n) return flat[2 * lo + 1];
        return -1;
    }

    /** Dense seed from the base tables, before fixups. */
    static int getDenseSeedPreFixup(int n, int denseCount) {
        if (n < 65) return WirehairTables.TINY_DENSE_SEEDS[n];
        if (n < 2048) return WirehairTables.SMALL_DENSE_SEEDS[n - 65];
        // Large: indexed by denseCount / 4.
        return WirehairTables.DENSE_SEEDS[denseCount / 4];
    }

    /** Dense seed, preferring the fixup table entry for n when the dense count is the default. */
    static int getDenseSeed(int n, int denseCount) {
        int fix = findFixup(WirehairTables.DENSE_SEED_FIXUPS, n);
        // A dense count other than the default falls back to the base table.
        if (fix >= 0 && denseCount == getDenseCount(n)) return fix;
        return getDenseSeedPreFixup(n, denseCount);
    }

    /** Peel seed from the base tables, before fixups. */
    static int getPeelSeedPreFixup(int n) {
        if (n < 2048) return WirehairTables.SMALL_PEEL_SEEDS[n];
        // Large: indexed by n mod 2048.
        return WirehairTables.PEEL_SEEDS[n % 2048];
    }

    /** Peel seed, preferring the fixup table entry for n. */
    static int getPeelSeed(int n) {
        int fix = findFixup(WirehairTables.PEEL_SEED_FIXUPS, n);
        if (fix >= 0) return fix;
        return getPeelSeedPreFixup(n);
    }
}
