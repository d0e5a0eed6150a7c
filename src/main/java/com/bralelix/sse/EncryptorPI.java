/*
 * Encrypts or decrypts a byte array in place in CTR mode. By cipher code it chooses between the
 * JDK AES path and a BouncyCastle counter-mode cipher from CipherProvider.
 */
package com.bralelix.sse;

import org.bouncycastle.crypto.modes.SICBlockCipher;

/**
 * The pure-Java cipher engine: CTR-mode encryption for every cipher code of {@link CipherProvider}.
 * AES (code 0) takes the JDK's hardware-accelerated path when {@link JdkAesCtr#isAvailable()} says it
 * is both correct and faster here; the output is identical either way.
 */
public class EncryptorPI {

	/** Creates the engine; it keeps no state between calls. */
	public EncryptorPI() {}

	/**
	 * Encrypts (or, CTR being symmetric, decrypts) {@code data} in CTR mode. The whole nonce is the
	 * initial counter block, incremented big-endian per block.
	 *
	 * <p>The work is done in place: {@code data} is overwritten with the result, which is also
	 * returned (same array, same length), so large buffers are never copied.</p>
	 *
	 * @param nonce initial counter block, one block of the cipher (e.g. 16 bytes for AES, 128 for Threefish-1024)
	 * @param key raw key (e.g. 32 bytes for AES, 56 for Blowfish-448)
	 * @param data input, overwritten with the output
	 * @param algCode cipher code 0..8
	 * @return {@code data}, now holding the output
	 * @throws IllegalArgumentException for an unknown code or a key/nonce the cipher refuses
	 */
	public byte[] encryptByteArrayCTR(byte[] nonce, byte[] key, byte[] data, int algCode) {
		// The JDK path is taken only for code 0 with a 16-byte nonce; an AES nonce of any other
		// length falls through to CipherProvider, which may refuse it.
		if (algCode == 0 && nonce.length == 16 && JdkAesCtr.isAvailable()) {
			JdkAesCtr.ctrXorInPlace(nonce, key, data);
			return data;
		}
		SICBlockCipher c = CipherProvider.getCTRCipher(true, nonce, key, algCode);
		// Input and output are the same array at the same offset, so the keystream is XORed over
		// the data in place.
		c.processBytes(data, 0, data.length, data, 0);
		return data;
	}
}
