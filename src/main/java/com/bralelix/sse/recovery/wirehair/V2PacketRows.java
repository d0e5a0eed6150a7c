package com.bralelix.sse.recovery.wirehair;

/**
 * V2 packet-row derivation shared by the encoder and the solver.
 */
final class V2PacketRows {

    /** Column buffer size for one packet row. */
    static final int MAX_ROW_COLUMNS = 67;

    /**
     * Holds only static helpers and cannot be instantiated.
     */
    private V2PacketRows() {
    }

    /**
     * Fills {@code out} with packet {@code id}'s columns and returns the count:
     * source columns in {@code 0..k-1} followed by precode columns shifted into
     * {@code k..k+precodeCount-1}.
     *
     * @return count of columns written to {@code out[0..count)}
     */
    static int row(V2Profile profile, long id,
                   WirehairTools.PeelRowParameters scratch, int[] out) {
        // Both the id and the seed are masked to 32 bits, so a row depends only on their low 32
        // bits, as the encoder and decoder assume.
        scratch.initialize(id & 0xFFFFFFFFL, profile.packetPeelSeed & 0xFFFFFFFFL,
                profile.blockCount, profile.precodeCount);
        int n = scratch.sourceColumns(profile.blockCount, profile.sourcePrime, out, 0);
        int mixStart = n;
        // Precode columns are appended right after the source columns, starting at index n.
        n = scratch.mixColumns(profile.precodeCount, profile.precodePrime, out, n);
        // precode columns are drawn 0-based; shift them past the original
        // blocks, which occupy columns 0..k-1.
        for (int i = mixStart; i < n; i++) out[i] += profile.blockCount;
        return n;
    }

    /** Convenience for tests and one-off use (allocates per call). */
    static int[] row(V2Profile profile, long id) {
        // The buffer must hold at least MAX_ROW_COLUMNS entries for any row.
        int[] tmp = new int[MAX_ROW_COLUMNS];
        int n = row(profile, id, new WirehairTools.PeelRowParameters(), tmp);
        int[] r = new int[n];
        System.arraycopy(tmp, 0, r, 0, n);
        return r;
    }
}
