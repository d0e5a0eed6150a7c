/*
 * Builds a real Zstandard frame with the aircompressor library. It then checks that NativeZstd
 * decompresses the frame only when given the exact original size, and that its compress side
 * returns null in this test setup.
 */
package com.bralelix.sse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.airlift.compress.zstd.ZstdCompressor;

import org.junit.jupiter.api.Test;

/** Without pwncenc, NativeZstd decompresses through the pure-Java fallback. */
class NativeZstdTest {

	@Test
	void decompressesThroughFallbackAndRefusesWrongSize() {
		byte[] data = "zstd zstd zstd zstd fallback".getBytes(StandardCharsets.US_ASCII);
		ZstdCompressor c = new ZstdCompressor();
		byte[] buf = new byte[c.maxCompressedLength(data.length)];
		// The compressor returns the frame length it wrote, so the worst-case buffer is cut down
		// to just the frame bytes.
		byte[] frame = Arrays.copyOf(buf, c.compress(data, 0, data.length, buf, 0, buf.length));

		assertArrayEquals(data, NativeZstd.decompress(frame, data.length));
		// Too large and too small a size take the fallback's two refusals (size check, overflow).
		assertThrows(IllegalStateException.class, () -> NativeZstd.decompress(frame, data.length + 1));
		assertThrows(IllegalStateException.class, () -> NativeZstd.decompress(frame, data.length - 1));
		// A codec that is absent or failed its load-time round trip writes no frame.
		assertNull(NativeZstd.compress(data, NativeZstd.DEFAULT_LEVEL, 1));
	}
}
