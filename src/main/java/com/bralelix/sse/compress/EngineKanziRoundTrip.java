package com.bralelix.sse.compress;

import com.bralelix.sse.Encryptor;

/**
 * Drives the real Encryptor.encryptString/decryptString path with the Kanzi plugin
 * registered ({@link Encryptor#altCompression}) at {@link Encryptor#textCompressionCodec}
 * 1 (LZMA) and 2 (Kanzi), then round-trips. Decryption always runs with codec 1 set,
 * so it relies on the sniff-based decode to pick the right decompressor.
 */
public final class EngineKanziRoundTrip {

    public static void main(String[] args) throws Exception {
        // The plugin is a static field, so it is registered before any Encryptor is built and
        // applies to every instance below.
        Encryptor.altCompression = new KanziCompressionPlugin();

        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 40; i++) big.append("The quick brown fox jumps over the lazy dog. ");

        String[] samples = {
            "Meet me at the cafe at 7pm. Bring the documents and the keys, please.",
            "日本語のテキスト。これはテストです。",
            big.toString()   // compressible
        };

        boolean allOk = true;
        for (int codec : new int[]{1, 2}) {
            for (String s : samples) {
                // The codec is read from a static field, so it is set before constructing the
                // encrypting instance.
                Encryptor.textCompressionCodec = codec;          // codec used for ENCRYPT
                Encryptor enc = new Encryptor("pw-secret-123".toCharArray(), 0, 2, true);
                String ct = enc.encryptString(s, 1, 0, true);

                // decrypt with a FRESH instance (codec flag belongs to the message)
                Encryptor.textCompressionCodec = 1;
                Encryptor dec = new Encryptor("pw-secret-123".toCharArray(), 0, 2, true);
                String pt = dec.decryptString(ct);

                // The input is trimmed before comparing, so leading or trailing whitespace is not
                // counted as a difference.
                boolean ok = s.trim().equals(pt);
                allOk &= ok;
                System.out.println(String.format("%-6s %-5s ctChars=%-5d  in=%dB  %s",
                        codec == 2 ? "KANZI" : "LZMA", ok ? "OK" : "FAIL", ct.length(),
                        s.getBytes("UTF-8").length, s.length() > 40 ? s.substring(0, 37) + "..." : s));
            }
        }
        System.out.println("---------------------------------------------------------------");
        System.out.println(allOk ? "ENGINE ROUND-TRIP OK (Kanzi + LZMA, sniff-based decode)" : "ENGINE ROUND-TRIP FAILED");
        System.out.flush();
        // Exit status 0 only when every codec and sample pair round-tripped.
        System.exit(allOk ? 0 : 1);
    }
}
