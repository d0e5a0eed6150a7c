package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Wirehair V2 systematic decoder.
 *
 * <p>Packets are fed as ({@code id}, {@code packet}) in arrival order. The
 * systematic packet for {@code id = j < k} carries original block {@code j}
 * (block-sized; only the final block of a message may be shorter). Duplicate
 * ids are ignored, and a solve is attempted once k packets have arrived or
 * when {@link #trySolve()} is called.
 *
 * <p>The message is obtained via {@link #recover(byte[], int)} once decoded.
 */
public final class V2Decoder implements WirehairDecoder {

    private final V2Profile profile;
    private final int k;
    private final int bb;

    /**
     * Grows by doubling from 16 and holds every distinct accepted packet until a solve succeeds.
     */
    private V2Solver.Packet[] packets = new V2Solver.Packet[16];
    private int count;
    /**
     * Holds ids already masked to 32 bits, so ids that differ only above bit 31 count as
     * duplicates.
     */
    private final HashSet<Long> seen = new HashSet<>();

    private byte[] values;
    private byte[][] systematic;
    private final WirehairTools.PeelRowParameters scratch = new WirehairTools.PeelRowParameters();
    /**
     * Must hold at least V2PacketRows.MAX_ROW_COLUMNS entries; it is reused across calls under the
     * object lock.
     */
    private final int[] cols = new int[V2PacketRows.MAX_ROW_COLUMNS];
    private V2Solver.Stats lastStats;
    // solver result: 0 = solved, 1 = not solvable yet, 2 = inconsistent packets
    private int lastResult = 1;

    /**
     * The descriptor is parsed and range-checked by V2Profile.fromDescriptor, so a malformed
     * descriptor fails here, before any packet is accepted.
     */
    public V2Decoder(byte[] descriptor) {
        this(V2Profile.fromDescriptor(descriptor));
    }

    V2Decoder(V2Profile profile) {
        this.profile = profile;
        this.k = profile.blockCount;
        this.bb = profile.blockBytes;
        // One slot per original block; a slot stays null until that systematic packet arrives.
        this.systematic = new byte[k][];
    }

    public V2Profile profile() { return profile; }
    @Override public boolean isDecoded() { return values != null; }
    public int receivedCount() { return count; }

    @Override public long messageBytes() { return profile.messageBytes; }
    @Override public int blockCount() { return k; }

    @Override public int blockBytes() { return bb; }

    @Override public void close() {
    }

    /** Exact received bytes for {@code id} (block-sized except the final one). */
    @Override
    public int packetBytes(long id) {
        // Ids at or beyond k are repair packets and are always full block size.
        if (id < 0 || id >= k) return bb;
        return profile.packetDataBytes((int) id);
    }

    /**
     * Offers one received packet. Duplicates (same id) are ignored. Triggers a
     * solve attempt once k packets have arrived.
     *
     * @return {@code true} once the message has been successfully solved
     */
    @Override
    public synchronized boolean addPacket(long id, byte[] data, int off, int len) {
        // Ids are unsigned 32-bit, so -1 becomes 4294967295, a repair id.
        id &= 0xFFFFFFFFL;
        // The length is checked before the decoded shortcut, so a wrong-sized packet throws even
        // after decoding.
        if (len != packetBytes(id)) {
            throw new IllegalArgumentException(
                    "packet " + id + ": expected " + packetBytes(id) + " bytes, got " + len);
        }
        if (values != null) return true;
        if (!seen.add(id)) return false;
        // The copy is padded with zeros to a full block, so the short final block enters the
        // solver at block size, as the encoder pads it.
        byte[] copy = new byte[bb];
        System.arraycopy(data, off, copy, 0, len);
        if (id < k) systematic[(int) id] = copy;
        if (count == packets.length) packets = Arrays.copyOf(packets, packets.length * 2);
        packets[count++] = new V2Solver.Packet(id, copy, 0);
        // Fewer than k packets cannot determine k blocks, so no solve is attempted yet.
        if (count < k) return false;
        return trySolve();
    }

    /** Attempts to solve from the packets received so far. */
    public synchronized boolean trySolve() {
        if (values != null) return true;
        if (count < k) return false;
        // A fresh precode and solver are built on every attempt, over all packets received so far,
        // so each retry costs a full solve.
        V2Solver solver = new V2Solver(V2Precode.build(profile), bb);
        byte[][] out = new byte[1][];
        lastResult = solver.solve(packets, count, out);
        lastStats = solver.stats;
        // Result 2 throws, but the received packets stay stored.
        if (lastResult == 2) {
            throw new IllegalStateException(
                    "inconsistent packet set (corrupt packet data)");
        }
        if (lastResult == 0) {
            values = out[0];
            // Any packet can now be evaluated from the solved values; the systematic copies are
            // kept for direct return.
            packets = null;   // solved values retained
        }
        return values != null;
    }

    V2Solver.Stats lastStats() { return lastStats; }

    /**
     * Recovers one original block.
     *
     * @param out    destination (block-sized except the final block)
     * @param outOff offset within {@code out}
     * @return number of bytes written
     */
    @Override
    public synchronized int recoverBlock(int id, byte[] out, int outOff) {
        if (values == null) throw new IllegalStateException("not decoded");
        // The final block yields its short length; every other block yields a full block.
        int n = profile.packetDataBytes(id);
        byte[] have = systematic[id];
        if (have != null) {
            System.arraycopy(have, 0, out, outOff, n);
        } else if (n == bb) {
            V2Solver.evaluatePacket(profile, values, bb, id, out, outOff, scratch, cols);
        } else {
            byte[] tmp = new byte[bb];
            V2Solver.evaluatePacket(profile, values, bb, id, tmp, 0, scratch, cols);
            System.arraycopy(tmp, 0, out, outOff, n);
        }
        return n;
    }

    /** Recovers any packet (systematic or repair) from a solved decoder. */
    @Override
    public synchronized int recoverPacket(long id, byte[] out, int outOff) {
        id &= 0xFFFFFFFFL;
        // Systematic ids go through recoverBlock, so the final block returns its short length
        // rather than a full block.
        if (id < k) return recoverBlock((int) id, out, outOff);
        if (values == null) throw new IllegalStateException("not decoded");
        V2Solver.evaluatePacket(profile, values, bb, id, out, outOff, scratch, cols);
        return bb;
    }

    /** Exact systematic hit test: has original block {@code id} arrived? */
    public boolean hasSystematic(int id) {
        return systematic[id] != null;
    }

    /**
     * Recovers the complete message into {@code out} at {@code outOff}
     * (length {@link #messageBytes()}). Throws if not yet decoded.
     */
    @Override
    public synchronized void recover(byte[] out, int outOff) {
        if (values == null) throw new IllegalStateException("not decoded");
        // Blocks are written back to back. With 10 message bytes and 4-byte blocks, that is 4 + 4
        // + 2 = 10 bytes.
        int pos = outOff;
        for (int id = 0; id < k; id++) {
            pos += recoverBlock(id, out, pos);
        }
    }
}
