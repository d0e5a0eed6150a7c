/*
 * Exercises the Wirehair erasure code in four ways. It runs a quick WirehairSelfTest in a child
 * JVM and checks its output. It round-trips a message through the encoder and decoder the Wirehair
 * factory picks, with six source blocks lost. It also compares PcgRandom against reference outputs
 * and checks that the decoder refuses an altered descriptor.
 */
package com.bralelix.sse.recovery.wirehair;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WirehairTest {

    @Test
    void selfTestQuickRunHasNoFailures() throws Exception {
        // The child uses this run's java launcher and class path, so it loads the same classes;
        // only its exit code and printed summary are judged.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                WirehairSelfTest.class.getName(), "20260902", "quick")
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(5, TimeUnit.MINUTES), "self-test timed out");
        assertEquals(0, p.exitValue(), out);
        // The spaces around 0 stop counts such as 10 or 05 from matching.
        assertTrue(out.contains(" failures 0 "), out);
    }

    @Test
    void lostSourcePacketsAreRecoveredThroughTheFactory() {
        // 50 blocks, the last one short, so padding and the short block are both exercised.
        int bb = 100;
        // 49 * 100 + 37 = 4937 bytes: 49 full blocks of 100 bytes and a last block of 37.
        byte[] msg = new byte[49 * bb + 37];
        new Random(7).nextBytes(msg);
        WirehairEncoder enc = Wirehair.createEncoder(msg, 0, msg.length, bb);
        // The factory may hand back either implementation, but without native code it must give a
        // reason.
        if (!Wirehair.isNativeAvailable()) {
            assertFalse(Wirehair.unavailableReason().isEmpty());
        }
        WirehairDecoder dec = Wirehair.createDecoder(enc.descriptor());
        int k = enc.blockCount();
        assertEquals(50, k);
        // The array must stay sorted for binarySearch; losing six leaves 44 source packets.
        int[] lost = {0, 3, 17, 18, 19, 49};
        byte[] pkt = new byte[bb];
        boolean done = false;
        for (int id = 0; id < k; id++) {
            if (Arrays.binarySearch(lost, id) >= 0) continue;
            done = dec.addPacket(id, pkt, 0, enc.encode(id, pkt, 0));
        }
        assertFalse(done, "44 of 50 blocks cannot decode");
        // Repair packets take ids from k = 50 upward, past the source ids. At most 22 are sent,
        // and the loop stops as soon as addPacket reports done.
        for (long id = k; !done && id < k + lost.length + 16; id++) {
            done = dec.addPacket(id, pkt, 0, enc.encode(id, pkt, 0));
        }
        assertTrue(done);
        byte[] out = new byte[msg.length];
        dec.recover(out, 0);
        assertArrayEquals(msg, out);
        byte[] last = new byte[bb];
        // The short last block yields its real length, 37, not the block size.
        assertEquals(37, dec.recoverBlock(49, last, 0));
        assertArrayEquals(Arrays.copyOfRange(msg, 49 * bb, msg.length), Arrays.copyOf(last, 37));
        enc.close();
        dec.close();
    }

    @Test
    void pcgMatchesReferenceOutput() {
        // pcg32-demo: initstate 42, initseq 54.
        PcgRandom p = new PcgRandom(42, 54);
        int[] want = {0xa15c02b7, 0x7b47f409, 0xba1d3330, 0x83d2f293, 0xbfa4784b, 0xcbed606e};
        for (int w : want) assertEquals(w, p.next());
        // The unsigned view of the same stream: the first output has its top bit set.
        assertEquals(0xa15c02b7L, new PcgRandom(42, 54).nextUnsigned());
    }

    @Test
    void decoderRefusesDescriptorOfForeignProfile() {
        byte[] msg = new byte[1000];
        byte[] d = Wirehair.createEncoder(msg, 0, msg.length, 100).descriptor();
        // Flipping one bit of byte 8 must make createDecoder throw instead of building a decoder.
        d[8] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> Wirehair.createDecoder(d));
    }
}
