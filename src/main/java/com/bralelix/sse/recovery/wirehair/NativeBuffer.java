package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An off-heap message buffer shared with the native codec through
 * {@link NativeV2Encoder#create(java.nio.ByteBuffer, int, long, int)} and
 * {@link NativeV2Decoder}: the codec reads/writes these bytes directly, without
 * copying the message through heap arrays.
 */
public final class NativeBuffer implements AutoCloseable {

	/**
	 * Count shared by the whole process: buffers allocated and not yet closed.
	 */
	private static final AtomicInteger live = new AtomicInteger();

	private ByteBuffer buffer;
	private final int capacity;

	private NativeBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
		this.capacity = buffer.capacity();
	}

	/** Allocates an off-heap buffer (native codec with direct-buffer support required). */
	public static NativeBuffer allocate(long bytes) {
		if (!NativeWirehair.supportsDirect()) {
			throw new IllegalStateException("off-heap buffers need the native codec");
		}
		// ByteBuffer capacity is an int, so larger sizes cannot be represented.
		if (bytes <= 0 || bytes > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("buffer size " + bytes);
		}
		ByteBuffer b = NativeWirehair.allocDirect(bytes);
		// A null from the native allocator is treated as memory exhaustion.
		if (b == null) {
			throw new OutOfMemoryError("native buffer of " + bytes + " bytes");
		}
		// Counted only after allocation succeeds, so a failed call leaves the count unchanged.
		live.incrementAndGet();
		return new NativeBuffer(b);
	}

	/** Buffers allocated and not yet closed. */
	public static int liveCount() {
		return live.get();
	}

	/**
	 * Still reports the allocated size after close.
	 */
	public int capacity() {
		return capacity;
	}

	public ByteBuffer buffer() {
		ByteBuffer b = buffer;
		if (b == null) {
			throw new IllegalStateException("native buffer freed");
		}
		return b;
	}

	/**
	 * Idempotent: the field is cleared before the free, under the lock, so a repeated or racing
	 * close never frees twice.
	 */
	@Override
	public synchronized void close() {
		if (buffer != null) {
			ByteBuffer b = buffer;
			buffer = null;
			NativeWirehair.freeDirect(b);
			live.decrementAndGet();
		}
	}
}
