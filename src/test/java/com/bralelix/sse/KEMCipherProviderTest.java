/*
 * Checks the ML-KEM wrapper at all three parameter sets. Sender and receiver must derive the same
 * 32-byte secret, and keys of another set must be refused. The Base64 (mode 0) and hex (mode 1)
 * decoders must reject malformed input.
 */
package com.bralelix.sse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class KEMCipherProviderTest {

	@Test
	void senderAndReceiverAgreeForEachVariant() {
		for (String alg : new String[] { "ML-KEM-512", "ML-KEM-768", "ML-KEM-1024" }) {
			KEMCipherProvider receiver = new KEMCipherProvider(alg);
			// keys[0] is used as the receiver's private key and keys[1] as the public key handed
			// to the sender; sent[1] travels back for extraction.
			byte[][] keys = receiver.generateKeyPair();
			byte[][] sent = new KEMCipherProvider(alg).generateSecrets(keys[1]);
			byte[][] got = receiver.extractSecret(keys[0], sent[1]);
			assertEquals(32, sent[0].length, alg);
			assertArrayEquals(sent[0], got[0], alg);
		}
	}

	@Test
	void keyOfAnotherVariantIsRefused() {
		byte[][] keys512 = new KEMCipherProvider("ML-KEM-512").generateKeyPair();
		KEMCipherProvider kem768 = new KEMCipherProvider("ML-KEM-768");
		assertThrows(IllegalArgumentException.class, () -> kem768.generateSecrets(keys512[1]));
		assertThrows(IllegalArgumentException.class, () -> kem768.extractSecret(keys512[0], new byte[1088]));
	}

	@Test
	void malformedBase64IsRejected() {
		assertThrows(IllegalArgumentException.class, () -> KEMCipherProvider.decode("QUJD*A==", 0));
		assertThrows(IllegalArgumentException.class, () -> KEMCipherProvider.decode("QUJDRA=", 0));
		// Line breaks inside Base64 are accepted, while a bad character or missing padding is not.
		assertArrayEquals(new byte[] { 'A', 'B', 'C', 'D' }, KEMCipherProvider.decode("QUJD\nRA==", 0));
	}

	@Test
	void malformedHexIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> KEMCipherProvider.decode("0aG1", 1));
		// Odd-length hex is refused rather than padded.
		assertThrows(IllegalArgumentException.class, () -> KEMCipherProvider.decode("0a1", 1));
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xF1 }, KEMCipherProvider.decode("0aF1", 1));
	}
}
