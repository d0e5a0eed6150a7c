/*
 * Turns a password and salt into raw key bytes with Argon2id v1.3. Each call builds BouncyCastle
 * parameters from an Argon2Params and runs its own generator, so nothing is cached or shared
 * between calls.
 */
package com.bralelix.sse;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/** Argon2id (version 1.3) key derivation over BouncyCastle. */
public final class Argon2Provider {

	private Argon2Provider() {}

	/**
	 * Derives {@code outLen} bytes with Argon2id v1.3 (no secret, no associated data).
	 *
	 * @param pw password bytes
	 * @param salt salt, at least 8 bytes
	 * @param p cost parameters
	 * @param outLen output length in bytes, at least 4
	 * @return the raw hash
	 */
	public static byte[] Argon2idHash(byte[] pw, byte[] salt, Argon2Params p, int outLen) {
		Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
				.withVersion(Argon2Parameters.ARGON2_VERSION_13)
				.withIterations(p.iterations)
				.withMemoryAsKB(p.memoryKiB)
				.withParallelism(p.parallelism)
				.withSalt(salt)
				.build();
		Argon2BytesGenerator gen = new Argon2BytesGenerator();
		gen.init(params);
		// The generator writes as many bytes as this array holds, so outLen alone sets the result
		// length.
		byte[] out = new byte[outLen];
		gen.generateBytes(pw, out);
		return out;
	}
}
