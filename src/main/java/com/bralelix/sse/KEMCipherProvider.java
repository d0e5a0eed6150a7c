package com.bralelix.sse;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.ResourceBundle;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

/**
 * ML-KEM (FIPS 203) key encapsulation over BouncyCastle: ML-KEM-512, ML-KEM-768 and ML-KEM-1024,
 * plus the Base64 / HEX text forms the KEM editor shows. Keys and ciphertexts are the raw FIPS 203
 * encodings. Lengths are checked before use, so a key of another variant is refused with a message
 * instead of being misread.
 */
public class KEMCipherProvider {

	/** Encoding code for padded Base64. */
	public static final int ENCODING_BASE64 = 0;
	/** Encoding code for hexadecimal. */
	public static final int ENCODING_HEX = 1;

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final MLKEMParameters params;
	private final int publicKeyBytes, privateKeyBytes, encapsulationBytes;

	/**
	 * @param alg "ML-KEM-512", "ML-KEM-768" or "ML-KEM-1024"
	 * @throws IllegalArgumentException for any other name
	 */
	public KEMCipherProvider(String alg) {
		if ("ML-KEM-512".equals(alg)) {
			params = MLKEMParameters.ml_kem_512;
			publicKeyBytes = 800; privateKeyBytes = 1632; encapsulationBytes = 768;
		} else if ("ML-KEM-768".equals(alg)) {
			params = MLKEMParameters.ml_kem_768;
			publicKeyBytes = 1184; privateKeyBytes = 2400; encapsulationBytes = 1088;
		} else if ("ML-KEM-1024".equals(alg)) {
			params = MLKEMParameters.ml_kem_1024;
			publicKeyBytes = 1568; privateKeyBytes = 3168; encapsulationBytes = 1568;
		} else {
			throw new IllegalArgumentException("unknown KEM algorithm: " + alg);
		}
	}

	/**
	 * Generates a new key pair.
	 *
	 * @return {private key, public key}, both encoded
	 */
	public byte[][] generateKeyPair() {
		MLKEMKeyPairGenerator gen = new MLKEMKeyPairGenerator();
		gen.init(new MLKEMKeyGenerationParameters(new SecureRandom(), params));
		AsymmetricCipherKeyPair kp = gen.generateKeyPair();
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
		checkLength(publicKey, publicKeyBytes, "ssecore.kem.WrongPublicKeyLength");
		MLKEMPublicKeyParameters pub = new MLKEMPublicKeyParameters(params, publicKey);
		SecretWithEncapsulation s = new MLKEMGenerator(new SecureRandom()).generateEncapsulated(pub);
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
		checkLength(privateKey, privateKeyBytes, "ssecore.kem.WrongPrivateKeyLength");
		checkLength(encapsulation, encapsulationBytes, "ssecore.kem.WrongEncapsulationLength");
		MLKEMPrivateKeyParameters priv = new MLKEMPrivateKeyParameters(params, privateKey);
		return new byte[][] { new MLKEMExtractor(priv).extractSecret(encapsulation) };
	}

	/**
	 * Encodes bytes as text.
	 *
	 * @param data bytes
	 * @param encoding {@link #ENCODING_BASE64} (padded) or {@link #ENCODING_HEX} (lower case)
	 * @return the text
	 */
	public static String encode(byte[] data, int encoding) {
		if (encoding == ENCODING_HEX) {
			char[] c = new char[data.length * 2];
			for (int i = 0; i < data.length; i++) {
				c[2 * i] = HEX[(data[i] >> 4) & 0xF];
				c[2 * i + 1] = HEX[data[i] & 0xF];
			}
			return new String(c);
		}
		checkEncoding(encoding);
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes text made by {@link #encode}. Whitespace is ignored, so wrapped text decodes.
	 *
	 * @param text Base64 (padded) or HEX (either case)
	 * @param encoding {@link #ENCODING_BASE64} or {@link #ENCODING_HEX}
	 * @return the bytes
	 * @throws IllegalArgumentException when the text is not valid in that encoding
	 */
	public static byte[] decode(String text, int encoding) {
		String s = text.replaceAll("\\s+", "");
		if (encoding == ENCODING_HEX) {
			if ((s.length() & 1) != 0) {
				throw new IllegalArgumentException(message("ssecore.kem.InvalidHex"));
			}
			byte[] b = new byte[s.length() / 2];
			for (int i = 0; i < b.length; i++) {
				int hi = Character.digit(s.charAt(2 * i), 16);
				int lo = Character.digit(s.charAt(2 * i + 1), 16);
				if (hi < 0 || lo < 0) {
					throw new IllegalArgumentException(message("ssecore.kem.InvalidHex"));
				}
				b[i] = (byte) ((hi << 4) | lo);
			}
			return b;
		}
		checkEncoding(encoding);
		// The JDK decoder also takes unpadded text; the editor's fields are always padded, so a
		// length that is not a whole number of 4-char groups means a cut or mistyped value.
		if ((s.length() & 3) != 0) {
			throw new IllegalArgumentException(message("ssecore.kem.InvalidBase64"));
		}
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(message("ssecore.kem.InvalidBase64"), e);
		}
	}

	private static void checkEncoding(int encoding) {
		if (encoding != ENCODING_BASE64 && encoding != ENCODING_HEX) {
			throw new IllegalArgumentException("unknown encoding " + encoding);
		}
	}

	private static void checkLength(byte[] data, int expected, String key) {
		if (data == null || data.length != expected) {
			throw new IllegalArgumentException(message(key)
					.replace("<1>", String.valueOf(data == null ? 0 : data.length))
					.replace("<2>", String.valueOf(expected)));
		}
	}

	/** The exception messages reach the user through the KEM editor's error dialog, so they are localised. */
	private static String message(String key) {
		try {
			return ResourceBundle.getBundle("rescore.SSEBaseEngineText", Locale.getDefault()).getString(key);
		} catch (RuntimeException e) {
			return key;
		}
	}
}
