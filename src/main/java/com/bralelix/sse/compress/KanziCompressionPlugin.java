/*
 * Compresses a byte payload by running it through each Kanzi transform/entropy pair in CONFIGS,
 * with no Kanzi header, and keeping the smallest result. The result is framed as one config-id
 * byte, a varint of the original length, then the stream. Because the stream carries no header,
 * decompress rebuilds every parameter itself: transform and entropy from the id, block size from
 * the stored length via blockSizeFor, and the fixed settings from baseCtx. Reordering CONFIGS or
 * changing blockSizeFor or baseCtx therefore makes earlier output undecodable.
 */
package com.bralelix.sse.compress;

import com.bralelix.sse.CompressionPlugin;

import io.github.flanglet.kanzi.io.CompressedInputStream;
import io.github.flanglet.kanzi.io.CompressedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Alternative (swappable) compression plugin backed by Kanzi.
 *
 * Every configuration in {@link #CONFIGS} is tried on the payload and the smallest output wins.
 * Block size is derived from the payload length via {@link #blockSizeFor(int)}. Container:
 *   [1B configId][varint originalLen][headerless Kanzi stream].
 */
public final class KanziCompressionPlugin implements CompressionPlugin {

    private static final int BS_VERSION = 6;
    private static final int MIN_BLOCK = 1024;
    private static final int MAX_BLOCK = 32 * 1024 * 1024;

    /** Candidate transform/entropy pairs; the index is stored as the config id. */
    private static final String[][] CONFIGS = {
        {"TEXT+UTF", "TPAQX"},                            // 0
        {"TEXT+UTF+BWT+RANK+ZRLT", "TPAQX"},              // 1
        {"LZP+TEXT+UTF+BWT+LZP", "CM"},                   // 2
        {"EXE+RLT+TEXT+UTF+DNA", "TPAQX"},                // 3
    };

    @Override
    public byte[] compress(byte[] in) throws Exception {
        // Null and empty input pass through unchanged, with no config byte or length prefix;
        // decompress mirrors this for empty input.
        if (in == null || in.length == 0) return in;
        int bs = blockSizeFor(in.length);
        byte[] best = null; int bestId = -1;
        for (int i = 0; i < CONFIGS.length; i++) {
            try {
                byte[] kz = encodeHeaderless(in, CONFIGS[i][0], CONFIGS[i][1], bs);
                // The strict < keeps the lower index on a tie, and a config that throws is skipped
                // instead of failing the whole call.
                if (best == null || kz.length < best.length) { best = kz; bestId = i; }
            } catch (Throwable ignored) { /* skip a config this payload trips */ }
        }
        if (best == null) return in;   // no config succeeded -> input returned unchanged
        ByteArrayOutputStream out = new ByteArrayOutputStream(best.length + 6);
        out.write(bestId & 0xFF);
        writeVarInt(out, in.length);
        out.write(best, 0, best.length);
        return out.toByteArray();
    }

    @Override
    public byte[] decompress(byte[] in) throws Exception {
        if (in == null || in.length == 0) return in;
        int[] p = { 0 };
        // The first byte selects the CONFIGS row, so an id past the table is rejected before any
        // decoding starts.
        int configId = in[p[0]++] & 0xFF;
        if (configId >= CONFIGS.length) throw new IllegalArgumentException("Unknown Kanzi config id " + configId);
        int origLen = readVarInt(in, p);
        // A five-byte varint can set the sign bit, so a negative length is caught here.
        if (origLen < 0) throw new IllegalArgumentException("Invalid Kanzi original length " + origLen);
        // This is recomputed from the original length exactly as compress derived it from
        // in.length, so both sides agree; for example, 5000 bytes gives 5008.
        int bs = blockSizeFor(origLen);
        String[] c = CONFIGS[configId];
        return decodeHeaderless(in, p[0], in.length - p[0], c[0], c[1], bs, origLen);
    }

    // ---- headerless Kanzi streams ----

    private static byte[] encodeHeaderless(byte[] data, String transform, String entropy, int bs) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(64, data.length / 2));
        Map<String, Object> ctx = baseCtx(transform, entropy, bs);  // headerless=true baked in
        ctx.put("fileSize", (long) data.length);
        CompressedOutputStream cos = new CompressedOutputStream(baos, ctx);
        cos.write(data, 0, data.length);
        // Closing before toByteArray writes out the final block; reading the buffer earlier would
        // give an incomplete stream.
        cos.close();
        return baos.toByteArray();
    }

    private static byte[] decodeHeaderless(byte[] comp, int off, int len, String transform, String entropy,
                                           int bs, int origLen) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(comp, off, len);
        Map<String, Object> ctx = baseCtx(transform, entropy, bs);  // headerless=true baked in
        ctx.put("bsVersion", BS_VERSION);
        ctx.put("outputSize", (long) origLen);
        CompressedInputStream cis = new CompressedInputStream(bais, ctx);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(origLen, Math.max(64, len)));
        byte[] buf = new byte[Math.max(1, Math.min(origLen, 64 * 1024))];
        int done = 0, n;
        // Each read is capped at the bytes still owed, so at most origLen bytes are copied. The
        // buffer is at most 64 KiB and at least one byte, so an origLen of 0 skips the loop and
        // yields an empty array.
        while (done < origLen && (n = cis.read(buf, 0, Math.min(buf.length, origLen - done))) > 0) {
            out.write(buf, 0, n);
            done += n;
        }
        cis.close();
        // A stream that ends early leaves done short of origLen, and that is raised as an error
        // instead of returning partial data.
        if (done != origLen) throw new IOException("Kanzi decode produced " + done + " of " + origLen + " bytes");
        return out.toByteArray();
    }

    /**
     * Builds the settings that a headerless stream does not carry, so the encoder and decoder must
     * both take them from here unchanged.
     */
    private static Map<String, Object> baseCtx(String transform, String entropy, int bs) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("transform", transform);
        ctx.put("entropy", entropy);
        ctx.put("blockSize", Integer.valueOf(bs));
        ctx.put("checksum", Integer.valueOf(0));
        ctx.put("headerless", Boolean.TRUE);
        ctx.put("jobs", Integer.valueOf(1));
        return ctx;
    }

    // payload length rounded up to a multiple of 16, clamped to [MIN_BLOCK, MAX_BLOCK]
    private static int blockSizeFor(int len) {
        long b = Math.max(1, len);
        // For example, len 5 rounds to 16 and then clamps up to 1024, and len 0 is first raised to
        // 1 and also yields 1024. Using long keeps the +15 from overflowing near
        // Integer.MAX_VALUE.
        b = (b + 15) & ~15L;
        if (b < MIN_BLOCK) b = MIN_BLOCK;
        if (b > MAX_BLOCK) b = MAX_BLOCK;
        return (int) b;
    }

    // ---- small varint for the length prefix ----
    private static void writeVarInt(ByteArrayOutputStream out, int v) {
        // Base-128, low bits first: seven bits per byte, with the high bit set on every byte but
        // the last, so 300 becomes 0xAC 0x02. The unsigned shift ends the loop for negative values
        // too, after five bytes.
        while ((v & ~0x7F) != 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
        out.write(v);
    }
    private static int readVarInt(byte[] b, int[] p) {
        int v = 0, shift = 0, x;
        do {
            if (p[0] >= b.length) throw new IllegalArgumentException("Truncated Kanzi length prefix");
            if (shift > 28) throw new IllegalArgumentException("Malformed Kanzi length prefix");
            // This accepts at most five bytes (shift 0 to 28); 0xAC then 0x02 adds 44 and 2<<7 to
            // give 300.
            x = b[p[0]++] & 0xFF; v |= (x & 0x7F) << shift; shift += 7;
        } while ((x & 0x80) != 0);
        return v;
    }

}
