/*
 * Checks that RecoveryFiles.verify finds the damage in a 200000-byte random file and that repair
 * rebuilds the exact bytes from the recovery file. Before every test, createPair writes data.bin
 * from seed 7 and builds a fresh recovery file for it. damaged then makes a copy with one byte
 * changed in each named 4096-byte block, so every test knows which blocks are bad. The repair
 * calls take the same Report that verify returned.
 */
package com.bralelix.sse.recovery;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecoveryVerifierTest {

    // 49 blocks of 4096 bytes; level 10 gives 7 recovery blocks, so up to 5 bad blocks repair
    private static final int SIZE = 200_000;

    @TempDir
    File dir;
    private File orig;
    private File rec;
    private byte[] original;

    @BeforeEach
    void createPair() throws IOException {
        original = new byte[SIZE];
        new Random(7).nextBytes(original);
        orig = new File(dir, "data.bin");
        Files.write(orig.toPath(), original);
        rec = RecoveryFiles.recoveryFileFor(orig);
        // The 4 << 20 argument is 4194304, more than the whole file, while the multi-segment test
        // passes 64 * 1024. So here the file forms one segment, which is why the tests read
        // segments[0].
        RecoveryFiles.create(orig, rec, 10, 4 << 20, null);
    }

    /**
     * Every call rewrites damaged.bin from the original, so earlier damage never carries over.
     * Block numbers must stay below 49, or the index into original runs past its end.
     */
    private File damaged(int... blocks) throws IOException {
        File dmg = new File(dir, "damaged.bin");
        Files.write(dmg.toPath(), original);
        try (RandomAccessFile w = new RandomAccessFile(dmg, "rw")) {
            for (int b : blocks) {
                w.seek(b * 4096L + 17);
                // XOR with the nonzero 0x5A always changes the byte, and write keeps only its low
                // 8 bits; for block 20 the changed byte is at 20 * 4096 + 17 = 81937.
                w.write(original[b * 4096 + 17] ^ 0x5A);
            }
        }
        return dmg;
    }

    @Test
    void damageIsFoundAndRepairedWithTheRecoveryFileHealed() throws IOException {
        File dmg = damaged(0, 20, 48);
        RecoveryContainer c = RecoveryFiles.read(rec);
        RecoveryContainer.Segment s = c.segments[0];
        // One byte of segment 0's first recovery block is also spoiled. That makes three bad data
        // blocks and one bad recovery block, four in all, still within what repairs.
        try (RandomAccessFile w = new RandomAccessFile(rec, "rw")) {
            w.seek(s.recoveryOffset + 3);
            w.write(0x55);
        }

        RecoveryVerifier.Report r = RecoveryFiles.verify(dmg, rec, null);
        assertFalse(r.isIntact());
        assertTrue(r.repairable);
        assertEquals(3, r.damagedBlocks);
        assertEquals(0, r.missingBlocks);
        assertEquals(1, r.damagedRecoveryBlocks);
        assertArrayEquals(new int[]{0, 20, 48}, r.segments[0].damagedBlocks);
        assertFalse(r.segments[0].recoveryOk[0]);

        File fixed = new File(dir, "fixed.bin");
        // The count of 3 covers only the data blocks rebuilt, not the recovery block that is
        // healed alongside them.
        assertEquals(3, RecoveryFiles.repair(dmg, rec, fixed, r, null));
        assertArrayEquals(original, Files.readAllBytes(fixed.toPath()));
        // the damaged recovery block was rewritten in place
        assertTrue(RecoveryFiles.verify(fixed, rec, null).isIntact());
    }

    @Test
    void severalThreadsGiveTheSameReportAndRepair() throws IOException {
        // several segments, so the workers really share the work
        RecoveryFiles.create(orig, rec, 10, 64 * 1024, null);
        // At 16 blocks of 4096 bytes per 64 KiB, blocks 1, 17 and 33 fall one into each of the
        // first three segments.
        File dmg = damaged(1, 17, 33);
        // The last argument is the thread count. The per-segment arrays must match exactly, so the
        // report may not depend on how the work is split.
        RecoveryVerifier.Report one = RecoveryFiles.verify(dmg, rec, null, 1);
        RecoveryVerifier.Report four = RecoveryFiles.verify(dmg, rec, null, 4);
        assertEquals(one.segments.length, four.segments.length);
        for (int i = 0; i < one.segments.length; i++) {
            assertArrayEquals(one.segments[i].damagedBlocks, four.segments[i].damagedBlocks);
            assertArrayEquals(one.segments[i].recoveryOk, four.segments[i].recoveryOk);
        }
        assertEquals(3, four.damagedBlocks);

        File fixed = new File(dir, "fixed.bin");
        assertEquals(3, RecoveryFiles.repair(dmg, rec, fixed, four, null, 4));
        assertArrayEquals(original, Files.readAllBytes(fixed.toPath()));
    }

    @Test
    void damageBeyondTheParityIsNotRepairable() throws IOException {
        // Six bad blocks are one more than the recovery data can rebuild, so repair must throw
        // rather than write output.
        File dmg = damaged(0, 1, 2, 3, 4, 5);
        RecoveryVerifier.Report r = RecoveryFiles.verify(dmg, rec, null);
        assertEquals(6, r.damagedBlocks);
        assertFalse(r.repairable);
        File fixed = new File(dir, "fixed.bin");
        assertThrows(IOException.class, () -> RecoveryFiles.repair(dmg, rec, fixed, r, null));
    }

    @Test
    void truncatedFileHasMissingBlocks() throws IOException {
        File tr = new File(dir, "short.bin");
        Files.write(tr.toPath(), java.util.Arrays.copyOf(original, SIZE - 5000));
        RecoveryVerifier.Report r = RecoveryFiles.verify(tr, rec, null);
        assertTrue(r.regionLengthMismatch);
        // bytes 195000..199999 lie in blocks 47 and 48
        assertEquals(2, r.missingBlocks);
        // The two missing blocks also count as damaged, and two stay inside the repair limit.
        assertEquals(2, r.damagedBlocks);
        assertTrue(r.repairable);

        File fixed = new File(dir, "fixed.bin");
        // The output must come back at the full 200000 bytes, so repair also writes the absent
        // tail.
        RecoveryFiles.repair(tr, rec, fixed, r, null);
        assertArrayEquals(original, Files.readAllBytes(fixed.toPath()));
    }

    @Test
    void progressReturningFalseCancelsTheVerification() {
        // The callback refuses from its first call, so verify must end with an IOException instead
        // of a Report.
        IOException e = assertThrows(IOException.class, () -> RecoveryFiles.verify(
                damaged(3), rec, RecoveryAlignment.exact(SIZE), (done, total) -> false, 1));
        assertEquals("canceled", e.getMessage());
    }
}
