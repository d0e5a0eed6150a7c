package com.bralelix.sse.pwgen;

import com.bralelix.sse.ExtendedEntropyProvider;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.crypto.prng.ThreadedSeedGenerator;

/**
 * Secure random source for password generation.
 *
 * <p>Output is a platform {@link SecureRandom} stream XORed with a SHAKE256
 * stream seeded from several independent entropy sources.
 *
 */
public final class SecureEntropySource {

	/**
	 * Also the length of the seed drawn from ExtendedEntropyProvider, and equal to the 64-byte
	 * output of SHA3-512.
	 */
	private static final int TSG_SEED_BYTES = 64;

	/* Cached TSG seed, initialized once per JVM session. */
	private static byte[] tsgSeedCache = null;

	private final SecureRandom streamA;
	private final SHAKEDigest streamB;

	private static long instanceCounter = 0;

	public SecureEntropySource() {
		this(null);
	}

	/**
	 * @param externalEntropy optional additional entropy. May be {@code null}.
	 */
	public SecureEntropySource(byte[] externalEntropy) {
		// Seeding order below: cached TSG seed, provider bytes, OS seed, time, then the instance
		// counter. All of them are hashed into one 64-byte seed.
		this.streamA = createPlatformRandom();

		SHA3Digest accumulator = new SHA3Digest(512);
		absorb(accumulator, getTsgSeed());
		absorb(accumulator, ExtendedEntropyProvider.getEntropyBytes(TSG_SEED_BYTES));
		absorb(accumulator,
				SecureRandom.getSeed(32)); // OS seed entropy
		absorb(accumulator, longToBytes(System.nanoTime())); // timestamp
		absorb(accumulator, longToBytes(nextInstanceCounter())); // distinct per instance

		if (externalEntropy != null && externalEntropy.length > 0) {
			absorb(accumulator, externalEntropy);
		}

		// Sized to match the SHA3-512 output that doFinal writes.
		byte[] seed = new byte[TSG_SEED_BYTES];
		accumulator.doFinal(seed, 0);

		this.streamB = new SHAKEDigest(256);
		streamB.update(seed, 0, seed.length);
		// The seed is cleared once SHAKE256 has absorbed it. From here on only the digest state
		// holds it.
		Arrays.fill(seed, (byte) 0);

		/* streamA (platform PRNG) is the primary entropy source.
		 * streamB provides cryptographic mixing (SHAKE256 from TSG + ExtendedEntropyProvider + OS seed + nanoTime + external entropy).
		 * nextBytes() XORs both streams, so security holds if EITHER stream is unpredictable.
		 * The per-instance counter and nanoTime give distinct seeds across instances. */

	}

	/**
	 * Fill {@code out} with secure random bytes: {@code out[i] = streamA ^ streamB}.
	 */
	public void nextBytes(byte[] out) {
		streamA.nextBytes(out);

		// The mask has the same length as out. A zero-length request draws nothing from either
		// stream.
		byte[] mask = new byte[out.length];
		streamB.doOutput(mask, 0, mask.length);

		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) (out[i] ^ mask[i]);
		}
		Arrays.fill(mask, (byte) 0);
	}

	/**
	 * Return a uniform random {@code int} in {@code [0, bound)}.
	 *
	 * <p>Uses rejection sampling to avoid modulo bias for bounds that are
	 * not powers of two.
	 *
	 * @param bound exclusive upper bound, must be &gt; 0
	 */
	public int nextInt(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("bound must be positive: " + bound);
		}
		if (bound == 1) return 0;

		/* Number of bits needed to represent values in [0, bound). */
		int bits = 32 - Integer.numberOfLeadingZeros(bound - 1);
		int byteCount = (bits + 7) / 8;
		// bits is at most 31 for a positive int bound. Using MAX_VALUE avoids 1 << 31, which would
		// turn the mask negative.
		int mask = bits >= 31 ? Integer.MAX_VALUE : (1 << bits) - 1;

		byte[] buf = new byte[byteCount];
		try {
			while (true) {
				nextBytes(buf);
				int v = 0;
				for (int i = 0; i < byteCount; i++) {
					v = (v << 8) | (buf[i] & 0xFF);
				}
				v &= mask;
				if (v < bound) return v;
			}
		} finally {
			Arrays.fill(buf, (byte) 0);
		}
	}

	/**
	 * Fisher-Yates in-place shuffle of {@code array}.
	 * Uses {@link #nextInt(int)} to avoid modulo bias.
	 */
	public void shuffle(char[] array) {
		for (int i = array.length - 1; i > 0; i--) {
			// j may equal i, so an element can stay where it is. That is required for every
			// permutation to be equally likely.
			int j = nextInt(i + 1);
			char tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
		}
	}

	/** Reset the internal SHAKE256 stream, zeroing its state. */
	public void dispose() {
		// Only streamB is reset here.
		streamB.reset();
	}

	// ------------------------------------------------------------------ private helpers

	/**
	 * Obtain a platform {@link SecureRandom}.
	 *
	 * <p>Prefers the {@code "DRBG"} algorithm; falls back to
	 * {@code new SecureRandom()} where it is not available.
	 */
	private static SecureRandom createPlatformRandom() {
		try {
			// Throws when the DRBG algorithm is not offered, and that case falls through to the
			// default constructor.
			return SecureRandom.getInstance("DRBG");
		} catch (Exception e) {
			// DRBG unavailable
			return new SecureRandom();
		}
	}

	/**
	 * Return (and lazily initialize) the cached TSG seed.
	 *
	 * <p>{@code ThreadedSeedGenerator} is slow, so the seed is generated once
	 * per JVM session rather than once per instance.
	 */
	private static synchronized byte[] getTsgSeed() {
		if (tsgSeedCache == null) {
			// The cached array is shared by all instances and is only read, never modified.
			tsgSeedCache = new ThreadedSeedGenerator().generateSeed(TSG_SEED_BYTES, true);
		}
		return tsgSeedCache;
	}

	private static synchronized long nextInstanceCounter() {
		// Synchronized so that concurrent constructors never get the same counter value.
		return instanceCounter++;
	}

	private static void absorb(SHA3Digest digest, byte[] data) {
		// A null contribution is skipped instead of failing the constructor.
		if (data == null) return;
		digest.update(data, 0, data.length);
	}

	private static byte[] longToBytes(long v) {
		byte[] out = new byte[8];
		// Big-endian. For example, 0x0102 ends as out[6] = 0x01 and out[7] = 0x02, with the
		// leading bytes 0.
		for (int i = 7; i >= 0; i--) {
			out[i] = (byte) (v & 0xFF);
			v >>= 8;
		}
		return out;
	}
}
