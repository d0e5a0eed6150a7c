/*
 * For each pair of block count and block size in a fixed grid, encodes the same random message
 * with the native and the pure-Java V2 encoders, requiring identical descriptors and identical
 * packets for ids below k + r + 8. It then decodes Java packets with the native decoder and native
 * packets with the Java decoder, dropping the same source ids in both directions, and compares the
 * recovered bytes with the message. The native path also regenerates a recovery packet and block 0
 * and compares them with Java output. Timings are printed per grid entry, and the exit status is 1
 * on any failure.
 */
package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;
import java.util.Random;

/**
 * Property check for the native acceleration: native V2 encoder/decoder are
 * required to be bit-for-bit identical with the pure-Java implementation, and
 * the cross-pairs (native encode -> Java decode, Java encode -> native decode)
 * must recover the exact input.
 */
public final class WirehairNativeCheck {

    private static int checks, failures;

    private static void expect(boolean ok, String what) {
        checks++;
        if (!ok) {
            failures++;
            System.out.println("FAIL " + what);
        }
    }

    public static void main(String[] args) {
        System.out.println("native available: " + NativeWirehair.isAvailable()
                + (NativeWirehair.isAvailable() ? "" : "  (" + NativeWirehair.unavailableReason() + ")"));
        if (!NativeWirehair.isAvailable()) {
            System.exit(1);
        }
        Random rnd = new Random(1);
        int[][] grid = {
                {2, 1}, {3, 7}, {16, 100}, {100, 1280}, {1000, 4096}, {2048, 8192},
                {5000, 1000}, {10000, 8192}, {32768, 1024}
        };
        for (int[] g : grid) {
            int k = g[0];
            int bb = g[1];
            // Trims a third of a block so the last block is partial; for example K=3, bb=7 gives
            // 21 - 2 = 19 bytes, still ceil(19/7) = 3 blocks, while bb of 3 or less is not
            // trimmed.
            long len = (long) k * bb - (bb > 3 ? bb / 3 : 0);
            if ((len + bb - 1) / bb != k) {
                len = (long) k * bb;         // keep exactly K blocks
            }
            byte[] msg = new byte[(int) len];
            rnd.nextBytes(msg);
            String tag = "K=" + k + " bb=" + bb;

            long t0 = System.nanoTime();
            NativeV2Encoder ne = NativeV2Encoder.create(msg, 0, len, bb);
            long tn = System.nanoTime() - t0;
            t0 = System.nanoTime();
            V2Encoder je = V2Encoder.create(msg, 0, len, bb);
            long tj = System.nanoTime() - t0;
            expect(Arrays.equals(ne.descriptor(), je.descriptor()), tag + " descriptors equal");

            // compare packets (systematic + a band of parity ids)
            int r = (k * 5 + 99) / 100 + 2;
            byte[] a = new byte[bb], b = new byte[bb];
            boolean same = true;
            // Lengths are compared first, then only the first n bytes of each buffer, since encode
            // may fill less than bb bytes; the loop stops at the first mismatch.
            for (long id = 0; id < k + r + 8 && same; id++) {
                int na = ne.encode(id, a, 0);
                int nb = je.encode(id, b, 0);
                same = na == nb && Arrays.equals(Arrays.copyOf(a, na),
                        Arrays.copyOf(b, nb));
            }
            expect(same, tag + " packets identical");

            // cross-decode both ways with ~5% source loss
            t0 = System.nanoTime();
            NativeV2Decoder nd = new NativeV2Decoder(je.descriptor());
            boolean done = false;
            int erased = 0;
            for (int id = 0; id < k && !done; id++) {
                // The multiplier leaves remainder 1 modulo 20, so this test equals id % 20 == 0
                // and drops ids 0, 20, 40 and so on; the Java decoder loop below uses the inverted
                // test, so both directions lose the same sources.
                if (id * 2654435761L % 20 == 0) {
                    erased++;
                    continue;
                }
                // b is scratch: encode fills it and returns the byte count, which bounds what
                // addPacket reads.
                done = nd.addPacket(id, b, 0, je.encode(id, b, 0)); // Java packets
            }
            // Recovery ids are fed from k upward, up to 64 past the planned r, until the decoder
            // reports completion.
            for (long id = k; !done && id < k + r + 64; id++) {
                done = nd.addPacket(id, b, 0, je.encode(id, b, 0));
            }
            // The decode time includes Java packet generation, because encode is called inside the
            // feed loops.
            long tnd = System.nanoTime() - t0;
            expect(done, tag + " native decodes Java packets");
            if (done) {
                byte[] out = new byte[(int) len];
                // out has the exact message length, so recovery must honour the partial final
                // block.
                nd.recover(out, 0);
                expect(Arrays.equals(out, msg), tag + " native recovery matches");
                // recoverPacket on both paths bit-identical (regeneration by id)
                int n1 = nd.recoverPacket(k + 3, a, 0);
                int n2 = je.encode(k + 3, b, 0);
                expect(n1 == n2 && Arrays.equals(Arrays.copyOf(a, n1),
                        Arrays.copyOf(b, n2)), tag + " regenerated recovery packet matches");
                int n3 = nd.recoverPacket(0, a, 0);
                int n4 = je.encode(0, b, 0);
                expect(n3 == n4 && Arrays.equals(Arrays.copyOf(a, n3),
                        Arrays.copyOf(b, n4)), tag + " recovered block 0 matches");
            }

            t0 = System.nanoTime();
            V2Decoder jd = new V2Decoder(ne.descriptor());
            done = false;
            for (int id = 0; id < k && !done; id++) {
                if (id * 2654435761L % 20 != 0) {
                    done = jd.addPacket(id, b, 0, ne.encode(id, b, 0));
                }
            }
            for (long id = k; !done && id < k + r + 64; id++) {
                done = jd.addPacket(id, b, 0, ne.encode(id, b, 0));
            }
            long tjd = System.nanoTime() - t0;
            expect(done, tag + " Java decodes native packets");
            if (done) {
                byte[] out = new byte[(int) len];
                jd.recover(out, 0);
                expect(Arrays.equals(out, msg), tag + " Java recovery matches");
            }

            System.out.printf("%s: encoder native %d ms / Java %d ms | decode(%d erased) native %d ms / Java %d ms%n",
                    tag, tn / 1000000, tj / 1000000, erased, tnd / 1000000, tjd / 1000000);
            ne.close();
            nd.close();
        }
        System.out.println("checks " + checks + " failures " + failures);
        System.exit(failures == 0 ? 0 : 1);
    }
}
