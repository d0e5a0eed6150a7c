/*
 * Measures how native encoding throughput scales with thread count. One native buffer per possible
 * thread is filled with seeded random bytes up front. Then, for thread counts 1, 2, 4 and upward
 * while not above maxThreads, that many threads each build an encoder over their own buffer twice
 * and emit a fixed batch of repair packets. The wall time for each count is printed as aggregate
 * throughput. When maxThreads is not a power of two, the largest count run is the biggest power of
 * two below it.
 */
package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Measures how native encoding throughput scales across threads. */
public final class WirehairParBench {
    public static void main(String[] args) throws Exception {
        int mib = args.length > 0 ? Integer.parseInt(args[0]) : 256;
        int maxThreads = args.length > 1 ? Integer.parseInt(args[1]) : 8;
        if (!NativeWirehair.supportsDirect()) {
            System.out.println("no direct support: " + NativeWirehair.unavailableReason());
            System.exit(1);
        }
        // Converts MiB to bytes; with the default of 256 this gives 268,435,456.
        long size = (long) mib << 20;
        int bb = 8192;
        // With the defaults, 268,435,456 / 8192 = 32,768 blocks; a whole MiB always divides evenly
        // by 8192.
        int k = (int) (size / bb);
        // Integer ceiling of 5% plus two; for k = 32,768, (163,840 + 99) / 100 = 1,639, so r =
        // 1,641.
        int r = (k * 5 + 99) / 100 + 2; // just >=5% repair packets
        List<NativeBuffer> bufs = new ArrayList<>();
        for (int i = 0; i < maxThreads; i++) {
            NativeBuffer nb = NativeBuffer.allocate(size);
            // Seeding with the buffer index makes each buffer's contents the same on every run.
            Random rnd = new Random(i);
            byte[] chunk = new byte[1 << 20];
            ByteBuffer b = nb.buffer();
            b.position(0);
            for (long p = 0; p < size; p += chunk.length) {
                rnd.nextBytes(chunk);
                // The clamp only matters for a final partial chunk, and size is always a whole
                // number of MiB.
                b.put(chunk, 0, (int) Math.min(chunk.length, size - p));
            }
            bufs.add(nb);
        }
        for (int threads = 1; threads <= maxThreads; threads *= 2) {
            int rounds = 2;
            List<Thread> ts = new ArrayList<>();
            long t0 = System.nanoTime();
            for (int t = 0; t < threads; t++) {
                // Each thread gets a buffer of its own, so no data is shared between threads.
                NativeBuffer nb = bufs.get(t);
                Thread th = new Thread(() -> {
                    byte[] pkt = new byte[bb];
                    for (int round = 0; round < rounds; round++) {
                        // The encoder is built inside the timed region, so setup cost is part of
                        // each measured round.
                        try (NativeV2Encoder enc = NativeV2Encoder.create(nb.buffer(), 0, size, bb)) {
                            // Ids start at k, so every packet encoded is a repair packet rather
                            // than a source block.
                            for (int i = 0; i < r; i++) enc.encode((long) k + i, pkt, 0);
                        }
                    }
                });
                th.start();
                ts.add(th);
            }
            for (Thread th : ts) th.join();
            double s = (System.nanoTime() - t0) / 1e9;
            double segs = (double) threads * rounds;
            // Throughput is in decimal MB (1e6 bytes); the per-segment figure divides the wall
            // time by the two rounds.
            System.out.printf("%2d threads: %.2f s for %.0f segments of %d MiB -> %.0f MB/s total, %.2f s per segment per thread%n",
                    threads, s, segs, mib, segs * size / s / 1e6, s / rounds);
        }
        for (NativeBuffer nb : bufs) nb.close();
    }
}
