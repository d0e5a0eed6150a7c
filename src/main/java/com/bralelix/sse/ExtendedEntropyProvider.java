/*
 * Collects timing, memory, thread and process readings into a SHAKE256 sponge and squeezes out the
 * requested number of bytes. Each reading goes through absorb as eight bytes, low byte first. The
 * only shared state is a call counter, incremented under the class lock, so concurrent calls never
 * absorb the same count.
 */
package com.bralelix.sse;

import java.lang.management.ManagementFactory;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/**
 * Extra entropy gathered inside the JVM, to be mixed with the platform's random sources: CPU timing
 * jitter, high-resolution clocks, memory and thread state, and identity hashes. None of it is
 * relied on alone; it only has to be hard to predict and fast to gather.
 */
public final class ExtendedEntropyProvider {

	/** Timing samples per call; a few hundred microseconds of work at most. */
	private static final int JITTER_SAMPLES = 256;

	/** Distinguishes calls made within one clock tick. */
	private static long callCounter = 0;

	private ExtendedEntropyProvider() {}

	/**
	 * Gathers entropy and returns {@code n} bytes of it, hashed with SHAKE256.
	 *
	 * @param n number of bytes wanted
	 * @return {@code n} bytes
	 */
	public static byte[] getEntropyBytes(int n) {
		SHAKEDigest shake = new SHAKEDigest(256);
		long count;
		synchronized (ExtendedEntropyProvider.class) {
			count = ++callCounter;
		}
		absorb(shake, count);
		absorb(shake, System.nanoTime());
		absorb(shake, System.currentTimeMillis());

		// The run time of a small loop varies with caches, interrupts and scheduling; each delta
		// adds a few unpredictable low bits.
		long prev = System.nanoTime();
		int sink = 0;
		for (int i = 0; i < JITTER_SAMPLES; i++) {
			// The inner loop runs 16 to 31 times depending on the running sink value, so the work
			// between two clock readings changes from sample to sample.
			for (int j = 0; j < 16 + (sink & 15); j++) {
				sink = sink * 31 + j;
			}
			long now = System.nanoTime();
			absorb(shake, now - prev);
			prev = now;
		}
		// Absorbing sink makes the loop's computed result part of the output.
		absorb(shake, sink);

		Runtime rt = Runtime.getRuntime();
		absorb(shake, rt.freeMemory());
		absorb(shake, rt.totalMemory());
		absorb(shake, rt.maxMemory());
		absorb(shake, rt.availableProcessors());
		absorb(shake, Thread.activeCount());
		absorb(shake, Thread.currentThread().getId());
		absorb(shake, System.identityHashCode(new Object()));
		absorb(shake, ProcessHandle.current().pid());
		try {
			// Uptime and collector counts depend on everything the JVM has done so far.
			absorb(shake, ManagementFactory.getRuntimeMXBean().getUptime());
			ManagementFactory.getGarbageCollectorMXBeans().forEach(gc -> {
				absorb(shake, gc.getCollectionCount());
				absorb(shake, gc.getCollectionTime());
			});
			absorb(shake, ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime());
		} catch (Throwable ignore) {
			// The management module may be absent from a trimmed runtime; the rest still counts.
		}
		absorb(shake, System.nanoTime());

		// An n of 0 gives an empty array; a negative n fails here with NegativeArraySizeException.
		byte[] out = new byte[n];
		shake.doFinal(out, 0, n);
		return out;
	}

	private static void absorb(SHAKEDigest d, long v) {
		for (int i = 0; i < 8; i++) {
			// The low byte goes first. Int arguments are widened to long with sign extension, so a
			// negative int contributes 0xFF upper bytes.
			d.update((byte) (v >>> (i * 8)));
		}
	}
}
