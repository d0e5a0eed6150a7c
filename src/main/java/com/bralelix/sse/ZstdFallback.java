/*
 * Decompresses a single Zstandard frame in pure Java, accepting it only when it yields exactly the
 * stated number of bytes, and returns null for any failure instead of throwing.
 */
package com.bralelix.sse;

import io.airlift.compress.zstd.ZstdDecompressor;

/** Pure-Java Zstandard decompression (aircompressor), used when the native codec is absent or fails. */
public final class ZstdFallback {

	/**
	 * Only static helpers, so instances are not allowed.
	 */
	private ZstdFallback() {}

	/**
	 * Decompresses one Zstandard frame.
	 *
	 * @param frame the compressed frame
	 * @param originalSize the exact size of the decompressed data
	 * @return the decompressed bytes, exactly {@code originalSize} of them, or null when the frame is
	 *    malformed or does not decompress to exactly that size
	 */
	public static byte[] decompress(byte[] frame, int originalSize) {
		// A negative size would make the array allocation below throw, so it is refused up front.
		if (frame == null || originalSize < 0) {
			return null;
		}
		try {
			// Catching OutOfMemoryError as well means a huge stated size gives null here rather
			// than ending the caller's thread.
			byte[] out = new byte[originalSize];
			// A frame that would produce more than originalSize makes the decompressor throw.
			int n = new ZstdDecompressor().decompress(frame, 0, frame.length, out, 0, originalSize);
			// A frame that yields fewer bytes than promised also counts as a failure.
			return n == originalSize ? out : null;
		} catch (RuntimeException | OutOfMemoryError e) {
			return null;
		}
	}
}
