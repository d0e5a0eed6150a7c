/*
 * Checks that KanziCompressionPlugin restores each sample exactly: each sample is UTF-8 encoded,
 * compressed, decompressed by the same instance and compared byte for byte. One table row per
 * sample shows the original and compressed size, their signed difference, the ratio and OK or
 * FAIL. The process exits with status 0 only when all samples match.
 */
package com.bralelix.sse.compress;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Headless round-trip verification of the KanziCompressionPlugin codec.
 * Validates compress()/decompress() across representative payloads:
 * tiny, normal, CZ, CJK multibyte and a compressible multi-KB text.
 * Exit 0 = all round-trips OK.
 */
public final class KanziSelfTest {

    public static void main(String[] args) throws Exception {
        KanziCompressionPlugin k = new KanziCompressionPlugin();

        StringBuilder big = new StringBuilder();
        String para = "The quick brown fox jumps over the lazy dog. Pack my box with five dozen liquor jugs. ";
        // The paragraph is 86 bytes, so 60 copies make 5160 bytes.
        for (int i = 0; i < 60; i++) big.append(para);                            // ~5 KB

        String[] samples = {
            "Hi",
            "Hello, world!",
            "Meet me at the cafe at 7pm. Bring the documents.",
            para,                                                                 // compressible
            "Příliš žluťoučký kůň úpěl ďábelské ódy — 0123456789 !@#$%^&*()",        // CZ + symbols
            "日本語のテキスト圧縮テスト。これは短い文章です。",                              // CJK
            big.toString(),                                                       // multi-KB
        };

        System.out.println(String.format("%-6s %-8s %-8s %-7s %s", "orig", "kanzi", "delta", "ratio", "roundtrip / sample"));
        System.out.println("-------------------------------------------------------------------");
        boolean allOk = true;
        for (String s : samples) {
            // Sizes are counted in UTF-8 bytes, so the 24-character CJK sample counts as 72 bytes.
            byte[] in = s.getBytes(StandardCharsets.UTF_8);
            byte[] comp = k.compress(in);
            byte[] back = k.decompress(comp);
            boolean ok = Arrays.equals(in, back);
            allOk &= ok;
            // This avoids dividing by zero; a zero-length result arises only from empty input,
            // which no sample has.
            double ratio = comp.length == 0 ? 0 : (double) in.length / comp.length;
            // The preview cuts on UTF-16 length, not bytes: anything over 34 chars shows its first
            // 31 plus "...".
            String preview = s.length() > 34 ? s.substring(0, 31).replace("\n", " ") + "..." : s.replace("\n", " ");
            System.out.println(String.format("%-6d %-8d %-+8d %-7.2f %-3s  %s",
                    in.length, comp.length, comp.length - in.length, ratio, ok ? "OK" : "FAIL", preview));
        }
        System.out.println("-------------------------------------------------------------------");
        System.out.println(allOk ? "ALL ROUND-TRIPS OK" : "ROUND-TRIP FAILURE");
        System.out.flush();
        System.exit(allOk ? 0 : 1);
    }
}
