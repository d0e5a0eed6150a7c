/*
 * Provides CTR encryption through a native library when it can be loaded, using the same cipher
 * codes and counter rule as the Java engine. The library is loaded once when the class
 * initialises, and every entry point checks that result first, so a missing library shows up as
 * false or an IllegalStateException rather than a link error. encryptByteArrayCTR hands the whole
 * array to the native routine and turns a non-zero status into an exception. checkCipher builds
 * fixed test inputs, compares the native output with BouncyCastle's CTR cipher, then confirms that
 * a second pass restores the input.
 */
package com.bralelix.sse;

import java.util.Arrays;

import org.bouncycastle.crypto.modes.SICBlockCipher;

/**
 * The Java side of the native cipher engine in the {@code pwncenc} library: CTR-mode encryption for
 * the same cipher codes and with the same counter rule as {@link EncryptorPI}, byte for byte.
 *
 * <p>The library is not required. When it cannot be loaded the class says so through
 * {@link #isNativeCodeAvailable()}, and callers stay on the Java path; none of the checks throws.</p>
 */
public class EncryptorNC {

	/**
	 * Evaluated once at class initialisation; every later check reads this flag, and the load is
	 * never retried.
	 */
	private static final boolean LOADED = load();

	private static boolean load() {
		try {
			// Catching Throwable covers UnsatisfiedLinkError and SecurityException, so class
			// initialisation itself never fails.
			System.loadLibrary("pwncenc");
			return true;
		} catch (Throwable t) {
			// Missing library, wrong architecture or a security manager: all mean "use Java".
			return false;
		}
	}

	/**
	 * CTR-XORs {@code len} bytes of {@code data} from {@code off} in place.
	 *
	 * @return 0 on success, a non-zero engine status otherwise
	 */
	private static native int ctrXorNative(byte[] nonce, byte[] key, byte[] data, int off, int len, int algCode);

	/** Creates the engine; it keeps no state between calls. */
	public EncryptorNC() {}

	/**
	 * Whether the {@code pwncenc} library was loaded. Says nothing about whether it works on this
	 * CPU; see {@link #isNativeCodeUsable()}.
	 *
	 * @return true when the library is loaded
	 */
	public static boolean isNativeCodeAvailable() {
		return LOADED;
	}

	/**
	 * Whether the native engine is loaded and has passed {@link NativeCipherProbe}'s crash-isolated
	 * check on this machine. The first call may start the probe's child JVM; the verdict is cached.
	 *
	 * @return true when the native path may be used
	 */
	public static boolean isNativeCodeUsable() {
		try {
			// The && short-circuits, so the probe is never started when the library is absent; any
			// error from the probe also yields false.
			return LOADED && NativeCipherProbe.isUsable();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Native counterpart of {@link EncryptorPI#encryptByteArrayCTR}: same arguments, same output,
	 * and likewise works in place.
	 *
	 * @param nonce initial counter block, one block of the cipher
	 * @param key raw key
	 * @param data input, overwritten with the output
	 * @param algCode cipher code 0..8
	 * @return {@code data}, now holding the output
	 * @throws IllegalStateException when the library is not loaded or the native engine reports a failure
	 */
	public byte[] encryptByteArrayCTR(byte[] nonce, byte[] key, byte[] data, int algCode) {
		if (!LOADED) {
			throw new IllegalStateException("native library 'pwncenc' not loaded");
		}
		// The whole array is passed from offset 0, so the native side overwrites data in place, as
		// the Java engine does.
		int status = ctrXorNative(nonce, key, data, 0, data.length, algCode);
		if (status != 0) {
			throw new IllegalStateException("pwncenc CTR failed for cipher " + algCode + " (status " + status + ")");
		}
		return data;
	}

	/**
	 * Checks one cipher of the native engine against the Java implementation: the native output
	 * must equal BouncyCastle's byte for byte, and running it again must give the input back. The
	 * nonce's low half is all ones, so the counter carry across the block is exercised, and the
	 * length ends in a partial block.
	 *
	 * <p>Never consults {@link #isNativeCodeUsable()}: the probe's child JVM calls this method, and
	 * asking for the verdict here would start another child.</p>
	 *
	 * @param code cipher code 0..8
	 * @param blockBytes block (and nonce) length in bytes
	 * @param keyBytes key length in bytes
	 * @return true when both checks pass; false on any mismatch, error, or when the library is absent
	 */
	public boolean checkCipher(int code, int blockBytes, int keyBytes) {
		if (!LOADED) {
			return false;
		}
		try {
			byte[] key = pattern(keyBytes, 0x3B + code);
			byte[] nonce = pattern(blockBytes, 0x11 * (code + 1));
			// For a 16-byte block this sets bytes 8 to 15 to 0xFF, so the first counter increment
			// carries into byte 7.
			Arrays.fill(nonce, blockBytes / 2, blockBytes, (byte) 0xFF);
			// For a 16-byte block the length is 16*37+5 = 597, that is 37 whole blocks and 5
			// trailing bytes.
			byte[] plain = pattern(blockBytes * 37 + 5, code * 7 + 1);

			SICBlockCipher ref = CipherProvider.getCTRCipher(true, nonce, key, code);
			byte[] expected = new byte[plain.length];
			ref.processBytes(plain, 0, plain.length, expected, 0);

			// Cloned because the call overwrites its argument, and plain must survive for the
			// round-trip comparison.
			byte[] got = encryptByteArrayCTR(nonce, key, plain.clone(), code);
			if (!Arrays.equals(expected, got)) {
				return false;
			}
			// got is overwritten in place, so back is the same array; CTR applied twice with the
			// same nonce and key gives the input again.
			byte[] back = encryptByteArrayCTR(nonce, key, got, code);
			return Arrays.equals(plain, back);
		} catch (Throwable t) {
			// A missing symbol or a refused key counts as a failed check, never as a crash of the caller.
			return false;
		}
	}

	private static byte[] pattern(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// Only the low 8 bits are kept, so pattern(3, 5) gives 5, 172, and 339 cast to byte,
			// which is 83.
			b[i] = (byte) (i * 167 + seed);
		}
		return b;
	}
}
