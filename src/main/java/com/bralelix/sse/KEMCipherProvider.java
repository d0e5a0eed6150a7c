/*
 * Wraps BouncyCastle's ML-KEM key generation, encapsulation and extraction for one variant, which
 * the constructor picks by display name. The chosen index sets two things that must stay in step:
 * the BouncyCastle parameters and the KEMDataModel that supplies the expected byte lengths. Every
 * key or encapsulation passed in goes through checkLength first, and a wrong size becomes a
 * localised IllegalArgumentException. The static encode and decode turn byte arrays into the
 * Base64 or HEX text of the editor's fields and back, and report bad text with a localised
 * message.
 */
package com.bralelix.sse;

import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;
import org.bouncycastle.util.encoders.Hex;

/**
 * ML-KEM (FIPS 203) key encapsulation over BouncyCastle: ML-KEM-512, ML-KEM-768 and ML-KEM-1024,
 * plus the Base64 / HEX text forms the KEM editor shows. Keys and ciphertexts are the raw FIPS 203
 * encodings. Lengths are checked before use, so a key of another variant is refused with a message
 * instead of being misread.
 */
public class KEMCipherProvider {

	/** BouncyCastle's parameters, indexed by {@link KEMDataModel}'s variant constants. */
	private static final MLKEMParameters[] PARAMS = {
		MLKEMParameters.ml_kem_512, MLKEMParameters.ml_kem_768, MLKEMParameters.ml_kem_1024
	};

	/**
	 * Fixed by the constructor; every key, encapsulation and generator this instance builds uses
	 * it.
	 */
	private final MLKEMParameters params;
	/** The KEM editor's model, here only for its table of key and ciphertext lengths. */
	private final KEMDataModel sizes = new KEMDataModel();

	/**
	 * @param alg "ML-KEM-512", "ML-KEM-768" or "ML-KEM-1024"
	 * @throws IllegalArgumentException for any other name
	 */
	public KEMCipherProvider(String alg) {
		// Walks the variant indices from the highest down and stops at the first whose display
		// name equals alg exactly, so matching is case-sensitive.
		int variant = PARAMS.length - 1;
		while (variant >= 0 && !KEMDataModel.getVariantDisplayName(variant).equals(alg)) {
			variant--;
		}
		// An unknown or null name runs the loop down to -1: for "ML-KEM-999" the loop tries 2, 1
		// and 0, then throws here.
		if (variant < 0) {
			throw new IllegalArgumentException("unknown KEM algorithm: " + alg);
		}
		// The same index must select both the parameters and the length table, or checkLength
		// would hold keys to another variant's sizes.
		params = PARAMS[variant];
		sizes.setVariant(variant);
	}

	/**
	 * Generates a new key pair.
	 *
	 * @return {private key, public key}, both encoded
	 */
	public byte[][] generateKeyPair() {
		MLKEMKeyPairGenerator gen = new MLKEMKeyPairGenerator();
		// A new SecureRandom is drawn for each key pair, so nothing random is shared between
		// calls.
		gen.init(new MLKEMKeyGenerationParameters(new SecureRandom(), params));
		AsymmetricCipherKeyPair kp = gen.generateKeyPair();
		// Callers depend on the order: index 0 is the private key and index 1 the public key.
		return new byte[][] {
			((MLKEMPrivateKeyParameters) kp.getPrivate()).getEncoded(),
			((MLKEMPublicKeyParameters) kp.getPublic()).getEncoded()
		};
	}

	/**
	 * Sender side: draws a shared secret and encapsulates it to the receiver's public key.
	 *
	 * @param publicKey the receiver's encoded public key
	 * @return {shared secret (32 bytes), encapsulation to send}
	 * @throws IllegalArgumentException when the key has the wrong length for this variant
	 */
	public byte[][] generateSecrets(byte[] publicKey) {
		// Checked before BouncyCastle sees the bytes, so a wrong-size key fails with the localised
		// message.
		checkLength(publicKey, sizes.getPublicKeyByteLength(), "ssecore.kem.WrongPublicKeyLength");
		MLKEMPublicKeyParameters pub = new MLKEMPublicKeyParameters(params, publicKey);
		// Each call draws a new shared secret, so two calls with the same public key give
		// different secrets and encapsulations.
		SecretWithEncapsulation s = new MLKEMGenerator(new SecureRandom()).generateEncapsulated(pub);
		// Only the encapsulation, at index 1, goes to the receiver; the secret at index 0 stays
		// with the sender.
		return new byte[][] { s.getSecret(), s.getEncapsulation() };
	}

	/**
	 * Receiver side: recovers the shared secret from an encapsulation.
	 *
	 * @param privateKey the receiver's encoded private key
	 * @param encapsulation the sender's encapsulation
	 * @return {shared secret (32 bytes)}
	 * @throws IllegalArgumentException when the key or the encapsulation has the wrong length
	 */
	public byte[][] extractSecret(byte[] privateKey, byte[] encapsulation) {
		// Both lengths are checked before either is used, and the private key is checked first, so
		// with both wrong the user sees the key message.
		checkLength(privateKey, sizes.getSecretKeyByteLength(), "ssecore.kem.WrongPrivateKeyLength");
		checkLength(encapsulation, sizes.getCiphertextByteLength(), "ssecore.kem.WrongEncapsulationLength");
		MLKEMPrivateKeyParameters priv = new MLKEMPrivateKeyParameters(params, privateKey);
		// The single secret is wrapped in a one-element array, giving the same byte[][] shape as
		// the other operations.
		return new byte[][] { new MLKEMExtractor(priv).extractSecret(encapsulation) };
	}

	/**
	 * Encodes bytes as text.
	 *
	 * @param data bytes
	 * @param encoding {@link KEMDataModel#ENCODING_BASE64} (padded) or {@link KEMDataModel#ENCODING_HEX}
	 *        (lower case)
	 * @return the text
	 */
	public static String encode(byte[] data, int encoding) {
		checkEncoding(encoding);
		// checkEncoding has already rejected every other value, so anything that is not HEX is
		// Base64 here.
		return encoding == KEMDataModel.ENCODING_HEX ? Hex.toHexString(data) : Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes text made by {@link #encode}. Whitespace is ignored, so wrapped text decodes.
	 *
	 * @param text Base64 (padded) or HEX (either case)
	 * @param encoding {@link KEMDataModel#ENCODING_BASE64} or {@link KEMDataModel#ENCODING_HEX}
	 * @return the bytes
	 * @throws IllegalArgumentException when the text is not valid in that encoding
	 */
	public static byte[] decode(String text, int encoding) {
		checkEncoding(encoding);
		// Whitespace is removed before the length test, so a wrapped Base64 value is measured
		// without its line breaks. A null text throws NullPointerException here, outside the try,
		// so it is not turned into the localised message.
		String s = text.replaceAll("\\s+", "");
		boolean hex = encoding == KEMDataModel.ENCODING_HEX;
		try {
			// The JDK decoder also takes unpadded text; the editor's fields are always padded, so a
			// length that is not a whole number of 4-char groups means a cut or mistyped value.
			if (!hex && (s.length() & 3) != 0) {
				throw new IllegalArgumentException("unpadded");
			}
			// HEX accepts either case, and Base64 uses the basic alphabet without line separators,
			// which is why the whitespace had to go first.
			return hex ? Hex.decode(s) : Base64.getDecoder().decode(s);
		} catch (RuntimeException e) {
			// Both decoders' own messages are English and technical; the editor shows this one.
			throw new IllegalArgumentException(Encryptor.text(hex ? "ssecore.kem.InvalidHex" : "ssecore.kem.InvalidBase64"), e);
		}
	}

	/**
	 * Guards both encode and decode against an encoding constant other than the two the model
	 * defines.
	 */
	private static void checkEncoding(int encoding) {
		if (encoding != KEMDataModel.ENCODING_BASE64 && encoding != KEMDataModel.ENCODING_HEX) {
			throw new IllegalArgumentException("unknown encoding " + encoding);
		}
	}

	/** The messages reach the user through the KEM editor's error dialog, so they are localised. */
	private static void checkLength(byte[] data, int expected, String key) {
		// A null array is refused like a wrong length and shows up in the message as length 0.
		if (data == null || data.length != expected) {
			throw new IllegalArgumentException(Encryptor.text(key, data == null ? 0 : data.length, expected));
		}
	}
}
