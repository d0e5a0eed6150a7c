package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;

/**
 * Wirehair V2 systematic encoder.
 *
 * <p>{@link #create} solves the intermediate precode values once (selecting
 * another profile attempt if the first one is not solvable), after which any
 * packet is evaluated from them ({@link #encode}). Systematic: packet
 * {@code id < k} is original block {@code id}.
 */
public final class V2Encoder implements WirehairEncoder {

    private final V2Profile profile;
    /**
     * The message is not copied, so later changes to it alter the systematic output of encode but
     * not the solved values.
     */
    private final byte[] message;     // concatenated original blocks (caller-owned)
    private final int messageOff;
    private final byte[] values;      // l intermediate values, bb bytes each
    private final WirehairTools.PeelRowParameters scratch = new WirehairTools.PeelRowParameters();
    private final int[] cols = new int[V2PacketRows.MAX_ROW_COLUMNS];

    /** Solver diagnostics from the attempt that was kept. */
    final V2Solver.Stats stats;

    private V2Encoder(V2Profile profile, byte[] message, int messageOff,
                      byte[] values, V2Solver.Stats stats) {
        this.profile = profile;
        this.message = message;
        this.messageOff = messageOff;
        this.values = values;
        this.stats = stats;
    }

    /**
     * Creates an encoder for {@code messageBytes} at {@code messageOff} within
     * {@code message}, auto-selecting a solvable profile attempt.
     */
    public static V2Encoder create(byte[] message, int messageOff, long messageBytes,
                                   int blockBytes) {
        return create(message, messageOff, messageBytes, blockBytes, -1);
    }

    /**
     * Creates an encoder at an explicit profile attempt, or auto-selects one
     * when {@code attempt} is negative.
     */
    public static V2Encoder create(byte[] message, int messageOff, long messageBytes,
                                   int blockBytes, int attempt) {
        if (message == null) throw new IllegalArgumentException("message");
        // The sum is computed as a long, so a large offset plus size cannot wrap past the
        // array-length check.
        if (messageBytes <= 0 || messageOff < 0 || messageOff + messageBytes > message.length) {
            throw new IllegalArgumentException("message range");
        }
        // With auto-selection, attempt 0 is tried first with the real data.
        V2Profile base = V2Profile.of(messageBytes, blockBytes,
                attempt < 0 ? 0 : attempt);
        int k = base.blockCount;
        V2Solver.Packet[] packets = new V2Solver.Packet[k];
        byte[] final0 = null;
        // Bytes in a partial final block. With 10 bytes and 4-byte blocks, k = 3 and last = 2, so
        // final0 holds 2 data bytes and 2 zero bytes.
        int last = (int) (messageBytes % blockBytes);
        if (last != 0) {
            final0 = new byte[blockBytes];
            System.arraycopy(message, messageOff + (k - 1) * blockBytes, final0, 0, last);
        }
        for (int j = 0; j < k; j++) {
            if (final0 != null && j == k - 1) {
                packets[j] = new V2Solver.Packet(j, final0, 0);
            } else {
                // Full blocks are read in place from the message at their offset.
                packets[j] = new V2Solver.Packet(j, message, messageOff + j * blockBytes);
            }
        }
        V2Profile profile = base;
        byte[][] out = new byte[1][];
        V2Solver solver = new V2Solver(V2Precode.build(profile), blockBytes);
        int rc = solver.solve(packets, k, out);
        if (rc != 0) {
            // An explicit attempt is used as given. Otherwise probe the
            // attempts with 1-byte blocks and solve again with the selected one.
            if (attempt >= 0) {
                throw new IllegalStateException("descriptor attempt " + attempt
                        + " is not solvable (" + rc + ")");
            }
            // Probing with 1-byte blocks keeps each candidate cheap. Attempt 0 has already failed,
            // so a probe result of 0 means the probe and the real solve disagree.
            int selected = selectAttempt(base, k);
            if (selected < 0) throw new IllegalStateException("no solvable seed attempt");
            if (selected == 0) {
                throw new IllegalStateException("probe/solve disagreement at attempt 0");
            }
            profile = base.withAttempt(selected);
            solver = new V2Solver(V2Precode.build(profile), blockBytes);
            rc = solver.solve(packets, k, out);
            if (rc != 0) {
                throw new IllegalStateException("selected attempt failed to solve (" + rc + ")");
            }
        }
        // The stats come from the solver that produced the kept values.
        return new V2Encoder(profile, message, messageOff, out[0], solver.stats);
    }

    /**
     * Probes profile attempts in order with 1-byte zero blocks and returns the
     * first attempt that solves. Returns -1 when a probe fails for any reason
     * other than being unsolvable (result 1), or when no attempt solves.
     */
    static int selectAttempt(V2Profile base, int k) {
        byte[] one = new byte[1];
        // Every probe packet shares the same single zero byte.
        V2Solver.Packet[] probe = new V2Solver.Packet[k];
        for (int j = 0; j < k; j++) probe[j] = new V2Solver.Packet(j, one, 0);
        byte[][] out = new byte[1][];
        // The limit is 256 because the descriptor stores the attempt in one byte.
        for (int a = 0; a < V2Profile.MAX_SEED_ATTEMPTS; a++) {
            V2Profile candidate = base.withAttempt(a);
            V2Solver solver = new V2Solver(V2Precode.build(candidate), 1);
            int rc = solver.solve(probe, k, out);
            if (rc == 0) return a;
            // Any result other than 0 or 1 ends the search instead of trying the next attempt.
            if (rc != 1) return -1;
        }
        return -1;
    }

    public V2Profile profile() { return profile; }

    /** Decoder-facing descriptor (message size, block size, selected attempt). */
    @Override
    public byte[] descriptor() {
        return profile.toDescriptor();
    }

    @Override
    public int blockCount() { return profile.blockCount; }

    @Override
    public int blockBytes() { return profile.blockBytes; }

    @Override
    public void close() {
    }

    /** Exact packet bytes for {@code id} (block-sized except the final block id). */
    @Override
    public int packetBytes(long id) {
        long k = profile.blockCount;
        // Repair ids, and ids outside the block range, are always full block size.
        if (id < 0 || id >= k) return profile.blockBytes;
        return profile.packetDataBytes((int) id);
    }

    /**
     * Writes the packet with identifier {@code id} into {@code out} at
     * {@code outOff}. Ids {@code < k} are the original blocks themselves.
     *
     * @return number of bytes written (block size, shorter for the final block)
     */
    @Override
    public synchronized int encode(long id, byte[] out, int outOff) {
        // Ids are masked the same way as in the decoder, so both sides derive the same row for a
        // repair id.
        id &= 0xFFFFFFFFL;
        int bb = profile.blockBytes;
        if (id < profile.blockCount) {
            int n = profile.packetDataBytes((int) id);
            // Bytes come straight from the message; the short final block is returned without
            // padding.
            System.arraycopy(message, messageOff + (int) id * bb, out, outOff, n);
            return n;
        }
        V2Solver.evaluatePacket(profile, values, bb, id, out, outOff, scratch, cols);
        return bb;
    }

    /** Self-check: re-evaluates the source rows and compares to message bytes. */
    synchronized boolean verifySystematic() {
        int bb = profile.blockBytes;
        byte[] tmp = new byte[bb];
        for (int j = 0; j < profile.blockCount; j++) {
            V2Solver.evaluatePacket(profile, values, bb, j, tmp, 0, scratch, cols);
            int n = profile.packetDataBytes(j);
            if (!Arrays.equals(Arrays.copyOf(tmp, n),
                    Arrays.copyOfRange(message, messageOff + j * bb, messageOff + j * bb + n))) {
                return false;
            }
            // The padding of the final block must evaluate to zero, matching the zeros used when
            // the values were solved.
            for (int i = n; i < bb; i++) if (tmp[i] != 0) return false;
        }
        return true;
    }
}
