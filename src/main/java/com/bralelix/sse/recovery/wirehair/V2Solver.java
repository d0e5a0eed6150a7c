/*
 * Recovers the l intermediate blocks of a Wirehair v2 code from received packets by solving a
 * sparse GF(2) system extended by h GF(256) heavy rows. buildRows lays out the staircase, dense
 * and packet rows as one flat column list. peel then resolves columns one at a time from degree-1
 * rows, and inactivates the most-referenced live column whenever no such row is left. solve writes
 * each peeled column as a constant block plus a bitset over the inactive columns, reduces the
 * unused rows and the heavy rows onto those columns in Residual, back-substitutes, and finally
 * recomputes the peeled columns in peel order. The row arrays are instance state that each solve
 * call rewrites.
 */
package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;

/**
 * Wirehair v2 decoder core.
 *
 * <p>The solver works on constraint rows: staircase rows, dense rows and one row per packet id.
 * Rows are built once at least K packets are present. Peeling with inactivation runs next.
 * The residual system uses bitset pivots for the binary rows and GF(256) pivots for the
 * heavy rows.</p>
 */
final class V2Solver {
    /**
     * Result codes returned by solve; NEED_MORE means the caller may retry once it has more
     * packets.
     */
    static final int SUCCESS = 0;
    static final int NEED_MORE = 1;
    static final int ERROR = 2;

    /**
     * Cap on the residual size, which sets the r*r GF(256) pivot matrix and r*words bitsets; above
     * it solve returns NEED_MORE rather than running a large dense elimination.
     */
    static final int MAX_INACTIVE_COLUMNS = 4096;

    private static final byte PIVOT_NONE = 0;
    private static final byte PIVOT_BINARY = 1;
    private static final byte PIVOT_GF256 = 2;

    /**
     * One received packet; its bytes from off through off + blockBytes - 1 become the right-hand
     * side of the packet's row.
     */
    static final class Packet {
        final long id;
        final byte[] data;
        final int off;

        Packet(long id, byte[] data, int off) {
            this.id = id;
            this.data = data;
            this.off = off;
        }
    }

    /**
     * Counters and per-phase timings filled in by solve and buildRows; blockXors and blockMulAdds
     * count whole-block operations, not bytes.
     */
    static final class Stats {
        int packetRows;
        int peeledColumns;
        int inactivatedColumns;
        int residualRows;
        int residualRank;
        long blockXors;
        long blockMulAdds;

        // nanoseconds per phase:
        // buildNs    — row construction
        // peelNs     — peeling + inactivation
        // projectNs  — peeled values and their projections onto inactive columns
        // residualNs — residual and heavy row collection and pivot insertion
        // backSubNs  — back-substitution and final fill
        long buildNs;
        long peelNs;
        long projectNs;
        long residualNs;
        long backSubNs;
    }

    final Stats stats = new Stats();

    private final V2Precode sys;
    private final V2Profile prof;
    private final int blockBytes;
    private final int k;
    private final int s;
    private final int d2;
    private final int h;
    private final int p;
    private final int l;
    /**
     * Rows in CSR form: row i's columns are rowCols[rowStart[i]] up to rowStart[i + 1], and
     * rowRhs[i] is null for staircase and dense rows, whose right-hand side is zero.
     */
    private int rowCount;
    private int[] rowStart;
    private int[] rowCols;
    private byte[][] rowRhs;
    private int[] rowRhsOff;

    V2Solver(V2Precode sys, int blockBytes) {
        this.sys = sys;
        this.prof = sys.profile;
        this.blockBytes = blockBytes;
        k = sys.k;
        s = sys.s;
        d2 = sys.d2;
        h = sys.h;
        p = sys.p;
        l = sys.l;
        // Values are never stored as a flat array; the intermediate vector is a single byte[] of l
        // * blockBytes, so that product must fit in one Java array.
        if (blockBytes <= 0) throw new IllegalArgumentException("blockBytes");
        if ((long) l * blockBytes > Integer.MAX_VALUE - 64L)
            throw new IllegalArgumentException("intermediate vector too large for one array: " + (long) l * blockBytes);
    }

    int solve(Packet[] packets, int packetCount, byte[][] valuesOut) {
        if (packetCount < k) return NEED_MORE;

        long t0 = System.nanoTime();
        buildRows(packets, packetCount);
        long t1 = System.nanoTime();
        stats.buildNs = t1 - t0;
        Peel peel = peel();
        long t2 = System.nanoTime();
        stats.peelNs = t2 - t1;
        stats.peeledColumns = peel.peelCount;
        stats.inactivatedColumns = peel.inactiveCount;
        // Every column must end up either peeled or inactive before the residual phase can run.
        if (peel.peelCount + peel.inactiveCount != l) return ERROR;
        // Too many inactive columns: wait for more packets.
        int r = peel.inactiveCount;
        if (r > MAX_INACTIVE_COLUMNS) return NEED_MORE;

        int bb = blockBytes;
        // Bitset words per row over the r inactive columns, e.g. r = 70 gives 2 words.
        int words = r + 63 >>> 6;
        // Maps a column to its position in the inactive order, or -1 if it was peeled; residual
        // pivot i stands for column inactiveOrder[i].
        int[] inactiveIndex = new int[l];
        Arrays.fill(inactiveIndex, -1);
        for (int i = 0; i < r; i++) inactiveIndex[peel.inactiveOrder[i]] = i;

        // values: each peeled column's contribution from its row data and earlier
        // peeled columns.
        byte[] values = new byte[l * bb];
        // Peel projections: each peeled column's dependency over the inactive
        // columns as a bitset, filled in peel order (references are always to
        // columns peeled earlier, or to the inactive set).
        long[] projection = new long[Math.max(l * words, 1)];
        long[] acc = new long[Math.max(words, 1)];
        // Peel order guarantees every other column in solveRow[c] was peeled earlier or is
        // inactive, so both its partial value and its projection are ready; the true value of c is
        // values[c] plus the inactive values selected by projection[c].
        for (int pi = 0; pi < peel.peelCount; pi++) {
            int c = peel.peelOrder[pi];
            int row = peel.solveRow[c];
            int cOff = c * bb;
            Arrays.fill(acc, 0L);
            // A null right-hand side leaves the block at zero, because the array is fresh and each
            // column is peeled only once.
            if (rowRhs[row] != null) System.arraycopy(rowRhs[row], rowRhsOff[row], values, cOff, bb);
            for (int j = rowStart[row], end = rowStart[row + 1]; j < end; j++) {
                int x = rowCols[j];
                if (x == c) continue; // the solved column itself
                int idx = inactiveIndex[x];
                // An inactive column stays symbolic and only toggles its bit.
                if (idx >= 0) { acc[idx >>> 6] ^= 1L << (idx & 63); continue; }
                Gf256.xor(values, cOff, values, x * bb, bb);
                stats.blockXors++;
                int xo = x * words;
                for (int w = 0; w < words; w++) acc[w] ^= projection[xo + w];
            }
            int co = c * words;
            for (int w = 0; w < words; w++) projection[co + w] = acc[w];
        }
        long t3 = System.nanoTime();
        stats.projectNs = t3 - t2;

        // Unused rows, reduced onto the inactive columns, feed the residual system.
        Residual res = new Residual(r, words, bb);
        byte[] rhs = new byte[bb];
        // Rows not consumed by peeling, including those whose degree dropped to zero, become
        // binary equations over the inactive columns only. The count covers this solve alone.
        stats.residualRows = 0;
        // For each unused row, the right-hand side plus the peeled partial values, and the bits
        // plus the peeled projections, give one GF(2) equation over the inactive columns alone.
        for (int row = 0; row < rowCount; row++) {
            if (peel.usedRow[row]) continue;
            stats.residualRows++;
            Arrays.fill(acc, 0L);
            if (rowRhs[row] != null) System.arraycopy(rowRhs[row], rowRhsOff[row], rhs, 0, bb);
            else Arrays.fill(rhs, (byte) 0);
            for (int j = rowStart[row], end = rowStart[row + 1]; j < end; j++) {
                int x = rowCols[j];
                int idx = inactiveIndex[x];
                if (idx >= 0) { acc[idx >>> 6] ^= 1L << (idx & 63); continue; }
                int xo = x * words;
                for (int w = 0; w < words; w++) acc[w] ^= projection[xo + w];
                Gf256.xor(rhs, 0, values, x * bb, bb);
                stats.blockXors++;
            }
            // A row that reduces to zero bits with a non-zero block contradicts earlier rows, so
            // the packet set is inconsistent.
            if (res.insertBinary(acc, rhs) < 0) return ERROR;
        }

        // Heavy rows go in only after every binary row, which insertBinary relies on.
        if (h > 0) {
            // Fold peeled columns into buckets by column index mod (256 - h);
            // each heavy row then needs one multiply-add per bucket instead of
            // one per peeled column.
            int window = 256 - h;
            byte[] bucketConst = new byte[window * bb];
            long[] bucketProj = new long[Math.max(window * words, 1)];
            int[] inactiveCol = peel.inactiveOrder;
            int residue = 0;
            // residue advances for every column, inactive ones included, so a peeled column c
            // lands in bucket c mod window; e.g. h = 6 gives window 250, and column 253 goes to
            // bucket 3.
            for (int c = 0; c < l; c++) {
                if (inactiveIndex[c] < 0) {
                    Gf256.xor(bucketConst, residue * bb, values, c * bb, bb);
                    stats.blockXors++;
                    int co = c * words;
                    int ro = residue * words;
                    for (int w = 0; w < words; w++) bucketProj[ro + w] ^= projection[co + w];
                }
                if (++residue == window) residue = 0;
            }
            byte[] coef = new byte[Math.max(r, 1)];
            for (int hr = 0; hr < h; hr++) {
                Arrays.fill(coef, (byte) 0);
                Arrays.fill(rhs, (byte) 0);
                // Inactive columns take their heavy coefficient directly.
                for (int i = 0; i < r; i++)
                    coef[i] = (byte) sys.heavyCoefficient(hr, inactiveCol[i]);
                // Peeled columns: fold each residue bucket.
                for (int rs = 0; rs < window; rs++) {
                    // Java binds + tighter than ^, so this is inv((h + rs) ^ hr), the multiplier
                    // shared by every peeled column in bucket rs for heavy row hr.
                    int a = Gf256.inv(h + rs ^ hr);
                    // Adds a times the bucket's summed partial values to the right-hand side;
                    // since the heavy equation is set equal to zero, this becomes its constant
                    // term.
                    Gf256.mulAdd(rhs, 0, a, bucketConst, rs * bb, bb);
                    stats.blockMulAdds++;
                    int ro = rs * words;
                    for (int w = 0; w < words; w++) {
                        long word = bucketProj[ro + w];
                        while (word != 0L) {
                            int idx = (w << 6) + Long.numberOfTrailingZeros(word);
                            coef[idx] ^= (byte) a; // the bucket's coefficient over inactive column idx
                            word &= word - 1;
                        }
                    }
                }
                if (res.insertGf256(coef, rhs) < 0) return ERROR;
            }
        }
        stats.residualRank = res.rank;
        stats.blockXors += res.blockXors;
        stats.blockMulAdds += res.blockMulAdds;
        long t4 = System.nanoTime();
        stats.residualNs = t4 - t3;
        // Fewer independent equations than inactive columns leaves the system underdetermined, and
        // more packets may add rank.
        if (res.rank < r) return NEED_MORE;

        res.solve();
        byte[] solved = res.pivotRhs;
        // After solve, pivot slot i holds the value of inactive column inactiveOrder[i].
        for (int i = 0; i < r; i++)
            System.arraycopy(solved, i * bb, values, peel.inactiveOrder[i] * bb, bb);
        // The second pass in peel order uses full values, inactive columns included, so no
        // projection is needed. The block is rewritten from scratch because values still holds the
        // partial sums from the first pass.
        for (int pi = 0; pi < peel.peelCount; pi++) {
            int c = peel.peelOrder[pi];
            int row = peel.solveRow[c];
            int cOff = c * bb;
            if (rowRhs[row] != null) System.arraycopy(rowRhs[row], rowRhsOff[row], values, cOff, bb);
            else Arrays.fill(values, cOff, cOff + bb, (byte) 0);
            for (int j = rowStart[row], end = rowStart[row + 1]; j < end; j++) {
                int x = rowCols[j];
                if (x == c) continue;
                Gf256.xor(values, cOff, values, x * bb, bb);
                stats.blockXors++;
            }
        }
        stats.backSubNs = System.nanoTime() - t4;
        valuesOut[0] = values;
        return SUCCESS;
    }

    /** Pivot store for the residual block. */
    private final class Residual {
        /**
         * Pivot slot i belongs to inactive index i. A binary pivot is a bitset row and a GF(256)
         * pivot is a byte row of length r. Each stored pivot has its lowest entry at i with value
         * 1, which keeps the store upper-triangular.
         */
        final int r, words, bb;
        final byte[] kind;
        final long[] pivotBits;
        final byte[] pivotCoef;
        final byte[] pivotRhs;
        int rank;
        long blockXors;
        long blockMulAdds;

        Residual(int r, int words, int bb) {
            this.r = r;
            this.words = words;
            this.bb = bb;
            kind = new byte[Math.max(r, 1)];
            pivotBits = new long[Math.max(r * words, 1)];
            pivotCoef = new byte[Math.max(r * r, 1)];
            pivotRhs = new byte[Math.max(r * bb, 1)];
        }

        /** @return 1 pivot stored, 0 redundant, -1 inconsistent. Destroys bits/rhs. */
        int insertBinary(long[] bits, byte[] rhs) {
            for (int w = 0; w < words; w++) {
                long word = bits[w];
                while (word != 0L) {
                    int i = (w << 6) + Long.numberOfTrailingZeros(word);
                    if (kind[i] == PIVOT_BINARY) {
                        int po = i * words;
                        for (int v = w; v < words; v++) bits[v] ^= pivotBits[po + v];
                        Gf256.xor(rhs, 0, pivotRhs, i * bb, bb);
                        blockXors++;
                        // Re-reads the word because the xor cleared bit i and may have set higher
                        // bits in it.
                        word = bits[w];
                        continue;
                    }
                    if (kind[i] == PIVOT_GF256)
                        throw new IllegalStateException("binary row after GF(256) pivots"); // phases are sequenced
                    // Words below w are already zero and stay zero in pivotBits, since each slot
                    // is written at most once.
                    int po = i * words;
                    for (int v = w; v < words; v++) pivotBits[po + v] = bits[v];
                    System.arraycopy(rhs, 0, pivotRhs, i * bb, bb);
                    kind[i] = PIVOT_BINARY;
                    rank++;
                    return 1;
                }
            }
            // Zero bits and a zero block mean a redundant row; a non-zero block means an
            // inconsistent one.
            return BlockOps.isZero(rhs, 0, bb) ? 0 : -1;
        }

        /** @return 1 pivot stored, 0 redundant, -1 inconsistent. Destroys coef/rhs. */
        int insertGf256(byte[] coef, byte[] rhs) {
            // Eliminates entries in ascending order; by the time index i is reached, every lower
            // coefficient is zero, so a new pivot only needs entries from i upward.
            for (int i = 0; i < r; i++) {
                int a = coef[i] & 0xFF;
                if (a == 0) continue;
                if (kind[i] == PIVOT_BINARY) {
                    int po = i * words;
                    for (int w = i >>> 6; w < words; w++) {
                        long word = pivotBits[po + w];
                        while (word != 0L) {
                            int j = (w << 6) + Long.numberOfTrailingZeros(word);
                            // Binary pivot entries are 0 or 1, so adding a times the row just xors
                            // a into each set position.
                            coef[j] ^= (byte) a; // includes the pivot's own bit, clearing column i
                            word &= word - 1;
                        }
                    }
                    Gf256.mulAdd(rhs, 0, a, pivotRhs, i * bb, bb);
                    blockMulAdds++;
                    continue;
                }
                if (kind[i] == PIVOT_GF256) {
                    int po = i * r;
                    // The stored GF(256) pivot has 1 at position i, so adding a times it zeroes
                    // coef[i].
                    for (int j = i; j < r; j++) {
                        int pc = pivotCoef[po + j] & 0xFF;
                        if (pc != 0) coef[j] ^= (byte) Gf256.mul(pc, a);
                    }
                    Gf256.mulAdd(rhs, 0, a, pivotRhs, i * bb, bb);
                    blockMulAdds++;
                    continue;
                }
                // Normalizes the new pivot by 1/a so its diagonal is 1, which lets elimination and
                // back-substitution work without divisions.
                int inv = Gf256.inv(a);
                int po = i * r;
                for (int j = i; j < r; j++) {
                    int cj = coef[j] & 0xFF;
                    pivotCoef[po + j] = (byte) (cj == 0 ? 0 : Gf256.mul(cj, inv));
                }
                Gf256.mulInPlace(rhs, 0, inv, bb);
                System.arraycopy(rhs, 0, pivotRhs, i * bb, bb);
                kind[i] = PIVOT_GF256;
                rank++;
                return 1;
            }
            return BlockOps.isZero(rhs, 0, bb) ? 0 : -1;
        }

        /** Back-substitution in decreasing order (all pivot states final). */
        void solve() {
            // Goes from the highest slot down, so every pivotRhs[j] with j > i already holds a
            // final value when slot i subtracts it; this needs full rank, which solve checks
            // first.
            for (int i = r - 1; i >= 0; i--) {
                int io = i * bb;
                if (kind[i] == PIVOT_BINARY) {
                    int po = i * words;
                    for (int w = i >>> 6; w < words; w++) {
                        long word = pivotBits[po + w];
                        // The mask keeps bits above i; e.g. i = 5 clears bits 0 through 5, and i =
                        // 63 makes 2L << 63 zero, so the mask clears the whole word.
                        if (w == (i >>> 6)) word &= ~((2L << (i & 63)) - 1L); // drop bits <= i (incl. the unit)
                        while (word != 0L) {
                            int j = (w << 6) + Long.numberOfTrailingZeros(word);
                            Gf256.xor(pivotRhs, io, pivotRhs, j * bb, bb);
                            blockXors++;
                            word &= word - 1;
                        }
                    }
                    continue;
                }
                int po = i * r;
                for (int j = i + 1; j < r; j++) {
                    int a = pivotCoef[po + j] & 0xFF;
                    if (a == 0) continue;
                    Gf256.mulAdd(pivotRhs, io, a, pivotRhs, j * bb, bb);
                    blockMulAdds++;
                }
            }
        }
    }

    private void buildRows(Packet[] packets, int packetCount) {
        // Rows are ordered staircase, dense, then one per packet, which fixes the row indices that
        // peel and the residual phase use.
        rowCount = s + d2 + packetCount;
        rowStart = new int[rowCount + 1];
        rowRhs = new byte[rowCount][];
        rowRhsOff = new int[rowCount];
        long refs = 0L;
        for (int[] row : sys.staircaseRows) refs += row.length;
        for (int[] row : sys.denseRows) refs += row.length;
        // Packet rows are generated into a scratch buffer first so the exact total reference
        // count, kept in a long, is known before the flat array is sized.
        final int[] tmp = new int[V2PacketRows.MAX_ROW_COLUMNS];
        final WirehairTools.PeelRowParameters prm = new WirehairTools.PeelRowParameters();
        int[] pktLen = new int[packetCount];
        int[][] pktCols = new int[packetCount][];
        for (int i = 0; i < packetCount; i++) {
            int n = V2PacketRows.row(prof, packets[i].id, prm, tmp);
            // An empty packet row would carry no information and would give the peeler a row with
            // no column.
            if (n == 0) throw new IllegalStateException("packet row generation failed");
            pktCols[i] = Arrays.copyOf(tmp, n);
            pktLen[i] = n;
            refs += n;
        }
        // All row references live in one flat int[] with int offsets.
        if (refs > Integer.MAX_VALUE - 16L) throw new IllegalStateException("too many row references");
        rowCols = new int[(int) refs];
        int row = 0, pos = 0;
        for (int[] cols : sys.staircaseRows) {
            rowStart[row++] = pos;
            System.arraycopy(cols, 0, rowCols, pos, cols.length);
            pos += cols.length;
        }
        for (int[] cols : sys.denseRows) {
            rowStart[row++] = pos;
            System.arraycopy(cols, 0, rowCols, pos, cols.length);
            pos += cols.length;
        }
        for (int i = 0; i < packetCount; i++) {
            rowStart[row] = pos;
            rowRhs[row] = packets[i].data;
            rowRhsOff[row] = packets[i].off;
            row++;
            System.arraycopy(pktCols[i], 0, rowCols, pos, pktLen[i]);
            pos += pktLen[i];
        }
        rowStart[row] = pos;
        stats.packetRows = packetCount;
    }

    /**
     * Peel result: solveRow[c] is the row that determined peeled column c, and usedRow marks every
     * row consumed that way.
     */
    private static final class Peel {
        int[] peelOrder;
        int peelCount;
        int[] inactiveOrder;
        int inactiveCount;
        int[] solveRow;
        boolean[] usedRow;
    }

    private Peel peel() {
        int rows = rowCount;
        int[] colStart = new int[l + 1];
        // Builds the transpose (column to rows) in CSR form by counting, prefix-summing, then
        // filling with a moving cursor per column.
        for (int j = 0, n = rowStart[rows]; j < n; j++) colStart[rowCols[j] + 1]++;
        for (int c = 0; c < l; c++) colStart[c + 1] += colStart[c];
        int[] colRows = new int[rowStart[rows]];
        int[] fill = Arrays.copyOf(colStart, l);
        for (int row = 0; row < rows; row++)
            for (int j = rowStart[row], end = rowStart[row + 1]; j < end; j++)
                colRows[fill[rowCols[j]]++] = row;

        int[] liveDeg = new int[rows];
        int[] liveXor = new int[rows]; // xor of live column ids: degree-1 rows recover it in O(1)
        // colLive counts references to each column from rows not yet consumed by peeling and
        // drives the inactivation choice.
        int[] colLive = new int[l];
        for (int row = 0; row < rows; row++) {
            liveDeg[row] = rowStart[row + 1] - rowStart[row];
            int x = 0;
            for (int j = rowStart[row], end = rowStart[row + 1]; j < end; j++) {
                int c = rowCols[j];
                x ^= c;
                colLive[c]++;
            }
            liveXor[row] = x;
        }

        byte[] colState = new byte[l]; // 0 live, 1 peeled, 2 inactive.
        boolean[] usedRow = new boolean[rows];
        int[] solveRow = new int[l];
        int[] peelOrder = new int[l];
        int[] inactiveOrder = new int[l];
        int peelCount = 0, inactiveCount = 0, resolved = 0;
        // Work queue of rows that have reached degree 1.
        int[] queue = new int[rows];
        int qHead = 0, qTail = 0;
        for (int row = 0; row < rows; row++) if (liveDeg[row] == 1) queue[qTail++] = row;
        // Each pass either peels one column from a queued row or inactivates one column, and both
        // raise resolved by one.
        while (resolved < l) {
            if (qHead < qTail) {
                int row = queue[qHead++];
                // Entries go stale when their row is used or its live degree drops again, so they
                // are skipped here rather than removed.
                if (usedRow[row] || liveDeg[row] != 1) continue;
                int c = liveXor[row]; // its only live column
                // Two rows can reach degree 1 on the same column; the second is skipped and stays
                // unused, so it later becomes a residual equation.
                if (colState[c] != 0) continue;
                usedRow[row] = true;
                solveRow[c] = row;
                colState[c] = 1;
                peelOrder[peelCount++] = c;
                resolved++;
                for (int j = rowStart[row], end = rowStart[row + 1]; j < end; j++) {
                    int x = rowCols[j];
                    if (colState[x] == 0) colLive[x]--;
                }
                // Every unused row that references c loses one live column; rows reaching degree 1
                // join the queue, and those reaching 0 stay for the residual system.
                for (int j = colStart[c], end = colStart[c + 1]; j < end; j++) {
                    int other = colRows[j];
                    if (usedRow[other]) continue;
                    liveXor[other] ^= c;
                    if (--liveDeg[other] == 1) {
                        if (qTail == queue.length) queue = Arrays.copyOf(queue, queue.length * 2);
                        queue[qTail++] = other;
                    }
                }
                continue;
            }
            // Inactivation step: the live column with the most live references.
            int pick = -1, pickLive = -1;
            // Takes the live column with the most live references, with the lowest index winning
            // ties because of the strict comparison, to reduce the degree of as many rows as
            // possible.
            for (int c = 0; c < l; c++) {
                if (colState[c] != 0) continue;
                if (colLive[c] > pickLive) { pickLive = colLive[c]; pick = c; }
            }
            if (pick < 0) break;
            colState[pick] = 2;
            inactiveOrder[inactiveCount++] = pick;
            resolved++;
            for (int j = colStart[pick], end = colStart[pick + 1]; j < end; j++) {
                int other = colRows[j];
                if (usedRow[other]) continue;
                liveXor[other] ^= pick;
                if (--liveDeg[other] == 1) {
                    if (qTail == queue.length) queue = Arrays.copyOf(queue, queue.length * 2);
                    queue[qTail++] = other;
                }
            }
        }
        Peel out = new Peel();
        out.peelOrder = peelOrder;
        out.peelCount = peelCount;
        out.inactiveOrder = inactiveOrder;
        out.inactiveCount = inactiveCount;
        out.solveRow = solveRow;
        out.usedRow = usedRow;
        return out;
    }

    /**
     * Builds the block for packet id as the xor of the value blocks of its row's columns, the same
     * row that buildRows uses, so a solved values array can regenerate any packet. The row must
     * have at least one column.
     */
    static void evaluatePacket(V2Profile prof, byte[] values, int blockBytes, long id,
                               byte[] out, int outOff, WirehairTools.PeelRowParameters scratch, int[] cols) {
        int n = V2PacketRows.row(prof, id, scratch, cols);
        System.arraycopy(values, cols[0] * blockBytes, out, outOff, blockBytes);
        for (int i = 1; i < n; i++)
            Gf256.xor(out, outOff, values, cols[i] * blockBytes, blockBytes);
    }
}
