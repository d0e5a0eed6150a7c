package com.bralelix.sse;

import java.io.Closeable;
import java.util.Arrays;

/**
 * Zstandard frame compression/decompression backed by the {@code pwncenc} native library.
 *
 * <p>The library is loaded from {@code java.library.path} via {@link System#loadLibrary}. A small
 * round trip in the static init proves that it actually works. Decompression falls back to the
 * pure-Java {@link ZstdFallback} when the native codec is absent or fails.
 */
public final class NativeZstd {

    /** Default compression level. */
    public static final int DEFAULT_LEVEL = 19;

    /**
     * Written only by the static initializer; class initialization makes it visible to every
     * thread that uses the class.
     */
    private static boolean loaded = false;

    /** Shared empty buffer for {@link StreamCompressor#endFrame()}. */
    private static final byte[] EMPTY = new byte[0];

    /**
     * {@code loaded} is set only when the library loaded, compressed a test buffer to a smaller
     * frame, and decompressed it back to identical bytes.
     */
    static {
        boolean ok = false;
        try {
            System.loadLibrary("pwncenc");
            byte[] original = new byte[256 * 1024];
            for (int i = 0; i < original.length; i++)
                original[i] = (byte) ((i * 31 + (i >> 7)) & 0x3F);
            byte[] c = compressNative(original, DEFAULT_LEVEL, 0);
            byte[] d = c != null ? decompressNative(c, original.length) : null;
            // All four must hold: both calls non-null, the frame smaller than the input, and a
            // byte-exact round trip.
            ok = c != null && d != null && c.length < original.length
                    && Arrays.equals(original, d);
        } catch (Throwable e) {
            ok = false;
        }
        loaded = ok;
    }

    private NativeZstd() { }

    /** True when the native library loaded and round-tripped correctly. */
    public static boolean isNativeCodeAvailable() { return loaded; }

    /** Returns a frame compressed with {@code level}, or null on failure. */
    private static native byte[] compressNative(byte[] data, int level, int workers);

    /** Returns the decompressed bytes, or null on failure. */
    private static native byte[] decompressNative(byte[] frame, int originalSize);

    // ---- streaming: handle-based, driven in chunks so the whole input never sits on the heap ---

    /** Creates a native compress stream (0 on failure) with the given level and workers. The
     *  frame is closed with {@link #compressStreamUpdate} and {@code finish=true}. */
    private static native long compressStreamCreate(int level, int workers);

    /**
     * Pushes input and/or flushes. {@code finish=false}: feed {@code in} and return any compressed
     * bytes produced so far (may be empty). {@code finish=true}: close the frame and return the
     * remaining bytes. Returns null on failure.
     */
    private static native byte[] compressStreamUpdate(long handle, byte[] in, int off, int len, boolean finish);

    /** Destroys a compress stream. */
    private static native void compressStreamFree(long handle);

    /** Creates a native decompress stream (0 on failure). */
    private static native long decompressStreamCreate();

    /** Feeds a compressed chunk and returns all newly produced output. {@code status[0]} receives
     *  how much of the chunk was consumed, {@code status[1]} non-zero when a frame was completed.
     *  Returns null on failure. */
    private static native byte[] decompressStreamUpdate(long handle, byte[] in, int off, int len, int[] status);

    /** Destroys a decompress stream. */
    private static native void decompressStreamFree(long handle);

    /** Compresses {@code data} with the given level and worker count; null on failure. */
    public static byte[] compress(byte[] data, int level, int workers) {
        // No pure-Java fallback for compression. A codec that failed the load-time round trip is
        // not trusted to write frames, so that counts as a failure.
        return loaded ? compressNative(data, level, workers) : null;
    }

    /**
     * Decompression: use the native codec when present, and fall back to the pure-Java
     * {@link ZstdFallback} when it is not or when it fails. Throws {@link IllegalStateException}
     * only if neither can decompress.
     */
    public static byte[] decompress(byte[] frame, int originalSize) {
        if (loaded) {
            byte[] out = decompressNative(frame, originalSize);
            // A null native result is not an error here; it drops through to the pure-Java path.
            if (out != null) return out;
        }
        byte[] out = ZstdFallback.decompress(frame, originalSize);
        if (out != null) return out;
        throw new IllegalStateException("zstd decompression unavailable: native codec absent and pure-Java fallback failed");
    }

    // ---- streaming wrappers ----------------------------------------------------------------

    /**
     * Stateful compressor over one native compress stream. {@link #update} pushes a chunk of
     * input and returns any compressed output produced (possibly empty); {@link #endFrame()}
     * closes the frame and returns the rest; {@link #finish()} also frees the stream.
     */
    public static final class StreamCompressor implements Closeable {
        private long handle;
        public StreamCompressor(int level, int workers) {
            handle = loaded ? compressStreamCreate(level, workers) : 0L;
            if (handle == 0L) throw new IllegalStateException("native zstd compress-stream create failed");
        }
        /** Pushes {@code len} bytes from {@code in[off..]}; returns any compressed output produced. */
        public byte[] update(byte[] in, int off, int len) {
            byte[] out = compressStreamUpdate(handle, in, off, len, false);
            if (out == null) throw new IllegalStateException("native zstd compress-stream update failed");
            return out;
        }
        /** Closes the frame and returns the remaining compressed bytes. */
        public byte[] endFrame() {
            // The empty shared buffer with len 0 only signals finish=true; no input is fed.
            byte[] out = compressStreamUpdate(handle, EMPTY, 0, 0, true);
            if (out == null) throw new IllegalStateException("native zstd compress-stream endFrame failed");
            return out;
        }
        /** Ends the frame and frees the stream. */
        public byte[] finish() { byte[] out = endFrame(); close(); return out; }
        @Override public void close() {
            // Zeroing the handle makes close() idempotent, so finish() followed by close() frees
            // the stream once.
            if (handle != 0L) { compressStreamFree(handle); handle = 0L; }
        }
    }

    /**
     * Stateful decompressor over one native decompress stream. {@link #update} feeds a compressed
     * chunk and returns all newly produced output; {@link #lastConsumed()} reports how many bytes of
     * the chunk were used and {@link #frameComplete()} whether the chunk completed a frame.
     */
    public static final class StreamDecompressor implements Closeable {
        private long handle;
        /**
         * Overwritten by every update; lastConsumed() and frameComplete() describe only the most
         * recent chunk.
         */
        private final int[] status = new int[2];
        public StreamDecompressor() {
            handle = decompressStreamCreate();
            if (handle == 0L) throw new IllegalStateException("native zstd decompress-stream create failed");
        }
        /** Feeds a compressed chunk; returns all newly produced output. */
        public byte[] update(byte[] in, int off, int len) {
            byte[] out = decompressStreamUpdate(handle, in, off, len, status);
            if (out == null) throw new IllegalStateException("native zstd decompress-stream update failed (corrupt frame?)");
            return out;
        }
        /** Bytes of the last {@link #update} chunk that were consumed. */
        public int lastConsumed() { return status[0]; }
        /** Whether the last {@link #update} chunk completed a zstd frame. */
        public boolean frameComplete() { return status[1] != 0; }
        @Override public void close() {
            // Same idempotent-free rule as StreamCompressor.close().
            if (handle != 0L) { decompressStreamFree(handle); handle = 0L; }
        }
    }
}
