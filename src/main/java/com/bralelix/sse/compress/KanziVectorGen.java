/*
 * Writes reference test vectors for headerless Kanzi streams. Every sample is encoded under every
 * CONFIGS pair, and each result is saved as a .kz file beside its UTF-8 input as .orig. One
 * manifest.tsv line per vector gives the name, transform, entropy, block size and original length.
 * The config table, block-size rule and context keys copy those in KanziCompressionPlugin, so the
 * vectors match that plugin's streams only while the copies stay identical.
 */
package com.bralelix.sse.compress;

import io.github.flanglet.kanzi.io.CompressedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates test vectors for the headerless Kanzi path. For each configuration and sample
 * it emits, from the reference encoder:
 *
 *   NAME.orig     -- raw UTF-8 input        (decode oracle)
 *   NAME.kz       -- headerless stream      (encode oracle)
 *   manifest.tsv  -- name, transform, entropy, blockSize, origLen
 *
 * Output dir: -Dout=... (default "kanzivec").
 */
public final class KanziVectorGen {

    private static final String[][] CONFIGS = {
        {"TEXT+UTF", "TPAQX"},                                   // 0
        {"TEXT+UTF+BWT+RANK+ZRLT", "TPAQX"},                     // 1
        {"LZP+TEXT+UTF+BWT+LZP", "CM"},                          // 2
        {"EXE+RLT+TEXT+UTF+DNA", "TPAQX"},                       // 3
    };
    private static final int MIN_BLOCK = 1024;
    private static final int MAX_BLOCK = 32 * 1024 * 1024;

    public static void main(String[] args) throws Exception {
        // The output directory comes from the out system property; the result of mkdirs is
        // ignored, so an existing directory is simply reused.
        String outDir = System.getProperty("out", "kanzivec");
        File dir = new File(outDir); dir.mkdirs();

        StringBuilder big = new StringBuilder();
        String para = "The quick brown fox jumps over the lazy dog. Příliš žluťoučký kůň úpěl ďábelské ódy. ";
        // The paragraph is 85 chars but 100 UTF-8 bytes because of 15 two-byte Czech letters, so
        // 4000 copies make 400000 bytes. That is already a multiple of 16 and within the clamp, so
        // it is used as the block size unchanged.
        for (int i = 0; i < 4000; i++) big.append(para);   // large sample
        String[] samples = {
            "Hello, world! Meet me at the cafe at 7pm.",
            para,
            "日本語のテキスト圧縮テスト。これは相互運用性の検証です。",
            big.toString(),
        };

        Writer manifest = new OutputStreamWriter(new FileOutputStream(new File(dir, "manifest.tsv")), StandardCharsets.UTF_8);
        int n = 0;
        for (int c = 0; c < CONFIGS.length; c++) {
            for (int s = 0; s < samples.length; s++) {
                byte[] orig = samples[s].getBytes(StandardCharsets.UTF_8);
                int bs = blockSizeFor(orig.length);
                byte[] kz = encodeHeaderless(orig, CONFIGS[c][0], CONFIGS[c][1], bs);
                // n runs across both loops, so four configs by four samples give v00_cfg0_s0
                // through v15_cfg3_s3.
                String name = String.format("v%02d_cfg%d_s%d", n++, c, s);
                writeFile(new File(dir, name + ".kz"), kz);
                writeFile(new File(dir, name + ".orig"), orig);
                // Records the block size and byte length a decoder must be given, since the
                // headerless .kz stream carries neither.
                manifest.write(name + "\t" + CONFIGS[c][0] + "\t" + CONFIGS[c][1] + "\t" + bs + "\t" + orig.length + "\n");
                System.out.println(String.format("%-14s cfg=%-22s ent=%-6s orig=%-7d kz=%-7d",
                        name, CONFIGS[c][0], CONFIGS[c][1], orig.length, kz.length));
            }
        }
        manifest.close();
        System.out.println("Wrote " + n + " vectors to " + dir.getAbsolutePath());
    }

    /**
     * Uses the same settings as the plugin's baseCtx plus fileSize; closing the stream before
     * toByteArray writes out the final block.
     */
    private static byte[] encodeHeaderless(byte[] data, String transform, String entropy, int bs) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("transform", transform);
        ctx.put("entropy", entropy);
        ctx.put("blockSize", Integer.valueOf(bs));
        ctx.put("checksum", Integer.valueOf(0));
        ctx.put("headerless", Boolean.TRUE);
        ctx.put("jobs", Integer.valueOf(1));
        ctx.put("fileSize", (long) data.length);
        CompressedOutputStream cos = new CompressedOutputStream(baos, ctx);
        cos.write(data, 0, data.length);
        cos.close();
        return baos.toByteArray();
    }

    // payload length rounded up to a multiple of 16, clamped to [MIN_BLOCK, MAX_BLOCK]
    private static int blockSizeFor(int len) {
        // Follows the same rule as the plugin: the 41-byte first sample rounds up to 48 and then
        // clamps to 1024.
        long b = Math.max(1, len); b = (b + 15) & ~15L;
        if (b < MIN_BLOCK) b = MIN_BLOCK;
        if (b > MAX_BLOCK) b = MAX_BLOCK;
        return (int) b;
    }

    private static void writeFile(File f, byte[] b) throws Exception {
        // The finally block closes the file even when the write throws.
        FileOutputStream fos = new FileOutputStream(f); try { fos.write(b); } finally { fos.close(); }
    }
}
