package com.bralelix.sse.recovery.wirehair;

/**
 * Hot-path peer-block byte operations (XOR accumulate/set, zero test). Optional
 * faster tiers ({@code WordBlockOps}, {@code UnsafeBlockOps}) are loaded reflectively
 * when present; any failure to load or instantiate one is swallowed and the next
 * tier is tried, ending at {@link ByteImpl}.
 */
final class BlockOps {

	interface Impl {
		void xor(byte[] dst, int dOff, byte[] src, int sOff, int len);

		void xorSet(byte[] dst, int dOff, byte[] a, int aOff, byte[] b, int bOff, int len);

		boolean isZero(byte[] a, int off, int len);
	}

	/**
	 * Tier order: word -> unsafe -> byte. Each candidate must <em>pass a self-test</em>
	 * (including misaligned offsets) before it is trusted - a silently wrong tier would
	 * corrupt data. If every candidate fails, {@link ByteImpl} is used.
	 */
	private static final Impl IMPL = pick();
	/**
	 * True when a faster tier passed its self-test.
	 */
	private static final boolean WORD_PATH = !(IMPL instanceof ByteImpl);

	private static Impl pick() {
		// The first candidate that passes wins, so this order sets the preference.
		for (String name : new String[] {"WordBlockOps", "UnsafeBlockOps"}) {
			// Names a sibling class in this package, e.g. ...wirehair.WordBlockOps.
			String className = BlockOps.class.getName().replace("BlockOps", name);
			Impl candidate = probe(className);
			if (candidate != null) {
				return candidate;
			}
		}
		return new ByteImpl();
	}

	/** Reflect, instantiate, then verify against a fixed vector set; null = not usable. */
	private static Impl probe(String className) {
		// Any Throwable, such as a missing class or a linkage error, just disqualifies the tier.
		try {
			Impl impl = (Impl) Class.forName(className).getDeclaredConstructor().newInstance();
			byte[] a = new byte[24];
			byte[] b = new byte[24];
			for (int i = 0; i < a.length; i++) {
				a[i] = (byte) (i * 7 + 1);
				b[i] = (byte) (i * 13 + 5);
			}
			byte[] d = a.clone();
			impl.xor(d, 0, b, 0, d.length);
			for (int i = 0; i < d.length; i++) {
				if (d[i] != (byte) (a[i] ^ b[i])) {
					return null;
				}
			}
			// Offsets 1, 2 and 3 misalign the three ranges against each other, so a tier that
			// assumes aligned starts fails here.
			impl.xorSet(d, 1, a, 2, b, 3, 20);
			for (int i = 0; i < 20; i++) {
				if (d[1 + i] != (byte) (a[2 + i] ^ b[3 + i])) {
					return null;
				}
			}
			// Both answers are checked: a holds a nonzero byte (a[0] = 1), and a fresh array is
			// all zeros.
			if (impl.isZero(a, 0, a.length) || !impl.isZero(new byte[24], 0, 24)) {
				return null;
			}
			return impl;
		} catch (Throwable t) {
			return null;
		}
	}

	private BlockOps() {
	}

	static boolean hasWordPath() {
		return WORD_PATH;
	}

	/** The active tier's class name (diagnostics). */
	static String implName() {
		return IMPL.getClass().getSimpleName();
	}

	static void xor(byte[] dst, int dOff, byte[] src, int sOff, int len) {
		IMPL.xor(dst, dOff, src, sOff, len);
	}

	static void xorSet(byte[] dst, int dOff, byte[] a, int aOff, byte[] b, int bOff, int len) {
		IMPL.xorSet(dst, dOff, a, aOff, b, bOff, len);
	}

	static boolean isZero(byte[] a, int off, int len) {
		return IMPL.isZero(a, off, len);
	}

	/** Pure byte tier - always available (also the fallback). */
	static final class ByteImpl implements Impl {

		@Override
		public void xor(byte[] dst, int dOff, byte[] src, int sOff, int len) {
			for (int i = 0; i < len; i++) {
				dst[dOff + i] ^= src[sOff + i];
			}
		}

		@Override
		public void xorSet(byte[] dst, int dOff, byte[] a, int aOff, byte[] b, int bOff, int len) {
			for (int i = 0; i < len; i++) {
				dst[dOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
			}
		}

		@Override
		public boolean isZero(byte[] a, int off, int len) {
			for (int i = 0; i < len; i++) {
				if (a[off + i] != 0) {
					return false;
				}
			}
			return true;
		}
	}
}
