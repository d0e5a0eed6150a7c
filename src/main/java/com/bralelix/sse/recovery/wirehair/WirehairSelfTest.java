/*
 * Runs a seeded battery of randomized checks on the encoder and decoder. It round-trips every
 * block-count and block-size shape, then checks determinism and descriptor rejection. Every check
 * passes through expect, which counts checks and failures. Decode overhead is tallied through
 * noteOverhead for the final summary. All randomness comes from one Random, so a seed reproduces a
 * run exactly, but only while the order of draws stays unchanged.
 */
package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;
import java.util.Random;

/**
 * Self-test battery for the whole wirehair core: every claim is an invariant
 * that must hold for any correct implementation.
 *
 * Invariants:
 *  1. Systematic property: equations over block ids 0..N-1 reproduce the source.
 *  2. Round-trip across shapes (N, block size) and all recovery paths: systematic-only,
 *     loss rates 2/10/30/50/90%, a 20% loss burst, and repair-only
 *     (decode from blocks >= N exclusively).
 *  3. Overhead: the number of extra packets needed per successful decode is recorded.
 *  4. Determinism: same message -> same descriptor; encoder rebuilt from the
 *     profile attempt produces identical packets.
 *  5. Integrity: duplicate packets ignored; corrupted packet detected (decode error
 *     or recovery mismatch), never silent garbage.
 *  6. Descriptor rejection: bad magic, version, size, profile mismatch, reserved
 *     byte, out-of-range block counts.
 *
 * Usage: WirehairSelfTest [seed] [quick]   ("quick" = reduced shapes for iteration)
 * Exit code = failure count capped at 255, 0 = all green.
 */
public final class WirehairSelfTest {

    /**
     * checks grows on every expect call and failures on every false one; both feed the summary
     * line and the exit code.
     */
    private int checks, failures;
    /**
     * Shared by every test step; adding or moving a draw changes every later message, loss pattern
     * and corruption for the same seed.
     */
    private final Random rnd;
    /**
     * Overhead per trial is the number of repair packets used beyond the erased count (lossy runs)
     * or beyond k (repair-only runs).
     */
    private long overheadSum, overheadMax, overheadTrials;

    private WirehairSelfTest(long seed) { rnd = new Random(seed); }

    public static void main(String[] args) {
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 20260902L;
        boolean quick = args.length > 1 && args[1].equals("quick");
        WirehairSelfTest t = new WirehairSelfTest(seed);
        long t0 = System.nanoTime();
        t.run(quick);
        // The zero-trials guard avoids a 0/0 mean when no decode completed.
        System.out.printf("checks %d failures %d  overhead: trials %d mean %.4f max %d  (%.1f s)%n",
                t.checks, t.failures, t.overheadTrials, t.overheadTrials == 0 ? 0 : (double) t.overheadSum / t.overheadTrials,
                t.overheadMax, (System.nanoTime() - t0) / 1e9);
        // The cap keeps the count within exit-status range; for example, 300 failures exit with
        // 255.
        System.exit(t.failures == 0 ? 0 : Math.min(t.failures, 255));
    }

    private void expect(boolean ok, String what) {
        checks++;
        if (!ok) {
            failures++;
            // Only the first 50 failures are printed; later ones are still counted.
            if (failures <= 50) System.out.println("FAIL " + what);
        }
    }

    private void run(boolean quick) {
        // Shapes chosen to hit: 64/65 boundary, dense-count table edges
        // (64, 500, 1000, 2048), large regime (> 2048),
        // and a non-multiple message size (padding path).
        int[] ks = quick ? new int[] {2, 3, 5, 64, 65, 200, 1000, 4321}
                         : new int[] {2, 3, 4, 5, 7, 10, 63, 64, 65, 200, 255, 500, 1000,
                                      2048, 4321, 10000, 20000, 64000};
        int[] bbs = quick ? new int[] {1, 7, 16, 1000} : new int[] {1, 2, 7, 16, 1000, 4096, 65536};
        for (int k : ks) {
            for (int bb : bbs) {
                long full = (long) k * bb;
                // Skips shapes above 160 MiB; 64000 × 4096 = 262,144,000 is skipped, while 20000 ×
                // 4096 = 81,920,000 runs.
                if (full > 160L * 1024 * 1024) continue;
                for (int variant = 0; variant < 2; variant++) {
                    // Variant 1 trims 1 to bb-1 bytes so the last block is partial; for example, k
                    // = 5, bb = 7 gives 29 to 34 bytes instead of 35. With bb = 1 nothing can be
                    // trimmed, so both variants are full-size.
                    long msgBytes = variant == 0 ? full : full - (bb > 1 ? 1 + rnd.nextInt(bb - 1) : 0);
                    // Keeps only messages whose ceiling division still yields exactly k blocks.
                    if (msgBytes <= 0 || (msgBytes + bb - 1) / bb != k) continue;
                    roundTrip(k, bb, msgBytes, quick);
                }
            }
        }
        determinism();
        descriptorRejects();
    }

    private void roundTrip(int k, int bb, long msgBytes, boolean quick) {
        String tag = "K=" + k + " bb=" + bb + " msg=" + msgBytes;
        // The int cast holds because the 160 MiB cap bounds msgBytes.
        byte[] msg = new byte[(int) msgBytes];
        rnd.nextBytes(msg);

        V2Encoder enc;
        // A failed create counts as one failure and skips every other check for this shape.
        try { enc = V2Encoder.create(msg, 0, msgBytes, bb); }
        catch (RuntimeException e) { expect(false, tag + " encoder create threw " + e); return; }

        expect(enc.verifySystematic(), tag + " systematic equations reproduce the source");
        byte[] desc = enc.descriptor();
        // Expects a 32-byte descriptor whose first four bytes are ASCII W, H, V, 2.
        expect(desc.length == 32 && desc[0] == (byte) 'W' && desc[1] == (byte) 'H' && desc[2] == (byte) 'V' && desc[3] == (byte) '2',
                tag + " descriptor");

        // --- systematic-only decode ---
        {
            V2Decoder dec = new V2Decoder(desc);
            byte[] pkt = new byte[bb];
            boolean done = false;
            for (int id = 0; id < k; id++) {
                int n = enc.encode(id, pkt, 0);
                // Every systematic packet is bb bytes except the last, which holds the remainder;
                // for k = 5, bb = 7, msg = 31 that is 31 - 28 = 3 bytes.
                expect(n == ((id == k - 1) ? (int) (msgBytes - (long) (k - 1) * bb) : bb),
                        tag + " packet size " + id);
                // done keeps only the result of the final add, so the check is that decoding is
                // complete once all k source packets are in.
                done = dec.addPacket(id, pkt, 0, n);
            }
            expect(done, tag + " systematic-only decode completes");
            if (done) expect(Arrays.equals(recover(dec, msgBytes), msg), tag + " systematic-only recovery");
        }

        // --- lossy decodes: drop probability sweep ---
        double[] losses = quick ? new double[] {0.10, 0.50} : new double[] {0.02, 0.10, 0.30, 0.50, 0.90};
        for (double loss : losses) lossyDecode(enc, desc, msg, k, bb, loss, false, tag + " loss=" + loss);

        // --- loss burst (one contiguous run dropped) ---
        lossyDecode(enc, desc, msg, k, bb, 0.20, true, tag + " burst");

        // --- repair-only decode (ids >= K exclusively, plus a little slack) ---
        {
            V2Decoder dec = new V2Decoder(desc);
            byte[] pkt = new byte[bb];
            // Repair ids begin at a random offset of up to 2^20 past k, so large ids are exercised
            // too.
            long start = k + rnd.nextInt(1 << 20);
            // Offers k + 8 consecutive repair ids in shuffled order, leaving eight packets of
            // slack.
            int n = k + 8;
            long[] ids = new long[n];
            for (int i = 0; i < n; i++) ids[i] = start + i;
            shuffle(ids);
            boolean done = false;
            int used = 0;
            // Feeding stops at the first completion, so used - k is the overhead beyond the
            // minimum.
            for (int i = 0; i < n && !done; i++) {
                int len = enc.encode(ids[i], pkt, 0);
                done = dec.addPacket(ids[i], pkt, 0, len);
                used++;
            }
            expect(done, tag + " repair-only decode completes");
            if (done) {
                expect(Arrays.equals(recover(dec, msgBytes), msg), tag + " repair-only recovery");
                noteOverhead(used - k);
            }
        }

        // --- integrity probes (sampled: allocation-heavy on big shapes) ---
        if (!quick || k <= 1000) {
            V2Decoder dec = new V2Decoder(desc);
            byte[] pkt = new byte[bb];
            int n = enc.encode(0, pkt, 0);
            // A single packet can only finish decoding when k is 1.
            expect(!dec.addPacket(0, pkt, 0, n) || k == 1, tag + " first packet not decodable");
            int before = dec.receivedCount();
            dec.addPacket(0, pkt, 0, n);
            expect(dec.receivedCount() == before, tag + " duplicate ignored");
            boolean threw = false;
            // pkt still holds packet 0; a length of bb + 1 exceeds the block size and must raise
            // IllegalArgumentException.
            try { dec.addPacket(1, pkt, 0, bb + 1); } catch (IllegalArgumentException e) { threw = true; }
            expect(threw, tag + " wrong packet length rejected");

            // corrupted packet: feed one corrupted repair block plus plenty
            // of good repair packets; expect either a decode error or a mismatch
            boolean detected = false;
            try {
                int len = enc.encode(k + 5, pkt, 0);
                // The XOR mask lies in 1..255, so the chosen byte is always changed.
                pkt[rnd.nextInt(len)] ^= (byte) (1 + rnd.nextInt(255));
                boolean done = dec.addPacket(k + 5, pkt, 0, len);
                long id = k + 6;
                // Adds at most k + 3 good repair packets, ids k+6 through 2k+8, after the
                // corrupted one.
                while (!done && id < k + 6 + k + 3) {
                    len = enc.encode(id, pkt, 0);
                    done = dec.addPacket(id, pkt, 0, len);
                    id++;
                }
                if (done) detected = !Arrays.equals(recover(dec, msgBytes), msg);
                // If nothing was detected yet, four more packets are fed; only an
                // IllegalStateException raised here can still count as detection.
                for (long idx = k + 6 + k + 3; !detected && idx < k + 6 + k + 3 + 4; idx++) {
                    len = enc.encode(idx, pkt, 0);
                    dec.addPacket(idx, pkt, 0, len);
                }
            } catch (IllegalStateException e) {
                detected = true; // decode error caught by the core
            }
            // Shapes with k up to 3 are exempt from this expectation.
            expect(detected || k <= 3, tag + " corrupt packet detected");
        }
    }

    /** Encode-side erasures: send everything, drop `loss` fraction (iid or burst), then repair. */
    private void lossyDecode(V2Encoder enc, byte[] desc, byte[] msg, int k, int bb,
                             double loss, boolean burst, String tag) {
        V2Decoder dec = new V2Decoder(desc);
        byte[] pkt = new byte[bb];
        int erased = 0;
        boolean done = false;
        // The burst starts in [0, k - floor(k·loss)) and covers ceil(k·loss) ids; for k = 200 at
        // 0.20, the start lies in [0, 160) and the length is 40. Math.max keeps the nextInt bound
        // positive when k is small.
        int burstStart = burst ? rnd.nextInt(Math.max(1, k - (int) (k * loss))) : -1;
        int burstEnd = burst ? burstStart + (int) Math.ceil(k * loss) : -1;
        for (int id = 0; id < k && !done; id++) {
            boolean drop = burst ? (id >= burstStart && id < burstEnd) : rnd.nextDouble() < loss;
            if (drop) { erased++; continue; }
            int n = enc.encode(id, pkt, 0);
            done = dec.addPacket(id, pkt, 0, n);
        }
        int used = 0;
        // Repair ids run from k, allowing at most erased + 64 packets before giving up.
        for (long id = k; !done && id < (long) k + erased + 64; id++) {
            int n = enc.encode(id, pkt, 0);
            done = dec.addPacket(id, pkt, 0, n);
            used++;
        }
        expect(done, tag + " decode completes (erased " + erased + ", used " + used + ")");
        if (done) {
            expect(Arrays.equals(recover(dec, msg.length), msg), tag + " recovery");
            noteOverhead(used - erased);
        }
    }

    private void noteOverhead(long overhead) {
        overheadSum += overhead;
        overheadMax = Math.max(overheadMax, overhead);
        overheadTrials++;
    }

    private static byte[] recover(V2Decoder dec, long msgBytes) {
        byte[] out = new byte[(int) msgBytes];
        dec.recover(out, 0);
        return out;
    }

    private void shuffle(long[] a) {
        // Fisher-Yates from the end; each slot swaps with a uniform index in [0, i].
        for (int i = a.length - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            long t = a[i]; a[i] = a[j]; a[j] = t;
        }
    }

    private void determinism() {
        byte[] msg = new byte[100_000];
        rnd.nextBytes(msg);
        V2Encoder a = V2Encoder.create(msg, 0, msg.length, 1000);
        // A cloned message ensures equal output is not explained by both encoders reading the same
        // array.
        V2Encoder b = V2Encoder.create(msg.clone(), 0, msg.length, 1000);
        expect(Arrays.equals(a.descriptor(), b.descriptor()), "determinism: descriptors equal");
        byte[] pa = new byte[1000], pb = new byte[1000];
        boolean same = true;
        // 400 ids cover all 100 source blocks (100,000 / 1000) plus 300 repair ids.
        for (long id = 0; id < 400; id++) {
            a.encode(id, pa, 0);
            b.encode(id, pb, 0);
            same &= Arrays.equals(pa, pb);
        }
        expect(same, "determinism: packets equal");
        // An encoder rebuilt from a's profile attempt must give the same packet for a far-off id.
        V2Encoder c = V2Encoder.create(msg, 0, msg.length, 1000, a.profile().attempt);
        c.encode(12345, pb, 0);
        a.encode(12345, pa, 0);
        expect(Arrays.equals(pa, pb), "determinism: encoder from descriptor attempt");
    }

    private void descriptorRejects() {
        byte[] msg = new byte[5000];
        V2Encoder enc = V2Encoder.create(msg, 0, msg.length, 100);
        byte[] d = enc.descriptor();
        // Each name marks one single mutation of a valid descriptor, and each mutation must make
        // the V2Decoder constructor throw IllegalArgumentException.
        String[] names = {"magic", "version", "size", "profile", "reserved", "block count 1", "block count 64001"};
        for (int i = 0; i < names.length; i++) {
            byte[] x = d.clone();
            switch (i) {
                case 0: x[0] = 'X'; break;
                case 1: x[4] = 2; break;
                case 2: x[6] = 31; break;                 // unknown size id (31)
                case 3: x[8] ^= 1; break;                 // profile mismatch
                case 4: x[31] = 1; break;
                // Writes little-endian 5000, the message length, into bytes 24..27; the name gives
                // the result as a block count of 1, below MIN_N of 2.
                case 5: x[24] = (byte) 0x88; x[25] = 0x13; x[26] = 0; x[27] = 0; break;
                // Bytes 16..18 read little-endian as 64001, one above MAX_N, with 1 in bytes
                // 24..27.
                case 6: x[24] = 1; x[25] = 0; x[26] = 0; x[27] = 0; x[16] = 1; x[17] = (byte) 0xFA; x[18] = 0; break; // N=64001
            }
            boolean threw = false;
            try { new V2Decoder(x); } catch (IllegalArgumentException e) { threw = true; }
            expect(threw, "descriptor rejected: " + names[i]);
        }
        boolean ok = true;
        // The unmodified descriptor must be accepted, which shows that each rejection above comes
        // from its mutation.
        try { new V2Decoder(d); } catch (RuntimeException e) { ok = false; }
        expect(ok, "descriptor accepted unchanged");
    }
}
