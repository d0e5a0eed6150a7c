package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;

/**
 * Arithmetic over GF(2^8) with generator polynomial 0x14D. Multiply/divide use a
 * full 64 KiB product table (mask-indexed, so no zero/log special cases), and the
 * peer-block byte operations are delegated to {@link BlockOps}.
 */
final class Gf256 {

	static final int POLYNOMIAL = 0x14D; // x^8 + x^6 + x^3 + x^2 + 1

	/**
	 * 1025 entries because log sums can reach 512 + 512 = 1024 (see LOG[0]).
	 */
	private static final int[] EXP = new int[1025];
	private static final int[] LOG = new int[256];
	private static final byte[] MUL = new byte[256 * 256];
	private static final byte[] DIV = new byte[256 * 256];
	private static final int[] INV = new int[256];

	static {
		// log(0) = 512 sends any EXP[la + lb] with a zero operand into 512..1024, which stays 0.
		LOG[0] = 0x200;
		EXP[0] = 1;
		for (int j = 1; j < 255; ++j) {
			int next = EXP[j - 1] * 2;
			if (next >= 256) {
				next ^= POLYNOMIAL;
			}
			EXP[j] = next;
			LOG[EXP[j]] = j;
		}
		EXP[255] = EXP[0];
		// Logs of nonzero values run 1..255 (LOG[1] = 255, not 0), so sums can reach 510.
		LOG[EXP[255]] = 255;
		for (int j = 256; j < 510; ++j) {
			EXP[j] = EXP[j % 255];
		}
		// 510 = 2 * 255, which is g^0 = 1; entries 511 and above stay 0 for the zero case.
		EXP[510] = 1;

		for (int y = 1; y < 256; ++y) {
			int logY = LOG[y];
			// Dividing adds 255 - log y, the log of y's inverse; y = 1 gives 0.
			int logYn = 255 - logY;
			int base = y << 8;
			for (int x = 1; x < 256; ++x) {
				int logX = LOG[x];
				MUL[base + x] = (byte) EXP[logX + logY];
				DIV[base + x] = (byte) EXP[logX + logYn];
			}
		}
		// y == 0 stays zero from the default initialization.

		for (int x = 0; x < 256; ++x) {
			// Row 0 of DIV is all zero, so inv(0) returns 0 rather than failing.
			INV[x] = div(1, x);
		}
	}

	private Gf256() {
	}

	static int mul(int x, int y) {
		// Row y, column x; masking keeps any int argument inside the 64 KiB table.
		return MUL[((y & 0xFF) << 8) | (x & 0xFF)] & 0xFF;
	}

	static int div(int x, int y) {
		return DIV[((y & 0xFF) << 8) | (x & 0xFF)] & 0xFF;
	}

	static int inv(int x) {
		return INV[x & 0xFF];
	}

	// raw table views for per-byte inner loops; EXP is doubled so EXP[la + lb] needs no modulo
	static int expTable(int i) {
		return EXP[i];
	}

	static int logTable(int i) {
		return LOG[i];
	}

	// ---- bulk ops over block bytes (see BlockOps) ----

	/** dst(including offset) ^= src. */
	static void xor(byte[] dst, int dOff, byte[] src, int sOff, int len) {
		BlockOps.xor(dst, dOff, src, sOff, len);
	}

	/** dst = a ^ b over three equal ranges. */
	static void xorSet(byte[] dst, int dOff, byte[] a, int aOff, byte[] b, int bOff, int len) {
		BlockOps.xorSet(dst, dOff, a, aOff, b, bOff, len);
	}

	/** dst ^= y*src (0 and 1 take cheap paths). */
	static void mulAdd(byte[] dst, int dOff, int y, byte[] src, int sOff, int len) {
		y &= 0xFF;
		if (y == 0) {
			return;
		}
		// Multiplying by 1 is a plain XOR, which goes to the faster block tier.
		if (y == 1) {
			BlockOps.xor(dst, dOff, src, sOff, len);
			return;
		}
		int base = y << 8;
		for (int i = 0; i < len; ++i) {
			dst[dOff + i] ^= MUL[base + (src[sOff + i] & 0xFF)];
		}
	}

	/** dst = y*dst in place. */
	static void mulInPlace(byte[] dst, int dOff, int y, int len) {
		y &= 0xFF;
		if (y == 1) {
			return;
		}
		if (y == 0) {
			Arrays.fill(dst, dOff, dOff + len, (byte) 0);
			return;
		}
		int base = y << 8;
		for (int i = 0; i < len; ++i) {
			dst[dOff + i] = MUL[base + (dst[dOff + i] & 0xFF)];
		}
	}
}
