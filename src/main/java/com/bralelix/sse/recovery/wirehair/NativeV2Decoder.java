/*
 * Feeds packets into a native decoder handle until the codec reports the message solved, dropping
 * repeated ids before they reach native code. Once decoded, the first recovery call copies the
 * whole message out of native code once, into a heap array or an off-heap NativeBuffer. Later
 * block, packet and message reads are served from that copy, and repair packets are rebuilt by an
 * encoder created over it. Public methods that touch this state are synchronized, and close frees
 * the handle, that encoder and the native buffer.
 */
package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * Native V2 decoder over a 32-byte descriptor. In heap mode, systematic blocks are
 * kept as they stream in, so {@link #recoverBlock} can return them without
 * materializing the recovered message.
 */
public final class NativeV2Decoder implements WirehairDecoder {

	private long handle;
	private final byte[] descriptor;
	private final V2Profile profile;
	private final int k;
	private final int bb;
	private final boolean offHeap;
	private final byte[][] systematic;
	// long (unsigned 32-bit) ids
	private final HashSet<Long> seen = new HashSet<>();
	private boolean decoded;
	private byte[] recovered;
	private NativeBuffer recoveredNative;
	private NativeV2Encoder regen;

	public NativeV2Decoder(byte[] descriptor) {
		this(descriptor, false);
	}

	/**
	 * {@code offHeap}: the recovered message stays in native memory and is copied out
	 * on demand by {@link #recoverBlock} and {@link #recover}. The caller must
	 * {@link #close} the decoder to free it.
	 */
	public NativeV2Decoder(byte[] descriptor, boolean offHeap) {
		if (!NativeWirehair.isAvailable()) {
			throw new IllegalStateException("native Wirehair unavailable");
		}
		if (offHeap && !NativeWirehair.supportsDirect()) {
			throw new IllegalStateException("native Wirehair without direct-buffer support");
		}
		this.profile = V2Profile.fromDescriptor(descriptor);
		this.descriptor = descriptor.clone();
		this.k = profile.blockCount;
		this.bb = profile.blockBytes;
		this.offHeap = offHeap;
		// Off-heap mode keeps no copies of systematic blocks, so recoverBlock skips its fast path
		// there.
		this.systematic = offHeap ? null : new byte[k][];
		int[] status = new int[1];
		this.handle = NativeWirehair.decoderCreate(this.descriptor, status);
		if (handle == 0) {
			throw new IllegalStateException("native decoder: " + NativeWirehair.describe(status[0]));
		}
	}

	@Override
	public long messageBytes() {
		return profile.messageBytes;
	}

	@Override
	public int blockCount() {
		return k;
	}

	@Override
	public int blockBytes() {
		return bb;
	}

	@Override
	public int packetBytes(long id) {
		// Ids below k use the profile's per-block data size; every other id, including all repair
		// ids, is a full block of bb bytes.
		return id >= 0 && id < k ? profile.packetDataBytes((int) id) : bb;
	}

	@Override
	public synchronized boolean addPacket(long id, byte[] data, int off, int len) {
		// Masking maps a negative id to its unsigned value, so -1 becomes 4294967295, a repair id.
		id &= 0xFFFFFFFFL;
		// The length check runs before the decoded check, so a wrong-sized packet throws even
		// after decoding has finished.
		if (len != packetBytes(id)) {
			throw new IllegalArgumentException("packet " + id
					+ ": expected " + packetBytes(id) + " bytes, got " + len);
		}
		if (decoded) {
			return true;
		}
		if (handle == 0) {
			throw new IllegalStateException("closed");
		}
		// The id is recorded before the native call; a repeat returns false without reaching the
		// codec.
		if (!seen.add(id)) {
			return false;
		}
		// The bytes are copied because the caller's array is not held beyond this call.
		if (id < k && systematic != null) {
			byte[] block = new byte[len];
			System.arraycopy(data, off, block, 0, len);
			systematic[(int) id] = block;
		}
		// A result of 0 means the solve is complete, 1 means more packets are needed, and anything
		// else is an error status.
		int r = NativeWirehair.decode(handle, id, data, off, len);
		if (r == 0) {
			decoded = true;
			return true;
		}
		if (r == 1) {
			return false; // accepted, solve not yet complete
		}
		throw new IllegalStateException("native decode: " + NativeWirehair.describe(r)
				+ " (inconsistent or corrupt packet set)");
	}

	@Override
	public boolean isDecoded() {
		return decoded;
	}

	private void ensureRecovered() {
		if (recovered != null || recoveredNative != null) {
			return;
		}
		if (!decoded) {
			throw new IllegalStateException("not decoded");
		}
		if (offHeap) {
			// On a length mismatch the buffer is closed before throwing; a negative result is a
			// negated status code.
			NativeBuffer nb = NativeBuffer.allocate(profile.messageBytes);
			long got = NativeWirehair.recoverDirect(handle, nb.buffer(), 0);
			if (got != profile.messageBytes) {
				nb.close();
				throw new IllegalStateException("native recover: "
						+ (got < 0 ? NativeWirehair.describe((int) -got) : "short output"));
			}
			recoveredNative = nb;
			return;
		}
		byte[] out = new byte[(int) profile.messageBytes];
		long got = NativeWirehair.recover(handle, out, 0);
		if (got != profile.messageBytes) {
			throw new IllegalStateException("native recover: "
					+ (got < 0 ? NativeWirehair.describe((int) -got) : "short output"));
		}
		recovered = out;
	}

	@Override
	public synchronized int recoverBlock(int id, byte[] out, int outOff) {
		int n = profile.packetDataBytes(id);
		// fast path: a block that streamed in systematically is valid without anything else
		if (systematic != null) {
			byte[] have = systematic[id];
			if (have != null) {
				System.arraycopy(have, 0, out, outOff, n);
				return n;
			}
		}
		ensureRecovered();
		if (recovered != null) {
			// Block id starts at id*bb in the message, so with bb = 1024 block 3 is read from
			// offset 3072.
			System.arraycopy(recovered, id * bb, out, outOff, n);
		} else {
			// off-heap: read the region through a position-adjusted duplicate (no
			// message-sized byte[] ever created)
			ByteBuffer v = recoveredNative.buffer().duplicate();
			v.position(id * bb);
			v.get(out, outOff, n);
		}
		return n;
	}

	@Override
	public synchronized int recoverPacket(long id, byte[] out, int outOff) {
		id &= 0xFFFFFFFFL;
		if (id < k) {
			return recoverBlock((int) id, out, outOff);
		}
		ensureRecovered();
		// The encoder is built once over the recovered message and reused for every later repair
		// id.
		if (regen == null) {
			regen = recovered != null
					? NativeV2Encoder.create(recovered, 0, descriptor)
					: NativeV2Encoder.create(recoveredNative.buffer(), 0, descriptor);
		}
		return regen.encode(id, out, outOff);
	}

	@Override
	public synchronized void recover(byte[] out, int outOff) {
		ensureRecovered();
		if (recovered != null) {
			System.arraycopy(recovered, 0, out, outOff, recovered.length);
		} else {
			ByteBuffer v = recoveredNative.buffer().duplicate();
			v.position(0);
			v.get(out, outOff, (int) profile.messageBytes);
		}
	}

	@Override
	public synchronized void close() {
		// Each resource is nulled or zeroed after freeing, so a second close does nothing.
		if (handle != 0) {
			NativeWirehair.free(handle);
			handle = 0;
		}
		if (regen != null) {
			regen.close();
			regen = null;
		}
		if (recoveredNative != null) {
			recoveredNative.close();
			recoveredNative = null;
		}
	}

	@Override
	protected void finalize() {
		// Because close can run more than once, this call is harmless after an explicit close.
		close();
	}
}
