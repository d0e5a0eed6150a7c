/*
 * Stand-in replacement for Kanzi's CompressedInputStream (io.github.flanglet.kanzi), which no
 * registry here serves. It keeps only the members the program calls and decompresses what the
 * stand-in CompressedOutputStream wrote, by handing on to the JDK's Inflater.
 */
package io.github.flanglet.kanzi.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Decompressing input stream configured through a Kanzi-style context map. */
public class CompressedInputStream extends InputStream {

    private final Inflater inflater;
    private final InflaterInputStream in;
    /** Bytes still allowed out; Long.MAX_VALUE when the context gives no outputSize. */
    private long remaining;

    /**
     * @param is  the compressed bytes; closed by {@link #close()}
     * @param ctx Kanzi context; {@code headerless} must match the encoder's, and
     *            {@code outputSize} (a Number) caps the decoded length, since a headerless stream
     *            does not say where the payload ends. Other keys are ignored.
     */
    public CompressedInputStream(InputStream is, Map<String, Object> ctx) {
        inflater = new Inflater(isHeaderless(ctx));
        in = new InflaterInputStream(is, inflater, 64 * 1024);
        Object size = ctx == null ? null : ctx.get("outputSize");
        remaining = size instanceof Number ? ((Number) size).longValue() : Long.MAX_VALUE;
    }

    static boolean isHeaderless(Map<String, Object> ctx) {
        return ctx != null && Boolean.TRUE.equals(ctx.get("headerless"));
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (remaining <= 0) return -1;
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) remaining -= n;
        return n;
    }

    /** Closes the underlying stream and frees the native inflater. */
    @Override
    public void close() throws IOException {
        // Both calls may repeat harmlessly, so a second close needs no guard.
        try {
            in.close();
        } finally {
            // InflaterInputStream does not end an inflater it was handed, so it is ended here.
            inflater.end();
        }
    }
}
