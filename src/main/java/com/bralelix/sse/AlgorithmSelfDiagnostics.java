package com.bralelix.sse;

import io.lktk.NativeBlake3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.params.Blake3Parameters;

/**
 * Startup cryptographic self-diagnostics ("self-tests"). Verifies with KATs
 * (Known-Answer Tests, fixed inputs + expected outputs) that the cipher, KDF and hash
 * implementations Paranoia Encryption uses produce the expected result on this machine.
 *
 * <p>When the native file-encryption engine ("pwncenc") is present and usable, every bundled
 * cipher (AES-CTR plus RC6, Serpent, Blowfish, Twofish, GOST, Blowfish448, Threefish-1024 and
 * SHACAL2) is checked natively against the Java implementation. A failure there is reported
 * like any other failed check.</p>
 *
 * <p>BLAKE3 keyed is tested on the pure-Java backend and, if available, on the native module.
 * The self-test also reports the selected AES backend and the availability of the native
 * upscaler model used for carrier super-resolution.</p>
 *
 * <p>On any failure, {@link #runStartupGateOrExit()} shows a warning and terminates the
 * process.</p>
 */
public final class AlgorithmSelfDiagnostics {

	private AlgorithmSelfDiagnostics() {}

	/**
	 * Set before the tests run, so later calls return at once, even when the first run
	 * crashed or is still in progress.
	 */
	private static volatile boolean gateDone = false;

	// [symmetric cipher] AES-256-CTR (NIST SP 800-38A F.5.5)
	private static final String AES_KEY_HEX = "603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4";
	/**
	 * The nonce is the initial 16-byte counter block. The plaintext is four 16-byte blocks, so the
	 * expected output is 64 bytes (128 hex chars).
	 */
	private static final String AES_NONCE_HEX = "f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff";
	private static final String AES_PT_HEX = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";
	private static final String AES_EXP_HEX = "601ec313775789a5b7a7f504bbf3d228f443e3ca4d62b59aca84e990cacaf5c52b0930daa23de94ce87017ba2d84988ddfc9c58db67aada613c2dd08457941a6";

	/** One symmetric-cipher KAT: expected CTR output for 256 bytes of xorshift32(code+1) plaintext,
	 *  with the key filled with 0x42 and the nonce filled with 0x17. */
	private static final class CipherKat {
		/**
		 * code selects the cipher in both encryptByteArrayCTR and checkCipher. AES uses code 0 and
		 * so has no entry here.
		 */
		final int code, keyBits, blockBits;
		final String name, katHex;
		/**
		 * Affects only the label shown in the report. The same encryptByteArrayCTR call is made
		 * either way.
		 */
		final boolean decryptOnly;
		CipherKat(int code, int keyBits, int blockBits, String name, boolean decryptOnly, String katHex) {
			this.code = code; this.keyBits = keyBits; this.blockBits = blockBits;
			this.name = name; this.decryptOnly = decryptOnly; this.katHex = katHex;
		}
	}

	/**
	 * Each katHex is 512 hex chars, the 256-byte output. The same array drives both the native
	 * check and the Java check.
	 */
	private static final CipherKat[] CIPHER_KATS = {
		new CipherKat(1, 256, 128, "RC6-256", false,
			"be6b3a738a227f859c1ccec305dd499cec136bf0113c5224acda4d2413ba3bc4943399a481f690b936e710dafc952f566f0d2ca86859c4997c56291736ac7a7d0982c6d350655b560201eaaa0a10e6027d8d7d8fcf2d506967c93fa9d803162e3f46b478cd8b950a1b6bbd4d9c8e49020593e47a49b35f7a1ece986f9182043cc96699ed46ff074d3ebfa0e9eb053c6e719ac7abbbbc562a852f6fc49f48a3505c3cd91153c82638706d0b3cbf0b0cd5555e9be4340394e1850e0329e04c0cac08a0738ae20cd2e22bf2ee572e4c25495e729b051c4e33633c675680e0222b85a0c312e23617f488ee302f14e2f83826cbc3d16899bfde4b2622fa5912da8020"),
		new CipherKat(2, 256, 128, "Serpent-256 (tnepres)", false,
			"94b7042f676d1d4e7642657bd5921cb727950b097617bdc1883e5d34e8b1c9f27960752ce588b4ad95678f9623ccb9f5b7a01d44bce2d6c9c30888b4d91cb860f185a59663cee33d8dd48a637ab6877f013b171e5db04f3fd1181cfbb401dcf096bba70717d895fc6e32b170dc40ee42143563402bb1605395a4c458e13d5bc3fd6802c6bec06e34a932e1edd3ddd67645629997ba12fb34bb717724fad94f4474b25070961304279d5564b61ed7d9bfd9581c134473af1c28c17968d87cfc514d6cd1894ad4db477339e6254c781fdca72bb66ff32d0ab55139bd7c5a4b0f2cbe56158875c8419973a8fb0c517a8fd407e0cd3578e8c75f571b848eb19857bb"),
		new CipherKat(3, 256, 64, "Blowfish-256", true,
			"026e8bd16058a369407dc8adff1c64d5db4fe895603dd07f9a096c9d23e71350e509d9386e3435f7175093478108d301d93266fb8bc49dab1bb91fec187a3a4bde0bd40c85d7e5ab3f48f2691bec7ea12fd7a4dadb2d858421866aad75ded7fd625d06daae4f07d324a2747ec8b85dd8a409c795cac3662bc9417b603e45d393a00ae6d1eba662823e0324e85e7e287aaa8893942aa580ace6f59a1e63759ea4edc59ed5c34bc37a129c760fe7a4918febfd18e9938425939a33b419744aa44deb346521d81e7061a9c1614ca3df34750b1274034ed0ad644e0b976b616b008449f3f60141bea76ca3fbe36468e0ef599e431313cf1ad6299e1af73d0aa9f64e"),
		new CipherKat(4, 256, 128, "Twofish-256", false,
			"150cf0d050c8dbecf6c88136cad58dd1f8fa7a6a429af2e989144647c80008e10d26599ca0335b3d73b702490e6034ee815ca6b2ebfbd6364c3f60538b9fbadb19beda819a552e6b6fef092a84dcf43a0ddb9e73bd754d5090bf83cb276a1cb9cf36e1d77dfbbfbac783cf51aefbeab88b8b67ae7b826aae1efe4f83f199a3bcdeb1e1094008668fc2ee74cdd2369ebb8293735fd95235172d709b133857d2f245958ad2716c77d7cd6f570d05a4a76024561ff63dd31e34892a0bf4e5a92ce1a60ddc28533c9bc139e478b723d11de1bf796c26b31dc34867f1f1a87b028665bb33479aa603818d8ddd9bacae306edcfc9cf76d5b8eb78cbb395fd986c78ff7"),
		new CipherKat(5, 256, 64, "GOST28147-256", true,
			"9db3b9be000590afcef5bdc3abf973d4559477b44d3f7123b07541a939407ca7218bd3f6fc6727bd016c8c219f475c52ca80a0b8e610ce88986f8a8b712c33c86135db98a85bb4318d7ea1a343ba321d746957f5fff1b81f963e81b88c6c22630115b173582728c809979e04869b25370a5be0ffd2bbc480bf2c93b3cf4bc54ea3fd3025144c4e1b39a0f396f6b67b2080077126ba5c4f218d1dbf4506e26262fff4a6623198f605ccc8e8c4b20178bec50cb46fd09ccee1eb0d6444359b8b554ba299ce4ae5265fce39bf3e40ef23bc94dd05bda4aafb014b22f9b4b01b73b7e04f0c84ec908f41eafd807d26262dead2701ebde096992fa1339fe2471c1c89"),
		new CipherKat(6, 448, 64, "Blowfish-448", false,
			"616dcc98ababe06d4f32c9a77c96af9a6cb84c17db6cb1a98f44cd4cd8008733355a04a6b671ae2db2cfc5d614e2ca613844c7380bbbdefcaf945d98b8d3464e988b821071968c49f3b61b5770bb30a7a66121b002e2d19af7730a4735a55765b4f4abeaadc4a29d1e26944f7fb195dd283f52174be0436e365201bbf7cf08571914ba4cb921dfcb6b94a1e2cc26c5c6055539fa2bfa793ffaca97af85ce9eb06867b5129e00021bc373e927b4246c5dce1449b01df1d06e0f1a11fe263e5df47599d1845346c8892958bf7791810763ddfe423b1102745dcffd62727b22d4e3bcf2963901eb148655915dfa5c7b226d980f3d1ce40631c276b59be12d5c789c"),
		new CipherKat(7, 1024, 1024, "Threefish-1024", false,
			"e5c34b7cb272adc89edd8da523e8a7446e02df9b1dad4eb1aa3deb584cb8ea0276b94cc9235eb5fb761d64eba0b03b6ae9e7306eb68d458e4585aa7d681f261ee0c430b2c241681225da32e3765dfee110bf55a77b7a222628edc9fb7eb884206dcfb0f8220652b4691fccc9c98aabd7d4a0ed8f89332405880adfe400b6d3c3825c1fa23c853dc47bd4b54294c3f1a3edc2be40df0e955b4fa66e5d8645077f7b1c7ca9fd50910eb9f1ce68b196d2b079bee73849076eba33e4549568d5572bf313fe6c331f4f0c7c96f34129e04508074af779efc81f2b9b97a3913cf4753fc0ecfd21f39f809a012739e47a32efff23b617dac7f4cc9184c8bd6244aac554"),
		new CipherKat(8, 512, 256, "SHACAL2-512", false,
			"5bfd14e615c42bb7ecfa3c0c0d57a301b84b7350398a1d932b7ff5d14a895b3845b43161d1f90de5ea0132858d9169bd970123491dfe3e77332f765cf9e8f14cf9984c2dd7f77ee73981b21f100163a60aed1d0f86db5a2cd676bd9892af19b9e2ef05948c495f5051ff77a66db674329604dd112ac3e32007bd8bb79e92f2b5d93887ea7b1568e1a4c4aeadf2be8bca147fe005b0f9e9b334925ea7d510295adf52ecbaf7031eb7e069fd61f11ad0248b869f1ee477f85140f3bfcaf536998299622099c87e88015bb115968f1f85d07ca2d234ad9d7b9e3780264225d44e067b0b31e7aa637011dbfc43a86023a82c1a0bd566a0dfcda0496da4c36039bd21"),
	};

	// [KDF] scrypt + Argon2
	private static final String SCRYPT_EXP_HEX = "fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b3731622eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640"; // RFC 7914 #2
	private static final String ARGON2_EXP_HEX = "3f4b5b47518aa69d2c11c071b7e1fb7330518aefacc826ff4be45c162b0c944f"; // fixed vector
	// [MAC] BLAKE3
	private static final String BLAKE3_EMPTY_EXP_HEX = "af1349b9f5f9a1a6a0404dea36dcc9499bcb25c9adc112b7cc9a93cae41f3262"; // unkeyed, len=0
	/**
	 * The seed 0xC0FFEE is nonzero, so xorshift32 keeps it as given. The native keyed check below
	 * must pass the same seed to match this value.
	 */
	private static final String BLAKE3_KEYED_EXP_HEX = "143aeeb13063c2d12de72353a663074220ba904127b9b35cb227a92f5c5b8b58"; // keyed key=0x5555.., xorshift32(1024)

	/**
	 * value is cast to a byte, so only its low 8 bits are stored.
	 */
	private static byte[] filled(int n, int value) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/** Deterministic pseudo-random fill (xorshift32), so the test inputs are always the same. */
	private static byte[] xorshift32(int n, int seed) {
		byte[] b = new byte[n];
		// Only seed 0 is replaced. Any other seed, including negative ones, is used unchanged.
		int s = seed == 0 ? 0xDEAD_BEEF : seed; // xorshift would otherwise stay zero forever
		for (int i = 0; i < n; i++) {
			s ^= s << 13;
			s ^= s >>> 17;
			s ^= s << 5;
			// Keeps the low 8 bits of each state. For example, state 0x12345678 gives the byte
			// 0x78.
			b[i] = (byte) (s & 0xFF);
		}
		return b;
	}

	private static byte[] hexToBytes(String hex) {
		// An odd trailing character is dropped. A non-hex pair throws NumberFormatException.
		int len = hex.length() / 2;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	private static String bytesToHex(byte[] b) {
		// "(null)" never equals a hex constant, so a null result counts as a failure in check().
		if (b == null) return "(null)";
		StringBuilder s = new StringBuilder(b.length * 2);
		for (byte x : b) {
			s.append(Character.forDigit((x >> 4) & 0xF, 16));
			s.append(Character.forDigit(x & 0xF, 16));
		}
		return s.toString();
	}

	/** Runs all self-tests and appends a human-readable report to {@code log}. */
	public static List<String> run(StringBuilder log) {
		List<String> failures = new ArrayList<>();
		// An array lets the static helpers increment the shared counters in place.
		int[] tally = { 0, 0 }; // [0]=passed, [1]=failed
		long t0 = System.currentTimeMillis();

		log.append("=== Paranoia Encryption Engine - Launch Self-Test (v").append("17.3.43").append(") ===\n");

		// Suppress the JDK AES detection warning while the self-test runs; the report below shows the verdict.
		JdkAesCtr.setDetectionSuppressed(true);

		// ---------------------------------------------------------------
		// 1) Native file-encryption engine ("pwncenc"): every bundled cipher
		//    (AES-CTR + RC6/Serpent/Blowfish/Twofish/GOST/Blowfish448/Threefish-1024/SHACAL2)
		//    is checked natively against the Java implementation.
		// ---------------------------------------------------------------
		boolean ncTestable = false; // the native engine is present and usable
		// The section header is always logged, whichever branch is taken.
		log.append("-- Native symmetric ciphers (pwncenc, FE only) --\n");
		if (!EncryptorNC.isNativeCodeAvailable()) {
			// No native engine: the Java file engine is used; not a failure.
			log.append("  [skip] native library 'pwncenc' not present - the file (FE) engine uses the Java cipher path\n");
		} else if (!EncryptorNC.isNativeCodeUsable()) {
			// Loaded but not usable on this CPU: the Java path is used; not a failure.
			log.append("  [fallback] native library present but NOT usable on this CPU - using the Java cipher path\n");
			log.append("             ").append(NativeCipherProbe.getStatusReport()).append('\n');
		} else {
			ncTestable = true;
			log.append("  native library present & verified (").append(NativeCipherProbe.getStatusReport())
			   .append(")\n");
			log.append("  testing every cipher (native vs PI: byte-identical + round-trip)\n");
			EncryptorNC nc = new EncryptorNC();
			// AES: code 0, 32 key bytes, 16 block bytes.
			ncCheck(nc, "AES-256 (native)", 0, 32, 16, log, failures, tally);
			for (CipherKat c : CIPHER_KATS) {
				ncCheck(nc, c.name + " (native)", c.code, c.keyBits / 8, c.blockBits / 8, log, failures, tally);
			}
		}

		// ---------------------------------------------------------------
		// 1b) Native BLAKE3 module - detection
		// ---------------------------------------------------------------
		boolean nativeBlake3 = false;
		// Any Throwable, such as a link error, is treated as "not available" and does not count as
		// a failure.
		try { nativeBlake3 = NativeBlake3.isNativeCodeAvailable(); } catch (Throwable ignore) {}

		// Keep the detection warning suppressed only when both the native cipher engine and native BLAKE3 are in use.
		if (!ncTestable || !nativeBlake3) {
			JdkAesCtr.setDetectionSuppressed(false);
		}

		// ---------------------------------------------------------------
		// 2) AES backend / symmetric ciphers
		// ---------------------------------------------------------------
		log.append("-- AES backend (the AES-256 KAT below is run on the selected backend) --\n");
		String aesTag;
		try {
			log.append("  ").append(JdkAesCtr.getBackendReport()).append('\n');
			// The tag only labels the AES KAT below. The KAT itself runs through EncryptorPI
			// whichever tag is chosen.
			aesTag = JdkAesCtr.isAvailable() ? " [via JDK AES-NI]" : " [via BouncyCastle]";
		} catch (Throwable t) {
			log.append("  AES backend: BouncyCastle (backend detection error: ").append(t).append(")\n");
			aesTag = " [via BouncyCastle]";
		}
		log.append("-- Symmetric ciphers (CTR, known-answer) --\n");

		// [AES] NIST SP 800-38A F.5.5 (AES-256-CTR)
		final byte[] aesKey = hexToBytes(AES_KEY_HEX);
		// These parse calls sit outside check(). A bad constant would throw out of run() and be
		// reported as a crash by runStartupGateOrExit.
		final byte[] aesNonce = hexToBytes(AES_NONCE_HEX);
		final byte[] aesPt = hexToBytes(AES_PT_HEX);
		check("AES-256 (NIST SP 800-38A F.5)" + aesTag, AES_EXP_HEX, new BytesOp() {
			public byte[] run() {
				// A copy is passed so aesPt itself is never handed to the encryptor.
				return new EncryptorPI().encryptByteArrayCTR(aesNonce, aesKey, aesPt.clone(), 0);
			}
		}, log, failures, tally);

		// [ciphers] every cipher: 256 bytes in CTR mode, key filled with 0x42, nonce filled with 0x17,
		// xorshift32(code+1) plaintext.
		for (final CipherKat c : CIPHER_KATS) {
			check(c.name + (c.decryptOnly ? " (decrypt-only)" : ""), c.katHex, new BytesOp() {
				public byte[] run() {
					// Key and nonce lengths follow the cipher. For example, Blowfish-448 gets a
					// 56-byte key and an 8-byte nonce, and Threefish-1024 gets a 128-byte key and
					// a 128-byte nonce.
					byte[] key = filled(c.keyBits / 8, 66);   // "BBBB..."
					byte[] nonce = filled(c.blockBits / 8, 23);
					// Codes 1..8 give seeds 2..9, never 0, so the 0xDEAD_BEEF fallback is not used
					// here.
					byte[] pt = xorshift32(256, c.code + 1);
					return new EncryptorPI().encryptByteArrayCTR(nonce, key, pt, c.code);
				}
			}, log, failures, tally);
		}
		log.append("   (Paranoia C4-2048 is a cascade of Threefish-1024 / Serpent / AES / SHACAL-2 - validated via those.)\n");

		// ---------------------------------------------------------------
		// 3) Key derivation (scrypt + Argon2)
		// ---------------------------------------------------------------
		log.append("-- Key derivation --\n");
		// [scrypt] RFC 7914 Test Vector #2 (N=1024, r=8, p=16)
		check("scrypt (RFC 7914 #2, N=1024 r=8 p=16)", SCRYPT_EXP_HEX, new BytesOp() {
			public byte[] run() throws Throwable {
				// getBytes(String) declares a checked UnsupportedEncodingException, which is why
				// this run() declares Throwable. The 64-byte output matches the 128 hex chars of
				// SCRYPT_EXP_HEX.
				return SCrypt.generate(
					"password".getBytes("UTF-8"), "NaCl".getBytes("UTF-8"), 1024, 8, 16, 64);
			}
		}, log, failures, tally);

		// [Argon2] fixed vector (Argon2id -> raw hash)
		check("Argon2id (KAT, t=2 m=64KiB p=2)", ARGON2_EXP_HEX, new BytesOp() {
			public byte[] run() {
				// Password is 32 bytes of 0x01 and salt is 16 bytes of 0x02. The 32-byte output
				// must match the 64 hex chars of ARGON2_EXP_HEX.
				return Argon2Provider.Argon2idHash(filled(32, 0x01), filled(16, 0x02),
					Argon2Params.createCustomParameters(2, 64, 2), 32);
			}
		}, log, failures, tally);

		// ---------------------------------------------------------------
		// 4) BLAKE3 - used by the engine as a MAC
		// ---------------------------------------------------------------
		log.append("-- BLAKE3 (engine MAC) --\n");

		// [BLAKE3] unkeyed, zero-length input
		check("BLAKE3 unkeyed (official empty-input vector)", BLAKE3_EMPTY_EXP_HEX, new BytesOp() {
			public byte[] run() {
				Blake3Digest d = new Blake3Digest();
				// Sized from the digest's default output, which must be 32 bytes to match the
				// 64-hex-char expectation.
				byte[] o = new byte[d.getDigestSize()];
				d.doFinal(o, 0);
				return o;
			}
		}, log, failures, tally);

		// [BLAKE3] keyed, pure-Java - 1 KB input, 32 B key
		check("BLAKE3 keyed (KAT, pure-Java)", BLAKE3_KEYED_EXP_HEX, new BytesOp() {
			public byte[] run() {
				Blake3Digest d = new Blake3Digest();
				d.init(Blake3Parameters.key(filled(32, 0x55)));
				// Key is 32 bytes of 0x55 and the message is 1024 bytes.
				byte[] m = xorshift32(1024, 0xC0FFEE);
				d.update(m, 0, m.length);
				byte[] o = new byte[32];
				d.doFinal(o, 0);
				return o;
			}
		}, log, failures, tally);

		// [BLAKE3] same vector via the native module, if present
		if (nativeBlake3) {
			// Runs only when the native module was detected. Otherwise a skip line is logged and
			// neither tally changes.
			check("BLAKE3 keyed (KAT, native module)", BLAKE3_KEYED_EXP_HEX, new BytesOp() {
				public byte[] run() throws Throwable {
					NativeBlake3 h = NativeBlake3.createHasher(filled(32, 0x55));
					// 0x00C0FFEE is the same value as the Java check's 0xC0FFEE, so both backends hash
					// identical input.
					h.update(xorshift32(1024, 0x00C0FFEE));
					return h.getOutput();
				}
			}, log, failures, tally);
		} else {
			log.append("   [skip] BLAKE3 keyed (native module not installed - using pure-Java)\n");
		}

		// ---------------------------------------------------------------
		// 5) AI carrier upscaler - status report only; not a cryptographic check and never a failure.
		// ---------------------------------------------------------------
		log.append("-- AI carrier upscaler (super-resolution; optional, steganography only) --\n");
		try {
			// The upscaler status only ever goes to the log, never to failures or the tally.
			boolean up = NativeUpscaler.isNativeCodeAvailable();
			log.append(up ? "  [ok]  " : "  [off] ").append("AI resize model ")
				.append(up ? "loaded" : "NOT loaded").append(": ").append(NativeUpscaler.getStatusReport()).append('\n');
		} catch (Throwable t) {
			log.append("  [off] AI resize model status unavailable: ").append(t).append('\n');
		}

		// Restore normal JDK AES detection behaviour for the engine.
		JdkAesCtr.setDetectionSuppressed(false);

		long ms = System.currentTimeMillis() - t0;
		log.append(String.format("Self-test: %d passed, %d failed (%d ms)\n",
				tally[0], tally[1], ms));
		return failures;
	}

	private interface BytesOp { byte[] run() throws Throwable; }

	private static void check(String name, String expectedHex, BytesOp op,
			StringBuilder log, List<String> failures, int[] tally) {
		boolean ok = false;
		String detail = "";
		try {
			byte[] got = op.run();
			// bytesToHex yields lowercase. Comparing case-insensitively also accepts uppercase
			// constants.
			ok = bytesToHex(got).equalsIgnoreCase(expectedHex);
			if (!ok) {
				String g = bytesToHex(got);
				// Shows at most the first 32 hex chars (16 bytes) of the wrong output.
				detail = " (got " + g.substring(0, Math.min(32, g.length())) + (g.length() > 32 ? "..." : "") + ")";
			}
		} catch (Throwable t) {
			// The message part is left out when the exception has none.
			detail = " (" + t.getClass().getSimpleName()
					+ (t.getMessage() != null ? ": " + t.getMessage() : "") + ")";
		}
		log.append("  [").append(ok ? "PASS" : "FAIL").append("] ").append(name)
		   .append(ok ? "" : detail).append('\n');
		if (ok) {
			tally[0]++;
		} else {
			tally[1]++;
			failures.add(name + detail);
		}
	}

	/** Native counterpart of {@link #check}: asks the engine to verify {@code code} natively
	 *  against the Java implementation. */
	private static void ncCheck(EncryptorNC nc, String name, int code, int keyBytes, int blockBytes,
			StringBuilder log, List<String> failures, int[] tally) {
		boolean ok = false;
		String detail = "";
		try {
			// checkCipher takes blockBytes before keyBytes, the reverse of this method's own
			// parameter order. An exception leaves ok false, so it is recorded as a failure.
			ok = nc.checkCipher(code, blockBytes, keyBytes);
		} catch (Throwable t) {
			detail = " (" + t.getClass().getSimpleName()
					+ (t.getMessage() != null ? ": " + t.getMessage() : "") + ")";
		}
		log.append("  [").append(ok ? "PASS" : "FAIL").append("] ").append(name)
		   .append(ok ? "" : detail).append('\n');
		if (ok) { tally[0]++; } else { tally[1]++; failures.add(name + detail); }
	}

	/**
	 * Runs the self-tests and prints the report to standard output. On failure it also prints
	 * the details to standard error, shows a warning dialog and TERMINATES the process.
	 * Runs only once per process.
	 */
	public static void runStartupGateOrExit() {
		// This check and the assignment below are not one atomic step. The volatile flag only
		// makes the write visible to other threads.
		if (gateDone) return;
		gateDone = true;

		StringBuilder log = new StringBuilder();
		List<String> failures;
		try {
			failures = run(log);
		} catch (Throwable t) { // a crashed self-test counts as a failed one
			failures = new ArrayList<>();
			failures.add("self-test crashed: " + t);
			log.append("Self-test CRASHED: ").append(t).append('\n');
			JdkAesCtr.setDetectionSuppressed(false); // run() did not reach its own restore
		}
		// The report is printed before any exit, so it is visible even when the process
		// terminates.
		System.out.print(log);
		System.out.flush();

		if (!failures.isEmpty()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Paranoia Encryption cannot start safely:\n");
			msg.append("a cryptographic self-test FAILED, so this build may be corrupted\n");
			msg.append("or incompatible with this system. Do NOT use it to encrypt data.\n\n");
			msg.append("Failed checks:\n");
			for (String f : failures) msg.append("   - ").append(f).append('\n');
			// Printed to stderr first, so the details survive when no dialog can be shown.
			System.err.println(msg);
			try {
				// The dialog is modal, so the exit below waits until the user dismisses it. In a
				// headless environment the call throws instead and the exit still follows.
				JOptionPane.showMessageDialog(null, msg.toString(),
					"Self-Test Failed", JOptionPane.ERROR_MESSAGE);
			} catch (Throwable ignore) {
				// GUI may not be available - exiting is still mandatory
			}
			// Exit status 2 marks a failed or crashed self-test.
			System.exit(2);
		}
	}
}
