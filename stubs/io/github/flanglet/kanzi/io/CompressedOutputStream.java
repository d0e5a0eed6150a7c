/*
 * Stand-in replacement for Kanzi's CompressedOutputStream (io.github.flanglet.kanzi), which no
 * registry here serves. It keeps only the members the program calls and compresses for real by
 * handing on to the JDK's Deflater; the transform/entropy pipeline named in the context is not
 * reproduced, so its output is a Deflate stream, not a Kanzi bitstream.
 */
package io.github.flanglet.kanzi.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Compressing output stream configured through a Kanzi-style context map. */
public class CompressedOutputStream extends OutputStream {

    private final Deflater deflater;
    private final DeflaterOutputStream out;

    /**
     * @param os  receives the compressed bytes; closed by {@link #close()}
     * @param ctx Kanzi context; {@code headerless=true} gives a raw Deflate stream (no zlib header
     *            or checksum), as the matching {@link CompressedInputStream} expects the same
     *            flag. The other keys (transform, entropy, blockSize, jobs...) do not apply to
     *            Deflate and are ignored.
     */
    public CompressedOutputStream(OutputStream os, Map<String, Object> ctx) {
        deflater = new Deflater(Deflater.BEST_COMPRESSION, CompressedInputStream.isHeaderless(ctx));
        out = new DeflaterOutputStream(os, deflater, 64 * 1024);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** Finishes the stream, closes the underlying one and frees the native deflater. */
    @Override
    public void close() throws IOException {
        // Both calls may repeat harmlessly, so a second close needs no guard.
        try {
            out.close();
        } finally {
            // DeflaterOutputStream does not end a deflater it was handed, so it is ended here.
            deflater.end();
        }
    }
}
