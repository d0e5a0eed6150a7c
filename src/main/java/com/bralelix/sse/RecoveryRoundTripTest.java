package com.bralelix.sse;

import com.bralelix.sse.recovery.RecoveryContainer;
import com.bralelix.sse.recovery.RecoveryEmbedded;
import com.bralelix.sse.recovery.wirehair.Wirehair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Integration test for embedded recovery: encrypt real files with the embedded overlay enabled, then
 * check end to end through {@link Encryptor} itself that
 * <ul>
 *   <li>a file and a folder each produce an .enc with the embedded overlay;</li>
 *   <li>both the recovery-aware and the old reader decrypt the intact file to identical bytes;</li>
 *   <li>with payload bytes damaged, the old reader rejects and the recovery-aware reader repairs and
 *       decrypts — the damaged original is kept as {@code .damaged} and the repaired one is
 *       byte-identical to the original .enc;</li>
 *   <li>damage beyond the parity is refused without replacing files or leaving output;</li>
 *   <li>a file encrypted without the overlay still decrypts.</li>
 * </ul>
 */
public final class RecoveryRoundTripTest {

    /**
     * Any failure turns into exit status 1 at the end of main.
     */
    private static int checks, failures;

    private static void expect(boolean cond, String what) {
        checks++;
        if (!cond) { failures++; System.out.println("FAIL " + what); }
        else System.out.println("ok   " + what);
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir"),
                "pfte-recovery-roundtrip");
        // Start from an empty tree so leftover .damaged files or outputs from a previous run
        // cannot satisfy or break the existence checks in step 6.
        if (dir.exists()) deleteTree(dir);
        dir.mkdirs();
        // English messages are required: step 6 matches the text "NOT repairable".
        Encryptor.setLocale(Locale.ENGLISH);
        System.out.println("Wirehair codec: " + Wirehair.implementationName());

        char[] pw = "correct horse".toCharArray();
        final int COMPRESSION = 3;

        // The source entries: a single file ("data.bin") and a folder ("docs").
        File file = new File(dir, "data.bin");
        // 3 MiB + 59 bytes is deliberately not a multiple of 1 MiB. Fixed Random seeds make every
        // run damage the same bytes.
        byte[] content = new byte[3 * 1024 * 1024 + 59];
        new Random(7).nextBytes(content);
        Files.write(file.toPath(), content);
        File folder = new File(dir, "docs");
        folder.mkdirs();
        for (int i = 0; i < 3; i++) {
            byte[] d = new byte[200000 + i * 777];
            new Random(i).nextBytes(d);
            Files.write(new File(folder, "f" + i + ".dat").toPath(), d);
        }

        for (File input : new File[]{ file, folder }) {
            String tag = input.getName() + ": ";
            File outDir = new File(dir, "out-" + input.getName());
            outDir.mkdirs();
            final MessageHandler mh = new MessageHandler();

            // 1) Encrypt with the embedded overlay at level 5.
            Encryptor enc = new Encryptor(pw.clone(), 0, COMPRESSION, true);
            enc.setEmbeddedRecovery(5, 1_048_576);
            List<Object> logs = new ArrayList<Object>();
            enc.zipAndEncryptFile(input, null, mh, outDir, logs);
            enc.wipeMasterKeys();
            // The first log entry is taken as the path of the written .enc.
            File encFile = new File(logs.get(0).toString());
            expect(encFile.isFile(), tag + "encrypted file written: " + encFile.getName());

            // The overlay is read standalone (no Encryptor) to inspect geometry.
            RecoveryContainer c = RecoveryEmbedded.read(encFile, Encryptor.MAC_BYTES);
            expect(c != null && c.isEmbedded(), tag + "embedded container present");
            // Checks that the file is laid out as protected bytes, then the container, then 32
            // trailing bytes.
            expect(c != null && c.protectedLength == encFile.length() - Encryptor.MAC_BYTES - c.containerLength,
                    tag + "container covers everything before itself");
            System.out.println("     segments " + c.segments.length + ", level " + c.levelPercent
                    + "%, blocks " + c.nominalBlockBytes + ", overlay " + c.containerLength
                    + " B of " + encFile.length());

            // 2) Both readers decrypt the intact file to identical bytes.
            File dec1 = new File(dir, "dec1-" + input.getName());
            dec1.mkdirs();
            decrypt(encFile, dec1, pw, true);     // recovery-aware
            expect(sameContent(input, new File(dec1, input.getName())),
                    tag + "intact decrypt (recovery-aware) matches");
            File dec2 = new File(dir, "dec2-" + input.getName());
            dec2.mkdirs();
            decrypt(encFile, dec2, pw, false);    // old reader
            expect(sameContent(input, new File(dec2, input.getName())),
                    tag + "intact decrypt (old reader) matches");

            // 3) Damage the .enc: recoverable hits across the payload segments, plus one byte
            //    near the start of the file.
            byte[] damaged = Files.readAllBytes(encFile.toPath());
            Random r = new Random(99);
            int hits = 0;
            for (RecoveryContainer.Segment sg : c.segments) {
                // Stays 4 blocks below the segment's parity so the damage must be repairable.
                // Example: recoveryBlocks 10, blockCount 50 gives 6 blocks hit. A segment with 4
                // or fewer recovery blocks gets no hits.
                int burst = Math.min(sg.recoveryBlocks - 4, sg.blockCount);
                HashSet<Integer> picked = new HashSet<Integer>();
                // A set makes every hit land in a distinct block. The loop ends because burst
                // never exceeds blockCount.
                while (picked.size() < burst)
                    picked.add(r.nextInt(sg.blockCount));
                for (int b : picked) {
                    // The offset stays inside the source bytes of block b; the int cast assumes
                    // the test file is below 2 GiB.
                    int pos = (int) (sg.regionOffset + (long) b * sg.blockBytes)
                            + r.nextInt(sg.sourceBlockBytes(b));
                    // XOR with 1..255 always changes the byte, never leaves it intact.
                    damaged[pos] ^= (byte) (1 + r.nextInt(255));
                    hits++;
                }
            }
            // An extra hit near the start of the file, on top of the per-segment hits.
            damaged[3] ^= 0x5A;
            hits++;
            System.out.println("     damaged " + hits + " bytes in " + c.segments.length + " segment(s)");
            File dmg = new File(dir, "dmg-" + encFile.getName());
            Files.write(dmg.toPath(), damaged);

            // 4) Old reader rejects the damaged file (MAC over the damaged bytes).
            File dec3 = new File(dir, "dec3-" + input.getName());
            dec3.mkdirs();
            boolean oldRejected = false;
            try {
                decrypt(dmg, dec3, pw, false);
            } catch (Exception e) {
                oldRejected = true;
                System.out.println("     old reader: " + (e.getMessage() == null ? e.toString()
                        : e.getMessage().trim().split("\n")[0]));
            }
            expect(oldRejected, tag + "old reader rejects the damaged file (MAC)");

            // 5) Recovery-aware decrypt auto-repairs, writes the output, and swaps the .enc.
            File dec4 = new File(dir, "dec4-" + input.getName());
            dec4.mkdirs();
            decrypt(dmg, dec4, pw, true);
            expect(sameContent(input, new File(dec4, input.getName())),
                    tag + "damaged decrypt auto-repaired, output matches");
            File kept = new File(dmg.getAbsolutePath() + ".damaged");
            expect(kept.isFile() && Arrays.equals(Files.readAllBytes(kept.toPath()), damaged),
                    tag + "damaged original kept as .damaged");
            // Repair rewrites the damaged file in place, so after the swap dmg must equal the
            // pristine .enc byte for byte.
            expect(Arrays.equals(Files.readAllBytes(dmg.toPath()),
                    Files.readAllBytes(encFile.toPath())), tag + "repaired .enc is byte-identical to the original .enc");

            // 6) Over-damaged (more than parity allows): abort, keep everything in place.
            byte[] over = Files.readAllBytes(encFile.toPath());
            RecoveryContainer.Segment s0 = c.segments[0];
            // Flips a bit in blocks 2 through recoveryBlocks+4 of segment 0, i.e. recoveryBlocks+3
            // blocks, more than parity covers. Example: recoveryBlocks 10 hits blocks 2..14, 13
            // blocks.
            for (int b = 2; b < s0.recoveryBlocks + 5 && b < s0.blockCount; b++)
                over[(int) (s0.regionOffset + (long) b * s0.blockBytes) + 1] ^= 0x01;
            File ov = new File(dir, "over-" + encFile.getName());
            Files.write(ov.toPath(), over);
            File dec5 = new File(dir, "dec5-" + input.getName());
            dec5.mkdirs();
            String msg = null;
            try {
                decrypt(ov, dec5, pw, true);
            } catch (Exception e) {
                msg = e.getMessage();
            }
            expect(msg != null && msg.contains("NOT repairable"), tag + "over-damaged file refused: "
                    + (msg == null ? "no error" : msg.trim()));
            // A refused repair must neither move the input aside nor leave decrypted output.
            expect(!new File(ov.getAbsolutePath() + ".damaged").exists(),
                    tag + "over-damaged file not replaced");
            expect(!new File(dec5, input.getName()).exists(),
                    tag + "no partial output left after the refused repair");

            // 7) Without embedded recovery, same input: no overlay, and the file decrypts.
            Encryptor plainEnc = new Encryptor(pw.clone(), 0, COMPRESSION, true);
            List<Object> logs2 = new ArrayList<Object>();
            File outDir2 = new File(dir, "out2-" + input.getName());
            outDir2.mkdirs();
            plainEnc.zipAndEncryptFile(input, null, mh, outDir2, logs2);
            plainEnc.wipeMasterKeys();
            File encPlain = new File(logs2.get(0).toString());
            // No setEmbeddedRecovery call here, so no overlay is expected.
            expect(RecoveryEmbedded.read(encPlain, Encryptor.MAC_BYTES) == null,
                    tag + "no overlay when the level is 0");
            File dec6 = new File(dir, "dec6-" + input.getName());
            dec6.mkdirs();
            decrypt(encPlain, dec6, pw, true);
            expect(sameContent(input, new File(dec6, input.getName())),
                    tag + "plain .enc decrypts");
        }

        System.out.println("checks " + checks + " failures " + failures);
        System.exit(failures == 0 ? 0 : 1);
    }

    private static void decrypt(File enc, File outDir, char[] pw, boolean recoveryAware) throws Exception {
        // Each Encryptor gets its own copy of the password; keys are wiped even when decryption
        // throws.
        Encryptor dec = new Encryptor(pw.clone(), 0, 3, true);
        dec.setRecoveryDetection(recoveryAware);
        try {
            dec.unzipAndDecryptFile(new CryptFile(enc.getAbsolutePath()), new MessageHandler(), outDir,
                    new ArrayList<Object>());
        } finally {
            dec.wipeMasterKeys();
        }
    }

    private static boolean sameContent(File a, File b) throws IOException {
        // Walks only the entries of a, so extra files present only in b are not detected.
        if (a.isDirectory()) {
            if (!b.isDirectory()) return false;
            File[] ka = a.listFiles();
            if (ka == null) return false;
            for (File f : ka)
                if (!sameContent(f, new File(b, f.getName()))) return false;
            return true;
        }
        return b.isFile() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
    }

    private static void deleteTree(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) {
            if (k.isDirectory()) deleteTree(k); else k.delete();
        }
        dir.delete();
    }
}
