package com.bralelix.sse.recovery.wirehair;

/**
 * V2 precode structure, identical for encoder and decoder once the profile is
 * fixed.
 *
 * <p>Intermediate columns: original blocks {@code 0..k-1}, staircase
 * {@code k..k+s-1}, followed by the dense part.
 */
final class V2Precode {

    final V2Profile profile;
    /** Original block count. */
    final int k;
    /** Staircase row count. */
    final int s;
    /** Dense row count. */
    final int d2;
    /** Heavy row count. */
    final int h;
    /** Precode row count (staircase + dense + heavy rows). */
    final int p;
    /** Intermediate column count {@code k + p}. */
    final int l;
    /**
     * {@code staircaseRows[j]} = column set of staircase row {@code j}
     * (original source columns + chain columns); {@code denseRows[j]} =
     * column set of dense row {@code j} over the dense span.
     */
    final int[][] staircaseRows; // length s
    final int[][] denseRows;     // length 12

    private V2Precode(V2Profile profile, int[][] staircaseRows, int[][] denseRows) {
        this.profile = profile;
        this.k = profile.blockCount;
        // s comes from denseCount. d2 and h are fixed: V2Profile's DENSE_ROWS and HEAVY_ROWS.
        this.s = profile.denseCount;
        this.d2 = V2Profile.DENSE_ROWS;
        this.h = V2Profile.HEAVY_ROWS;
        this.p = profile.precodeCount;
        this.l = k + p;
        this.staircaseRows = staircaseRows;
        this.denseRows = denseRows;
    }

    /** Builds the precode matrix for the profile's seed and dimensions. */
    static V2Precode build(V2Profile profile) {
        final int k = profile.blockCount;
        final int s = profile.denseCount;
        final int d2 = V2Profile.DENSE_ROWS;
        // Each column needs distinct staircase rows; if s were below hits, the rejection loop
        // below could never finish.
        final int hits = Math.min(profile.sourceHits, s);
        // s must be nonzero for uniformBelow. The span plus the heavy rows must stay within 16-bit
        // column indices.
        if (s == 0 || (long) k + s + d2 + V2Profile.HEAVY_ROWS > 65535) throw new IllegalStateException("span");
        final int span = k + s + d2;
        // The draw order below fixes the matrix. Encoder and decoder must draw identically, so
        // reordering any draw breaks existing descriptors.
        PcgRandom prng = new PcgRandom(profile.precodeSeed, (long) k & 0xFFFFFFFFL);

        // Staircase: every source column hits `hits` distinct staircase rows;
        // row j also carries the chain columns k+j-1 (j > 0) and k+j.
        // per-row incidence counts for contiguous scatter space
        int[] counts = new int[s];
        int[] hitOf = new int[k * hits];
        // Holds the rows already picked for the current column; hits is at most 3.
        int[] pick = new int[8];
        for (int c = 0; c < k; c++) {
            for (int h = 0; h < hits; h++) {
                int t;
                // Rejection sampling: redraw until the row differs from the ones picked for this
                // column.
                while (true) {
                    t = WirehairTools.uniformBelow(prng, s);
                    boolean dup = false;
                    for (int q = 0; q < h; q++) if (pick[q] == t) { dup = true; break; }
                    if (!dup) break;
                }
                pick[h] = t;
                hitOf[c * hits + h] = t;
                counts[t]++;
            }
        }
        int[][] staircase = new int[s][];
        for (int j = 0; j < s; j++) {
            // Two extra slots for the chain-left and right columns; row 0 has no left chain
            // column, so it gets one.
            staircase[j] = new int[counts[j] + (j > 0 ? 2 : 1)];
        }
        // Source entries fill each row first, so the chain columns land after them.
        int[] fill = new int[s];
        for (int c = 0; c < k; c++) {
            for (int h = 0; h < hits; h++) {
                int t = hitOf[c * hits + h];
                staircase[t][fill[t]++] = c;
            }
        }
        for (int j = 0; j < s; j++) {
            if (j > 0) staircase[j][fill[j]++] = k + j - 1; // chain left
            staircase[j][fill[j]++] = k + j;                // close right
        }

        // Dense part: 12 rows over the dense span. The first row sets half of
        // the columns from a shuffled deck; each following row flips one column
        // from each half of a fresh shuffle (6 rows, then 5 rows).
        int[][] dense = new int[V2Profile.DENSE_ROWS][];
        // Half the span rounded up. A span of 7 sets 4 columns.
        int setCount = (span + 1) >>> 1;
        int[] deck = new int[span];
        byte[] bitmap = new byte[span];
        WirehairTools.unbiasedShuffleDeck(prng, deck, span);
        for (int i = 0; i < setCount; i++) bitmap[deck[i]] = 1;
        int rowI = 0;
        dense[rowI++] = emitRow(bitmap, span);
        int[] roundLens = {6, 5};
        for (int lower : roundLens) {
            WirehairTools.unbiasedShuffleDeck(prng, deck, span);
            // Each row flips two distinct deck positions, so consecutive dense rows differ in
            // exactly two columns. The rows total 1 + 6 + 5 = 12.
            for (int i = 0; i < lower; i++) {
                bitmap[deck[i]] ^= 1;
                bitmap[deck[setCount + i]] ^= 1;
                dense[rowI++] = emitRow(bitmap, span);
            }
        }

        return new V2Precode(profile, staircase, dense);
    }

    private static int[] emitRow(byte[] bitmap, int span) {
        int n = 0;
        // The first pass counts the set columns, so the second can fill an exact-size array.
        for (int c = 0; c < span; c++) if (bitmap[c] != 0) n++;
        int[] row = new int[n];
        int i = 0;
        for (int c = 0; c < span; c++) if (bitmap[c] != 0) row[i++] = c;
        return row;
    }

    /**
     * Heavy-row coefficient for a column: {@code 1 / (x xor heavyRow)} in
     * GF(256) with {@code x = h + column % (256 - h)} (a Cauchy matrix).
     */
    int heavyCoefficient(int heavyRow, int column) {
        // x lies in h..255 and exceeds any heavyRow below h, so x ^ heavyRow is never 0 and its
        // inverse exists. With h = 12 and column 300, x = 12 + 300 % 244 = 68.
        int x = h + (column % (256 - h));
        return Gf256.inv(x ^ heavyRow);
    }

    /** Shared formula for packet-row heavy terms. */
    static int heavyCoefficient(int heavyRow, int column, int heavyRows) {
        // Same formula as the instance method, with the heavy-row count passed in.
        int x = heavyRows + (column % (256 - heavyRows));
        return Gf256.inv(x ^ heavyRow);
    }
}
