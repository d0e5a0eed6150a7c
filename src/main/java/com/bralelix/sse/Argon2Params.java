/*
 * Holds one Argon2 cost triple that has passed range checks; the factory is the only way to get
 * one, so any instance that reaches Argon2Provider is already within the algorithm's minimums.
 */
package com.bralelix.sse;

/**
 * Cost parameters for {@link Argon2Provider}: iterations (time cost), memory in KiB and
 * parallelism (lanes).
 */
public final class Argon2Params {

	// Read directly by Argon2Provider, the only user, so no getters.
	final int iterations;
	final int memoryKiB;
	final int parallelism;

	/**
	 * Private, so no instance can skip the range check in createCustomParameters.
	 */
	private Argon2Params(int iterations, int memoryKiB, int parallelism) {
		this.iterations = iterations;
		this.memoryKiB = memoryKiB;
		this.parallelism = parallelism;
	}

	/**
	 * Creates a parameter set.
	 *
	 * @param iterations time cost (passes over memory), at least 1
	 * @param memoryKiB memory cost in KiB, at least 8 x parallelism
	 * @param parallelism number of lanes, at least 1
	 * @return the parameters
	 * @throws IllegalArgumentException when a value is out of range
	 */
	public static Argon2Params createCustomParameters(int iterations, int memoryKiB, int parallelism) {
		// Argon2 itself requires these; refusing here names the bad value instead of failing deep in the hash.
		if (iterations < 1 || parallelism < 1 || memoryKiB < 8 * parallelism) {
			throw new IllegalArgumentException("invalid Argon2 parameters: t=" + iterations
					+ " m=" + memoryKiB + "KiB p=" + parallelism);
		}
		// Example: t=3, m=32768, p=2 passes, since 32768 >= 8 x 2 = 16.
		return new Argon2Params(iterations, memoryKiB, parallelism);
	}
}
