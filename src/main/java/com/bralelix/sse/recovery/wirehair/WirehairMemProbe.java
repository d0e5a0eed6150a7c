/*
 * Measures the process's committed virtual memory around each phase of a native encode and decode
 * of one randomly filled segment, printing each change as a multiple S of the segment size
 * alongside solve, packet and feed times. The encoder phase fills a native buffer, builds a
 * NativeV2Encoder over it, writes R recovery packets into a second native buffer, and keeps only
 * the descriptor after closing the encoder and segment. The decoder phase rebuilds identical
 * content from the same Random seed, feeds every source block except those with i % 20 == 3, tops
 * up with recovery packets until addPacket reports completion, then recovers one block and
 * regenerates one packet.
 */
package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Memory probe for {@link NativeV2Encoder} / {@link NativeV2Decoder}.
 *
 * <p>Reports JVM-visible committed memory at each encoder and decoder phase as
 * a multiple of the segment size, and finally the number of live native
 * buffers via {@link NativeBuffer#liveCount()}.
 *
 * <p>Input data is not all-zero.
 *
 * <p>Usage: {@code WirehairMemProbe [segmentMiB] [percentExtra]}
 */
public final class WirehairMemProbe {

    /**
     * Reaches the memory figure through reflection, so the class has no compile-time dependency on
     * com.sun.management; any failure, such as that interface being absent, yields -1, which
     * leaves the printed ratios meaningless but does not stop the run.
     */
    private static long committed() {
        try {
            Object os = Class.forName("java.lang.management.ManagementFactory")
                    .getMethod("getOperatingSystemMXBean").invoke(null);
            Class<?> iface = Class.forName("com.sun.management.OperatingSystemMXBean");
            return ((Number) iface.getMethod("getCommittedVirtualMemorySize").invoke(os)).longValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    public static void main(String[] args) {
        int mib = args.length > 0 ? Integer.parseInt(args[0]) : 256;
        // level is the recovery overhead in percent of K, default 5.
        int level = args.length > 1 ? Integer.parseInt(args[1]) : 5;
        if (!NativeWirehair.supportsDirect()) {
            System.out.println("direct buffers unavailable: " + NativeWirehair.unavailableReason());
            System.exit(1);
        }
        long segBytes = (long) mib << 20;
        int bb = 8192;
        int k = (int) (segBytes / bb);
        // R is level percent of K rounded up, plus 2; with the defaults K = 268435456 / 8192 =
        // 32768 and R = (5*32768 + 99) / 100 + 2 = 1639 + 2 = 1641.
        int r = (int) (((long) level * k + 99L) / 100) + 2;
        System.out.printf("segment %d MiB, K=%d, bb=%d, R=%d (level %d%%)%n", mib, k, bb, r, level);

        long m0 = committed();
        NativeBuffer seg = NativeBuffer.allocate(segBytes);
        {   // non-zero, incompressible-ish content
            // The fixed seed 1 lets the decoder phase regenerate byte-identical content below.
            Random rnd = new Random(1);
            byte[] chunk = new byte[1 << 20];
            ByteBuffer b = seg.buffer();
            b.position(0);
            for (long p = 0; p < segBytes; p += chunk.length) {
                rnd.nextBytes(chunk);
                b.put(chunk, 0, (int) Math.min(chunk.length, segBytes - p));
            }
        }
        long m1 = committed();

        long t0 = System.nanoTime();
        NativeV2Encoder enc = NativeV2Encoder.create(seg.buffer(), 0, segBytes, bb);
        long t1 = System.nanoTime();
        long m2 = committed();
        NativeBuffer packets = NativeBuffer.allocate((long) r * bb);
        byte[] pkt = new byte[bb];
        {
            ByteBuffer pb = packets.buffer();
            pb.position(0);
            for (int i = 0; i < r; i++) {
                // Packet ids start at k, after the k source block ids, so only recovery packets
                // are stored.
                enc.encode(k + i, pkt, 0);
                pb.put(pkt);
            }
        }
        long t2 = System.nanoTime();
        long m3 = committed();
        System.out.printf("encoder: buffer %.2f S, after create %.2f S (solve %.0f ms),"
                        + " after packets %.2f S (packets %.0f ms)%n",
                (double) (m1 - m0) / segBytes, (double) (m2 - m0) / segBytes, (t1 - t0) / 1e6,
                (double) (m3 - m0) / segBytes, (t2 - t1) / 1e6);
        byte[] desc = enc.descriptor();
        enc.close();
        seg.close();
        long m4 = committed();
        System.out.printf("after encoder close: %.2f S%n", (double) (m4 - m0) / segBytes);

        // ---- decoder ----
        long d0 = committed();
        // The decoder is built from the descriptor alone after the encoder and segment are closed,
        // so its memory is measured without encoder state.
        NativeV2Decoder dec = new NativeV2Decoder(desc, true);
        NativeBuffer src = NativeBuffer.allocate(segBytes); // same content as the encoded segment
        {
            Random rnd = new Random(1);
            byte[] chunk = new byte[1 << 20];
            ByteBuffer b = src.buffer();
            b.position(0);
            for (long p = 0; p < segBytes; p += chunk.length) {
                rnd.nextBytes(chunk);
                b.put(chunk, 0, (int) Math.min(chunk.length, segBytes - p));
            }
        }
        long t3 = System.nanoTime();
        boolean done = false;
        int erased = 0;
        byte[] blk = new byte[bb];
        for (int i = 0; i < k && !done; i++) {
            // Ids 3, 23, 43 and so on are skipped, one in twenty, so block 3 is always erased and
            // recoverBlock(3) below must rebuild it rather than copy it.
            if (i % 20 == 3) {                 // erase ~5%
                erased++;
                continue;
            }
            // duplicate gives an independent position, so the shared buffer's own position is left
            // unchanged.
            ByteBuffer b = src.buffer().duplicate();
            b.position(i * bb);
            b.get(blk, 0, bb);
            done = dec.addPacket(i, blk, 0, bb);
        }
        for (int i = 0; i < r && !done; i++) {
            ByteBuffer b = packets.buffer().duplicate();
            b.position(i * bb);
            b.get(blk, 0, bb);
            done = dec.addPacket(k + i, blk, 0, bb);
        }
        long t4 = System.nanoTime();
        long d1 = committed();
        dec.recoverBlock(3, blk, 0);
        long t5 = System.nanoTime();
        long d2 = committed();
        dec.recoverPacket(k + 1, blk, 0); // regenerate a recovery packet
        long d3 = committed();
        // Decoder ratios subtract one segBytes to discount the src buffer allocated after d0,
        // leaving what the decoder itself holds.
        System.out.printf("decoder (%d erased): after packets %.2f S (feed %.0f ms),"
                        + " after recover %.2f S (%.0f ms), after regen encoder %.2f S%n",
                erased, (double) (d1 - d0 - segBytes) / segBytes, (t4 - t3) / 1e6,
                (double) (d2 - d0 - segBytes) / segBytes, (t5 - t4) / 1e6,
                (double) (d3 - d0 - segBytes) / segBytes);
        System.out.println("decoded: " + done);
        dec.close();
        src.close();
        packets.close();
        System.out.println("live native buffers: " + NativeBuffer.liveCount());
    }
}
