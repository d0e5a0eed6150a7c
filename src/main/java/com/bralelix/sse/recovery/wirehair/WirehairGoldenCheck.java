/*
 * Reads golden vectors from eight text files in one directory and compares each value with this
 * Java code: GF(256) tables, the PCG generator, next-prime lookup, peel row weights, seeds, peel
 * row parameters with their column lists, derived profiles, and the precode structure with its
 * packet rows. Comparisons go through expect, which counts each one and sends mismatches to fail;
 * both counters live on the one instance shared by every check method. Each file is read whole as
 * non-empty lines, and each line is split on single spaces, with '|' separating sections where
 * several lists share a line. The process exit status reports the failure count.
 */
package com.bralelix.sse.recovery.wirehair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Differential test against golden vectors read from text files. Any mismatch
 * here means the Java port has diverged from the reference values.
 *
 * <p>Usage: {@code WirehairGoldenCheck [goldendir]}
 */
public final class WirehairGoldenCheck {

    /**
     * failures also counts profiles whose construction threw, and those are not counted in checks.
     */
    private int failures;
    private int checks;

    /**
     * The optional first argument names the golden directory, defaulting to whgold relative to the
     * working directory; the checks run in a fixed order, and a missing file ends the run with an
     * IOException before the summary is printed.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "whgold");
        WirehairGoldenCheck c = new WirehairGoldenCheck();
        c.checkGf256(new File(dir, "gf256.txt"));
        c.checkPcg(new File(dir, "pcg.txt"));
        c.checkPrimes(new File(dir, "primes.txt"));
        c.checkPeelWeight(new File(dir, "peelweight.txt"));
        c.checkSeeds(new File(dir, "seeds.txt"));
        c.checkRowParams(new File(dir, "rowparams.txt"));
        c.checkProfiles(new File(dir, "profiles.txt"));
        c.checkStructure(new File(dir, "structure.txt"));
        System.out.println("checks: " + c.checks + "  failures: " + c.failures);
        // Exit status is 0 when everything matched, otherwise the failure count capped at 255
        // because process exit codes carry only one byte on common platforms; for example 7
        // failures exit with 7, and 300 failures exit with 255.
        System.exit(c.failures == 0 ? 0 : Math.min(c.failures, 255));
    }

    /**
     * Every failure is counted, but only the first 40 are printed, so one wrong table that
     * produces hundreds of mismatches does not flood the output.
     */
    private void fail(String what) {
        failures++;
        if (failures <= 40) {
            System.out.println("FAIL " + what);
        }
    }

    private void expect(boolean ok, String what) {
        checks++;
        if (!ok) {
            fail(what);
        }
    }

    /**
     * Reads with the platform default charset and drops empty lines, so blank separators in golden
     * files are ignored; lines holding only spaces are kept and reach the parsers.
     */
    private static List<String> lines(File f) throws IOException {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String l;
            while ((l = r.readLine()) != null) {
                if (!l.isEmpty()) {
                    out.add(l);
                }
            }
        }
        return out;
    }

    /** 64-bit FNV-1a offset basis. */
    static final long FNV_INIT = 0xcbf29ce484222325L;

    /**
     * Folds len bytes starting at d[off] into the running hash h, so calls can be chained by
     * passing the previous result; each byte is masked to 0..255 so negative Java bytes do not
     * sign-extend, and the multiply by the 64-bit FNV prime wraps modulo 2^64.
     */
    private static long fnv1a(byte[] d, int off, int len, long h) {
        for (int i = 0; i < len; i++) {
            h ^= (d[off + i] & 0xff);
            h *= 1099511628211L;
        }
        return h;
    }

    /** FNV-1a over the little-endian bytes of the first n ints of the row. */
    private static long fnvRow(int[] row, int n) {
        long h = FNV_INIT;
        byte[] b = new byte[4];
        for (int i = 0; i < n; i++) {
            int c = row[i];
            // Example: c = 0x01020304 gives the bytes 04 03 02 01, so the hash equals one taken
            // over the row stored as little-endian 32-bit ints.
            b[0] = (byte) c;
            b[1] = (byte) (c >>> 8);
            b[2] = (byte) (c >>> 16);
            b[3] = (byte) (c >>> 24);
            h = fnv1a(b, 0, 4, h);
        }
        return h;
    }

    // ---- GF(256) ----

    private void checkGf256(File f) throws IOException {
        // Each line starts with a keyword; unknown keywords fall through the switch and are
        // ignored, while a line with too few values throws ArrayIndexOutOfBoundsException instead
        // of counting as a failure.
        for (String l : lines(f)) {
            String[] t = l.split(" ");
            switch (t[0]) {
                case "poly":
                    expect(Integer.parseInt(t[1]) == Gf256.POLYNOMIAL, "gf256 poly");
                    break;
                case "exp":
                    // The exp line must carry 512 values, compared with expTable indices 0 through
                    // 511.
                    for (int i = 0; i < 512; i++) {
                        expect(Integer.parseInt(t[1 + i]) == Gf256.expTable(i), "exp[" + i + "]");
                    }
                    break;
                case "log":
                    for (int i = 0; i < 256; i++) {
                        expect(Integer.parseInt(t[1 + i]) == Gf256.logTable(i), "log[" + i + "]");
                    }
                    break;
                case "inv":
                    for (int i = 0; i < 256; i++) {
                        expect(Integer.parseInt(t[1 + i]) == Gf256.inv(i), "inv[" + i + "]");
                    }
                    break;
                case "mulfnv": {
                    // Builds the full 256 x 256 product table with row y and column x at index
                    // y*256 + x, so the golden hash depends on this exact layout; for example
                    // mul(3, 2) lands at 2*256 + 3 = 515.
                    byte[] tab = new byte[65536];
                    for (int y = 0; y < 256; y++) {
                        for (int x = 0; x < 256; x++) {
                            tab[(y << 8) + x] = (byte) Gf256.mul(x, y);
                        }
                    }
                    // The expected hash is written as hex and parsed as unsigned, so values above
                    // Long.MAX_VALUE still compare correctly.
                    expect(Long.parseUnsignedLong(t[1], 16) == fnv1a(tab, 0, 65536, FNV_INIT), "mul table fnv");
                    break;
                }
                case "divfnv": {
                    // Same layout as the product table, with dividend x as the column and divisor
                    // y as the row; the loop covers y = 0 too, so the golden hash also fixes what
                    // div returns for a zero divisor.
                    byte[] tab = new byte[65536];
                    for (int y = 0; y < 256; y++) {
                        for (int x = 0; x < 256; x++) {
                            tab[(y << 8) + x] = (byte) Gf256.div(x, y);
                        }
                    }
                    expect(Long.parseUnsignedLong(t[1], 16) == fnv1a(tab, 0, 65536, FNV_INIT), "div table fnv");
                    break;
                }
                // A mulrow line checks one whole row: t[1] is the fixed second operand y, and t[2]
                // onward are the 256 products mul(x, y) for x = 0..255.
                case "mulrow": {
                    int y = Integer.parseInt(t[1]);
                    for (int x = 0; x < 256; x++) {
                        expect(Integer.parseInt(t[2 + x]) == Gf256.mul(x, y), "mul(" + x + "," + y + ")");
                    }
                    break;
                }
            }
        }
    }

    // ---- PCG ----

    private void checkPcg(File f) throws IOException {
        for (String l : lines(f)) {
            String[] t = l.split(" ");
            // Each line holds two unsigned 64-bit seeds followed by the first 16 outputs of the
            // generator they build; the outputs are compared in order because each nextUnsigned
            // call advances the state.
            PcgRandom p = new PcgRandom(Long.parseUnsignedLong(t[0]), Long.parseUnsignedLong(t[1]));
            for (int i = 0; i < 16; i++) {
                long want = Long.parseUnsignedLong(t[2 + i]);
                expect(p.nextUnsigned() == want,
                        "pcg " + t[0] + "," + t[1] + " out " + i);
            }
        }
    }

    // ---- Primes ----

    private void checkPrimes(File f) throws IOException {
        for (String l : lines(f)) {
            String[] t = l.split(" ");
            int n = Integer.parseInt(t[0]);
            expect(WirehairTools.nextPrime16(n) == Integer.parseInt(t[1]), "nextPrime16(" + n + ")");
        }
    }

    // ---- peel row weight ----

    private void checkPeelWeight(File f) throws IOException {
        for (String l : lines(f)) {
            String[] t = l.split(" ");
            // Line layout is block count, unsigned 64-bit random value, expected weight; the file
            // puts the count first, unlike the argument order of generatePeelRowWeight.
            int bc = Integer.parseInt(t[0]);
            long rv = Long.parseUnsignedLong(t[1]);
            expect(WirehairTools.generatePeelRowWeight(rv, bc) == Integer.parseInt(t[2]),
                    "peelWeight(" + rv + "," + bc + ")");
        }
    }

    // ---- Seeds ----

    private void checkSeeds(File f) throws IOException {
        for (String l : lines(f)) {
            String[] t = l.split(" ");
            int n = Integer.parseInt(t[0]);
            // The dense count is computed once and fed into getDenseSeed, so a wrong dense count
            // also shows up as a wrong dense seed.
            int dc = WirehairTools.getDenseCount(n);
            expect(dc == Integer.parseInt(t[1]), "denseCount(" + n + ")");
            expect(WirehairTools.getPeelSeed(n) == Integer.parseInt(t[2]), "peelSeed(" + n + ")");
            expect(WirehairTools.getDenseSeed(n, dc) == Integer.parseInt(t[3]), "denseSeed(" + n + ")");
        }
    }

    // ---- Row parameters + column lists ----

    private void checkRowParams(File f) throws IOException {
        // One scratch array serves both column lists on every line; only the first n entries
        // returned by each call are compared, so stale values beyond n never matter.
        int[] cols = new int[V2PacketRows.MAX_ROW_COLUMNS];
        for (String l : lines(f)) {
            // Line layout is "rowSeed pSeed k p peelCount peelFirst peelAdd mixFirst mixAdd |
            // source columns | mix columns"; each part is trimmed before splitting, so spaces
            // around the bars are tolerated.
            String[] parts = l.split("\\|");
            String[] t = parts[0].trim().split(" ");
            long rowSeed = Long.parseUnsignedLong(t[0]);
            long pSeed = Long.parseUnsignedLong(t[1]);
            int k = Integer.parseInt(t[2]);
            int p = Integer.parseInt(t[3]);
            WirehairTools.PeelRowParameters prm = new WirehairTools.PeelRowParameters();
            prm.initialize(rowSeed, pSeed, k, p);
            String tag = "rowparams(" + rowSeed + "," + pSeed + "," + k + "," + p + ")";
            // The five derived parameters form one expectation, so a mismatch reports "params"
            // without naming which field differed.
            expect(prm.peelCount == Integer.parseInt(t[4])
                    && prm.peelFirst == Integer.parseInt(t[5])
                    && prm.peelAdd == Integer.parseInt(t[6])
                    && prm.mixFirst == Integer.parseInt(t[7])
                    && prm.mixAdd == Integer.parseInt(t[8]), tag + " params");
            String[] s = parts[1].trim().split(" ");
            // Source columns are generated over k with nextPrime16(k), and mix columns below over
            // p with nextPrime16(p).
            int n = prm.sourceColumns(k, WirehairTools.nextPrime16(k), cols, 0);
            // A count mismatch sets ok to false before the loop, which then short-circuits, so s
            // is never indexed past its length.
            boolean ok = n == s.length;
            for (int i = 0; ok && i < n; i++) {
                ok = cols[i] == Integer.parseInt(s[i]);
            }
            expect(ok, tag + " source columns");
            s = parts[2].trim().split(" ");
            n = prm.mixColumns(p, WirehairTools.nextPrime16(p), cols, 0);
            ok = n == s.length;
            for (int i = 0; ok && i < n; i++) {
                ok = cols[i] == Integer.parseInt(s[i]);
            }
            expect(ok, tag + " mix columns");
        }
    }

    // ---- Profiles (base + policy + attempt derivation) ----

    private void checkProfiles(File f) throws IOException {
        // Sections are the base profile values, the attempt-1 seeds, and a third section whose
        // second token is the expected sourceHits.
        for (String l : lines(f)) {
            String[] parts = l.split("\\|");
            String[] t = parts[0].trim().split(" ");
            int k = Integer.parseInt(t[0]);
            long bb = Long.parseUnsignedLong(t[1]);
            String tag = "profile(" + k + "," + bb + ")";
            V2Profile base;
            try {
                // Builds the profile for exactly k blocks of bb bytes at attempt 0, with k * bb
                // computed in long; an exception becomes one failure and the rest of the line is
                // skipped, so later profiles are still checked.
                base = V2Profile.of(k * bb, (int) bb, 0);
            } catch (RuntimeException e) {
                fail(tag + " threw " + e);
                continue;
            }
            expect(base.denseCount == Integer.parseInt(t[2])
                    && base.peelSeed == Integer.parseInt(t[3])
                    && base.denseSeed == Integer.parseInt(t[4]), tag + " seeds");
            // Tokens t[6] and t[9] are compared with the constants 1 and 16, not with profile
            // fields.
            expect(base.policyStructure == Integer.parseInt(t[5])
                    && Integer.parseInt(t[6]) == 1
                    && base.policyMinDegree == Integer.parseInt(t[7])
                    && base.policyMaxDegree == Integer.parseInt(t[8])
                    && Integer.parseInt(t[9]) == 16, tag + " policy");
            expect(base.precodeSeed == Long.parseUnsignedLong(t[10]), tag + " precodeSeed");
            // Only the low 32 bits of packetPeelSeed are compared, read as unsigned, because the
            // golden file stores values in 0..2^32-1; a field value of -1 therefore compares as
            // 4294967295.
            expect((base.packetPeelSeed & 0xffffffffL) == Long.parseUnsignedLong(t[11]), tag + " packetPeelSeed");

            // attempt 1 derivation
            String[] a1 = parts[1].trim().split(" ");
            V2Profile attempted = base.withAttempt(1);
            expect(attempted.precodeSeed == Long.parseUnsignedLong(a1[0]), tag + " attempt1 precodeSeed");
            expect((attempted.packetPeelSeed & 0xffffffffL) == Long.parseUnsignedLong(a1[1]),
                    tag + " attempt1 packetPeelSeed");

            // N1 on the base profile
            String[] n1 = parts[2].trim().split(" ");
            // Only the second token of the third section is used; the first is skipped.
            expect(base.sourceHits == Integer.parseInt(n1[1]), tag + " N1");

            // descriptor round-trip on the attempted profile
            byte[] d = attempted.toDescriptor();
            // The attempt-1 profile is used, so the descriptor must carry a non-zero attempt
            // through encoding and decoding.
            V2Profile back = V2Profile.fromDescriptor(d);
            expect(back.blockCount == k
                    && back.attempt == 1
                    && back.precodeSeed == attempted.precodeSeed, tag + " descriptor roundtrip");
        }
    }

    // ---- Exact structure: staircase/dense rows, heavy coefficients, packet rows ----

    private void checkStructure(File f) throws IOException {
        // Structure lines are stateful: each K line builds the profile and precode that the
        // following stair, dense, heavy and packet lines check, so a K line must come first or sys
        // and prof are still null; tag names the current K line in failure messages.
        V2Precode sys = null;
        V2Profile prof = null;
        String tag = "";
        int[] cols = new int[V2PacketRows.MAX_ROW_COLUMNS];
        for (String l : lines(f)) {
            String[] t = l.split(" ");
            switch (t[0]) {
                case "K": {
                    // K lines alternate labels and values, so values are read from the odd indices
                    // 1 through 13 and the even tokens are never checked; t[9] and t[11] must
                    // equal the constant 12.
                    int k = Integer.parseInt(t[1]);
                    int attempt = Integer.parseInt(t[3]);
                    tag = "structure(K=" + k + ",attempt=" + attempt + ")";
                    // Block size is fixed at 1280 bytes, and the length k * 1280 is computed in
                    // long so large k cannot overflow int.
                    prof = V2Profile.of((long) k * 1280, 1280, attempt);
                    expect(prof.precodeSeed == Long.parseUnsignedLong(t[5]), tag + " seed");
                    expect(prof.denseCount == Integer.parseInt(t[7])
                            && Integer.parseInt(t[9]) == 12
                            && Integer.parseInt(t[11]) == 12
                            && prof.sourceHits == Integer.parseInt(t[13]), tag + " params");
                    sys = V2Precode.build(prof);
                    break;
                }
                case "stair":
                case "dense": {
                    int idx = Integer.parseInt(t[1]);
                    // Row line layout is kind, index, expected length, hex FNV of the row's ints,
                    // then optionally the full column list; length and hash are always checked,
                    // the explicit list only when more than four tokens are present.
                    int[] row = t[0].equals("stair") ? sys.staircaseRows[idx] : sys.denseRows[idx];
                    boolean ok = row.length == Integer.parseInt(t[2])
                            && fnvRow(row, row.length) == Long.parseUnsignedLong(t[3], 16);
                    if (t.length > 4) {
                        for (int i = 0; ok && i < row.length; i++) {
                            ok = row[i] == Integer.parseInt(t[4 + i]);
                        }
                    }
                    expect(ok, tag + " " + t[0] + " row " + idx);
                    break;
                }
                case "heavy": {
                    // A heavy line carries 144 values, one for each of the 12 listed columns in
                    // each of the first 12 rows, read in order from t[1] with the row as the outer
                    // loop.
                    int[] cs = {0, 1, 2, 11, 12, 13, 100, 243, 244, 245, 1000, 65534};
                    int i = 1;
                    for (int r = 0; r < 12; r++) {
                        for (int c : cs) {
                            expect(sys.heavyCoefficient(r, c) == Integer.parseInt(t[i++]),
                                    tag + " heavy(" + r + "," + c + ")");
                        }
                    }
                    break;
                }
                case "packet": {
                    long id = Long.parseUnsignedLong(t[1]);
                    // Line layout is packet id, column count, then the columns; each row is built
                    // with fresh parameters into the shared cols buffer.
                    int n = V2PacketRows.row(prof, id, new WirehairTools.PeelRowParameters(), cols);
                    boolean ok = n == Integer.parseInt(t[2]);
                    for (int i = 0; ok && i < n; i++) {
                        ok = cols[i] == Integer.parseInt(t[3 + i]);
                    }
                    expect(ok, tag + " packet row " + id);
                    break;
                }
            }
        }
    }
}
