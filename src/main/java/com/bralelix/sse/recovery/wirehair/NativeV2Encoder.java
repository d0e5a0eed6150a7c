package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;

/**
 * V2-profile encoder over the native codec (see {@link NativeWirehair}): systematic
 * blocks are served by a plain copy from the message, and only repair blocks call
 * into native code.
 * <p>
 * The message is read from a caller-owned byte[] or from a caller-owned off-heap
 * {@link java.nio.ByteBuffer} ({@link NativeBuffer#buffer()}); {@link #close()} frees
 * only the native handle and leaves the message untouched.
 */
public final class NativeV2Encoder implements WirehairEncoder {

	private long handle;
	private final V2Profile profile;
	private final byte[] descriptor;
	/**
	 * Exactly one of message and direct is non-null, depending on which create mode was used.
	 */
	private final byte[] message;
	private final ByteBuffer direct;
	private final int messageOff;

	private NativeV2Encoder(long handle, byte[] descriptor, byte[] message,
							ByteBuffer direct, int messageOff) {
		this.handle = handle;
		this.descriptor = descriptor;
		this.profile = V2Profile.fromDescriptor(descriptor);
		this.message = message;
		this.direct = direct;
		this.messageOff = messageOff;
	}

	/** Raw-mode creation; the codec fills in the 32-byte descriptor. */
	public static NativeV2Encoder create(byte[] message, int off, long messageBytes, int blockBytes) {
		if (!NativeWirehair.isAvailable()) {
			throw new IllegalStateException("native Wirehair unavailable");
		}
		// The codec writes this descriptor, and since it is a fresh array no clone is needed.
		byte[] desc = new byte[32];
		int[] status = new int[1];
		long h = NativeWirehair.encoderCreate(message, off, messageBytes, blockBytes, desc, status);
		if (h == 0) {
			throw new IllegalStateException("native encoder: " + NativeWirehair.describe(status[0]));
		}
		return new NativeV2Encoder(h, desc, message, null, off);
	}

	/** Profile-mode creation from an existing descriptor. */
	public static NativeV2Encoder create(byte[] message, int off, byte[] descriptor) {
		if (!NativeWirehair.isAvailable()) {
			throw new IllegalStateException("native Wirehair unavailable");
		}
		V2Profile p = V2Profile.fromDescriptor(descriptor);
		// Checks that the whole message fits before the array goes to native code.
		if (off + p.messageBytes > message.length) {
			throw new IllegalArgumentException("message range");
		}
		int[] status = new int[1];
		long h = NativeWirehair.encoderCreateProfile(message, off, descriptor, status);
		if (h == 0) {
			throw new IllegalStateException("native encoder (profile): "
					+ NativeWirehair.describe(status[0]));
		}
		// Cloned so that later changes to the caller's array cannot alter this encoder's profile.
		return new NativeV2Encoder(h, descriptor.clone(), message, null, off);
	}

	/**
	 * Raw-mode creation over a caller-owned off-heap buffer: the codec reads the
	 * message in place. The buffer must stay untouched while this encoder lives;
	 * {@link #close()} does NOT free it.
	 */
	public static NativeV2Encoder create(ByteBuffer message, int off, long messageBytes, int blockBytes) {
		if (!NativeWirehair.supportsDirect()) {
			throw new IllegalStateException("native Wirehair without direct-buffer support");
		}
		// The codec reads the buffer in place, which only a direct buffer allows.
		if (!message.isDirect()) {
			throw new IllegalArgumentException("direct buffer required");
		}
		byte[] desc = new byte[32];
		int[] status = new int[1];
		long h = NativeWirehair.encoderCreateDirect(message, off, messageBytes, blockBytes, desc, status);
		if (h == 0) {
			throw new IllegalStateException("native encoder (direct): "
					+ NativeWirehair.describe(status[0]));
		}
		return new NativeV2Encoder(h, desc, null, message, off);
	}

	/** Profile-mode over a caller-owned off-heap buffer. */
	public static NativeV2Encoder create(ByteBuffer message, int off, byte[] descriptor) {
		if (!NativeWirehair.supportsDirect()) {
			throw new IllegalStateException("native Wirehair without direct-buffer support");
		}
		if (!message.isDirect()) {
			throw new IllegalArgumentException("direct buffer required");
		}
		V2Profile p = V2Profile.fromDescriptor(descriptor);
		// Checks against capacity, not limit, so the caller's position and limit don't matter.
		if (off + p.messageBytes > message.capacity()) {
			throw new IllegalArgumentException("message range");
		}
		int[] status = new int[1];
		long h = NativeWirehair.encoderCreateProfileDirect(message, off, descriptor, status);
		if (h == 0) {
			throw new IllegalStateException("native encoder (direct, profile): "
					+ NativeWirehair.describe(status[0]));
		}
		return new NativeV2Encoder(h, descriptor.clone(), null, message, off);
	}

	@Override
	public byte[] descriptor() {
		// Returns a copy so callers cannot change the stored descriptor.
		return descriptor.clone();
	}

	@Override
	public int blockCount() {
		return profile.blockCount;
	}

	@Override
	public int blockBytes() {
		return profile.blockBytes;
	}

	@Override
	public int packetBytes(long id) {
		return id >= 0 && id < profile.blockCount ? profile.packetDataBytes((int) id) : profile.blockBytes;
	}

	@Override
	public synchronized int encode(long id, byte[] out, int outOff) {
		// Ids are unsigned 32-bit, so masking turns a negative id into a repair id.
		id &= 0xFFFFFFFFL;
		// Systematic ids are copied straight from the message and never use the handle, so they
		// still work after close.
		if (id < profile.blockCount) {
			int n = profile.packetDataBytes((int) id);
			// e.g. messageOff 16 and block 2 of 4096-byte blocks start at byte 8208.
			int pos = messageOff + (int) id * profile.blockBytes;
			if (message != null) {
				System.arraycopy(message, pos, out, outOff, n);
			} else {
				// off-heap: read through a position-adjusted duplicate (the caller's
				// buffer cursor/limit stay intact); the duplicate's limit is opened to the
				// capacity, since the caller's limit may end before the message does
				ByteBuffer v = direct.duplicate();
				v.limit(v.capacity());
				v.position(pos);
				v.get(out, outOff, n);
			}
			return n;
		}
		if (handle == 0) {
			throw new IllegalStateException("closed");
		}
		// A repair packet is always a full block, so out needs blockBytes of room.
		if (out.length - outOff < profile.blockBytes) {
			throw new IllegalArgumentException("output too small");
		}
		int n = NativeWirehair.encode(handle, id, out, outOff);
		// A negative result carries a negated status code.
		if (n < 0) {
			throw new IllegalStateException("native encode: " + NativeWirehair.describe(-n));
		}
		return n;
	}

	@Override
	public synchronized void close() {
		// Repeated calls do nothing, and the message buffer is never freed here.
		if (handle != 0) {
			NativeWirehair.free(handle);
			handle = 0;
		}
	}

	@Override
	protected void finalize() {
		// Releases the native handle if the caller never calls close.
		close();
	}
}
