/*
 * Encrypts and decrypts texts and files under a password. A master key is derived once for each
 * salt and KDF setting, and each message or file draws its own cipher and MAC keys from that key
 * and its header. Nothing is released before its MAC has verified. Text goes through optional
 * compression, CTR encryption and a MAC, then into Base62 or Base64. Files are zipped (optionally
 * zstd-packed) and streamed through chunked CTR encryption into a sink that feeds the file, the
 * MAC and the recovery writer at once. Decryption first repairs damage from the recovery overlay,
 * then verifies the whole MAC in one pass and decrypts in a second pass. The password and
 * master-key cache are per-instance state guarded by synchronized methods; the static settings are
 * shared by every instance.
 */
package com.bralelix.sse;

import com.bralelix.sse.recovery.BlockCrcCheckInputStream;
import com.bralelix.sse.recovery.RecoveryContainer;
import com.bralelix.sse.recovery.RecoveryEmbedded;
import com.bralelix.sse.recovery.RecoveryParams;
import com.bralelix.sse.recovery.RecoveryThreads;
import com.bralelix.sse.recovery.RecoveryVerifier;
import com.bralelix.sse.recovery.RecoveryWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.params.Blake3Parameters;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.LZMAOutputStream;

import com.bralelix.steganography.jpeg.RawImage;
import com.bralelix.steganography.stego.Steganogram;


/**
 * Text and file encryption engine.
 *
 * <h3>Keys</h3>
 * A 32-byte master key is derived from the password and a random 16-byte salt with Argon2id (or
 * scrypt). Each message or file then gets a fresh random nonce, and its cipher key and MAC key are
 * drawn from keyed BLAKE3 (key = master key) over its whole header, so one master key serves many
 * messages without ever reusing a keystream. An instance keeps the master keys it derived (one
 * per salt) until {@link #wipeMasterKeys()}, so repeated operations do not pay the KDF again.
 *
 * <h3>Header</h3>
 * <pre>
 * [version 1][cipher code][KDF id][KDF p1][KDF p2][KDF p3][type][salt 16][nonce n]
 * </pre>
 * Argon2id (id 1): p1 = iterations, p2 = log2 of the memory in KiB, p3 = lanes. scrypt (id 2):
 * p1 = log2 N, p2 = r, p3 = p. The nonce is min(block, 16) random bytes; the initial counter
 * block is the nonce followed by zeros up to the cipher's block size. The type is the text
 * codec (0 stored, 1 LZMA, 2 {@link #altCompression}) or, for a file, the archive kind (0 ZIP,
 * 1 zstd-compressed ZIP).
 *
 * <h3>Text message</h3>
 * {@code [header][ciphertext][32-byte keyed BLAKE3 MAC over header and ciphertext]}, as Base62
 * ({@link HybridBase62}) or Base64 text.
 *
 * <h3>Encrypted file</h3>
 * {@code ["ENC"][header][ciphertext][recovery container, optional][32-byte MAC]}. The MAC covers
 * everything before the container (the protected bytes); the container is the embedded form that
 * {@link RecoveryWriter} writes, so {@code protectedLength == length - 32 - containerLength}.
 */
public class Encryptor {

	/**
	 * Alternative text compression (text codec 2). A static field, so it is registered once for
	 * every instance; null leaves codec 2 falling back to LZMA.
	 */
	public static volatile CompressionPlugin altCompression;

	/**
	 * Text codec used when encrypting: 1 = LZMA (org.tukaani:xz), 2 = {@link #altCompression}.
	 * Read at encrypt time only; decryption takes the codec from the message.
	 */
	public static volatile int textCompressionCodec = 1;

	/**
	 * Codec the last text encryption actually used: "LZMA", "Kanzi" (the alternative plugin), or
	 * null when the text was stored uncompressed because compressing did not make it smaller.
	 */
	public static volatile String lastTextCompressionMethod;

	/**
	 * Read by every text() call; volatile, so a setLocale made on one thread is seen by engine
	 * threads.
	 */
	private static volatile Locale locale = Locale.getDefault();

	private static final String BUNDLE = "rescore.SSEBaseEngineText";

	/**
	 * checkHeader compares the first header byte with this, and any other value makes a header
	 * unreadable.
	 */
	static final int VERSION = 1;
	private static final byte[] FILE_MAGIC = { 'E', 'N', 'C' };
	static final int MAC_BYTES = 32;
	private static final int SALT_BYTES = 16;
	/**
	 * Seven one-byte fields (version, cipher, KDF id, three KDF parameters, type) plus the salt
	 * make 23 bytes before the nonce.
	 */
	private static final int FIXED_HEADER_BYTES = 7 + SALT_BYTES;

	static final int KDF_ARGON2ID = 1;
	static final int KDF_SCRYPT = 2;
	// Argon2id t=3, 32 MiB, 2 lanes; scrypt N=2^15, r=8, p=1 (also 32 MiB). Both are recorded in
	// every header, so raising them later keeps old data readable.
	private static final int[] ARGON2_SETTINGS = { 3, 15, 2 };
	/**
	 * The same byte means different things per KDF: p2 = 15 stands for 2^15 KiB in Argon2 but r =
	 * 8 in scrypt. Only newHeader and masterKeyFor interpret these bytes, each by the KDF id.
	 */
	private static final int[] SCRYPT_SETTINGS = { 15, 8, 1 };
	/** Headers may ask for at most this much KDF memory, so a forged one cannot exhaust the heap. */
	private static final long MAX_KDF_MEMORY = 256L * 1024 * 1024;

	static final int CODEC_STORED = 0;
	static final int CODEC_LZMA = 1;
	static final int CODEC_ALT = 2;

	/** Output encoding of {@link #encryptString}: {@link HybridBase62}, letters and digits only. */
	public static final int ENCODING_BASE62 = 0;
	/** Output encoding of {@link #encryptString}: standard, padded Base64. */
	public static final int ENCODING_BASE64 = 1;

	/**
	 * Values of a file header's type byte; decryption switches on this byte to decide whether to
	 * zstd-unpack before unzipping.
	 */
	private static final int ARCHIVE_ZIP = 0;
	private static final int ARCHIVE_ZSTD_ZIP = 1;
	/** Whole-archive zstd works in memory, so it is only used below this size. */
	private static final long ZSTD_MAX_INPUT = 256L * 1024 * 1024;

	/** File data is encrypted in chunks of this size, a multiple of every cipher's block. */
	private static final int CHUNK = 1 << 20;

	/**
	 * One generator, shared by all instances, supplies every salt and nonce.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final int algorithmCode;
	private final int compressionLevel;
	private final int kdf;
	/**
	 * wipeMasterKeys sets this to null, and masterKeyFor checks for null to refuse further use.
	 */
	private char[] password;
	/** Master keys by "kdf/p1/p2/p3/salt", including this instance's own. */
	private final Map<String, byte[]> masterKeys = new HashMap<String, byte[]>();
	/** Salt of the master key this instance encrypts with, drawn on first use. */
	private byte[] ownSalt;
	/**
	 * 0 means no recovery overlay; only setEmbeddedRecovery sets it, after validating any nonzero
	 * value.
	 */
	private int recoveryLevel;
	private int recoverySegmentBytes;
	private boolean recoveryDetection = true;

	/**
	 * @param password the password; copied, so the caller may wipe its array at once
	 * @param algorithmCode cipher used for encrypting: 0 AES-256, 1 RC6-256, 2 Serpent-256,
	 *        3 Blowfish-256, 4 Twofish-256, 5 GOST28147-256, 6 Blowfish-448, 7 Threefish-1024,
	 *        8 SHACAL2-512 (the windows offer only 0, 1, 2, 4, 6, 7, 8; decryption takes the
	 *        code from the data)
	 * @param compression ZIP (Deflate) level for files, 0 (store) to 9 (best); clamped
	 * @param useArgon2 true derives the key with Argon2id, false with scrypt (decryption takes
	 *        the KDF from the data)
	 */
	public Encryptor(char[] password, int algorithmCode, int compression, boolean useArgon2) {
		// Checking the code up front makes a bad code fail in the constructor and not at the first
		// encryption.
		CipherProvider.getKeyBytes(algorithmCode); // throws for an unknown code
		this.password = password.clone();
		this.algorithmCode = algorithmCode;
		// Example: 12 becomes 9 and -3 becomes 0; a level of 0 also turns off the zstd path in
		// zipAndEncryptFile.
		this.compressionLevel = Math.max(0, Math.min(9, compression));
		this.kdf = useArgon2 ? KDF_ARGON2ID : KDF_SCRYPT;
	}

	/** Sets the language of every message the engine produces (exception texts included). */
	public static void setLocale(Locale l) {
		// A null locale falls back to the platform default, so text() always has a locale to load
		// the bundle with.
		locale = l == null ? Locale.getDefault() : l;
	}

	/** An engine message: {@link #text} of {@code "ssecore.engine." + key}. */
	static String msg(String key, Object... args) {
		return text("ssecore.engine." + key, args);
	}

	/**
	 * A text of the engine bundle in the engine's locale, with {@code <1>}, {@code <2>}... replaced
	 * by {@code args}; shared with {@link KEMCipherProvider} and the steganography engine.
	 *
	 * @param key bundle key
	 * @param args values for the placeholders, in order
	 * @return the filled text
	 */
	public static String text(String key, Object... args) {
		// The bundle is looked up on every call, so a setLocale takes effect from the next message
		// on.
		String s = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		for (int i = 0; i < args.length; i++) {
			// Example: a bundle text "File <1> saved" with args {"a.txt"} gives "File a.txt
			// saved"; a placeholder with no matching arg stays as written.
			s = s.replace("<" + (i + 1) + ">", String.valueOf(args[i]));
		}
		return s;
	}

	/**
	 * Attaches an embedded recovery overlay to the files this instance encrypts.
	 *
	 * @param levelPercent recovery level, 1..50 percent of the source blocks; 0 = no overlay
	 * @param segmentBytes upper bound of one independently encoded segment, at least 8192
	 * @throws IllegalArgumentException for values {@link RecoveryParams} refuses
	 */
	public void setEmbeddedRecovery(int levelPercent, int segmentBytes) {
		if (levelPercent != 0) {
			// Called only so that bad values throw; the result is discarded, and zipAndEncryptFile
			// builds the parameters again for each file.
			RecoveryParams.choose(-1, levelPercent, segmentBytes);
		}
		recoveryLevel = levelPercent;
		recoverySegmentBytes = segmentBytes;
	}

	/**
	 * Whether decryption checks a file's recovery overlay while reading and repairs damage from
	 * it (default true). Off, an intact file with an overlay still decrypts and a damaged one
	 * fails its MAC.
	 */
	public void setRecoveryDetection(boolean on) {
		recoveryDetection = on;
	}

	/**
	 * Zeroes the password copy and every master key. The instance cannot be used afterwards.
	 */
	public synchronized void wipeMasterKeys() {
		// The arrays are zeroed in place; they are the same arrays masterKeyFor handed out, so no
		// cached key survives.
		for (byte[] k : masterKeys.values()) {
			Arrays.fill(k, (byte) 0);
		}
		masterKeys.clear();
		if (password != null) {
			Arrays.fill(password, '\0');
			// Setting the field to null is what makes masterKeyFor throw afterwards.
			password = null;
		}
	}

	/**
	 * Steganogram capacity of a carrier in encrypted-payload bytes.
	 *
	 * @param img decoded, resized carrier
	 * @param quality JPEG quality
	 * @param alg 0 = J-UNIWARD, 1 = F5
	 */
	public static int probeSteganogramCapacity(RawImage img, int quality, int alg) {
		return Steganogram.probeCapacity(img, quality, alg);
	}

	// ---------------------------------------------------------------------------------------
	// Text
	// ---------------------------------------------------------------------------------------

	/**
	 * Encrypts a text. Leading and trailing whitespace is dropped first.
	 *
	 * @param text the text
	 * @param encoding {@link #ENCODING_BASE64} (1: standard, padded) or {@link #ENCODING_BASE62}
	 *        (0: {@link HybridBase62}, only letters and digits, what {@code EncryptedUrlBuilder}
	 *        carries); {@link #decryptString} reads either
	 * @param unused not used; the callers pass 0
	 * @param compress true compresses with {@link #textCompressionCodec} when that makes the text
	 *        smaller (sets {@link #lastTextCompressionMethod})
	 * @return the encrypted message
	 * @throws Exception with a user-presentable message when compression fails
	 */
	public String encryptString(String text, int encoding, int unused, boolean compress) throws Exception {
		// Trimming comes before encoding, so the decrypted text never carries the outer whitespace
		// of the input.
		byte[] plain = text.trim().getBytes(StandardCharsets.UTF_8);
		int codec = CODEC_STORED;
		String method = null;
		if (compress && plain.length > 0) {
			// The plugin is used only when it is both selected and registered; otherwise LZMA is
			// used, even if codec 2 was asked for.
			boolean alt = textCompressionCodec == CODEC_ALT && altCompression != null;
			byte[] packed = alt ? altCompression.compress(plain) : lzmaCompress(plain);
			// The compressed form is kept only when strictly smaller. For example, 100 bytes that
			// pack to 100 or more stay stored, with codec 0 and method null.
			if (packed != null && packed.length < plain.length) {
				// The uncompressed copy is zeroed before it is replaced, so the plaintext does not
				// stay in memory.
				Arrays.fill(plain, (byte) 0);
				plain = packed;
				codec = alt ? CODEC_ALT : CODEC_LZMA;
				method = alt ? "Kanzi" : "LZMA";
			}
		}
		// Set on every call, including to null when nothing was compressed.
		lastTextCompressionMethod = method;

		// Text headers have no prefix, and the codec goes into the type byte.
		byte[] header = newHeader(new byte[0], codec);
		// Key derivation reads the salt and KDF settings back from the header just built, so
		// encryption and decryption take the same path.
		byte[][] keys = messageKeys(header, masterKeyFor(header, 0), algorithmCode);
		// CTR works in place, so after this line plain holds the ciphertext.
		new EncryptorPI().encryptByteArrayCTR(counterBlock(header, 0, algorithmCode), keys[0], plain, algorithmCode);
		// The tag covers the header as well as the ciphertext, so a changed cipher code, salt or
		// nonce also fails verification.
		Blake3Digest mac = mac(keys[1]);
		mac.update(header, 0, header.length);
		mac.update(plain, 0, plain.length);
		byte[] out = new byte[header.length + plain.length + MAC_BYTES];
		System.arraycopy(header, 0, out, 0, header.length);
		System.arraycopy(plain, 0, out, header.length, plain.length);
		// doFinal writes the tag straight into the last 32 bytes of out.
		mac.doFinal(out, header.length + plain.length);
		// Both derived keys are zeroed, while the master key stays cached for the next call.
		wipe(keys);

		return encoding == ENCODING_BASE62 ? HybridBase62.encode(out) : Base64.getEncoder().encodeToString(out);
	}

	/**
	 * Decrypts a message made by {@link #encryptString} with any settings: the encoding is
	 * recognised, and cipher, KDF and codec come from the message. Surrounding whitespace and
	 * line breaks are ignored.
	 *
	 * @return the text
	 * @throws GeneralSecurityException with a localised message when the text is no message, the
	 *         password is wrong or the message was altered; no partial text is ever returned
	 * @throws Exception when the codec-2 plugin is missing or fails
	 */
	public String decryptString(String message) throws Exception {
		// All whitespace is removed, so a message wrapped over several lines or pasted with spaces
		// still decodes.
		byte[] m = decodeMessage(message.trim().replaceAll("\\s+", ""));
		if (m == null) {
			throw new GeneralSecurityException(msg("NotEncrypted"));
		}
		// decodeMessage has already run checkHeader, so code is 0..8 and the array is at least a
		// full header plus the MAC long.
		int code = m[1];
		int headerLen = headerLength(0, code);
		byte[] header = Arrays.copyOf(m, headerLen);
		byte[][] keys = messageKeys(header, masterKeyFor(header, 0), code);
		// Everything between the header and the last 32 bytes is ciphertext; it is empty for an
		// empty text.
		int ctLen = m.length - headerLen - MAC_BYTES;
		Blake3Digest mac = mac(keys[1]);
		mac.update(m, 0, headerLen + ctLen);
		byte[] tag = new byte[MAC_BYTES];
		mac.doFinal(tag, 0);
		// The comparison takes constant time. A wrong password and an altered message end the same
		// way, before any decryption.
		if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(m, headerLen + ctLen, m.length))) {
			wipe(keys);
			throw new GeneralSecurityException(msg("WrongPassword"));
		}
		byte[] data = Arrays.copyOfRange(m, headerLen, headerLen + ctLen);
		// The same CTR call decrypts, because CTR XORs the same keystream in both directions.
		new EncryptorPI().encryptByteArrayCTR(counterBlock(header, 0, code), keys[0], data, code);
		wipe(keys);
		// The codec comes from the authenticated header and not from the current
		// textCompressionCodec, so messages made with other settings still decode.
		int codec = header[6];
		if (codec == CODEC_LZMA) {
			data = lzmaDecompress(data);
		} else if (codec == CODEC_ALT) {
			CompressionPlugin alt = altCompression;
			if (alt == null) {
				throw new IllegalStateException(msg("NoAltCompression"));
			}
			data = alt.decompress(data);
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Base62 is tried first when the text has only letters and digits; a Base64 text can also
	 * look like that, so a decoding counts only if it yields a well-formed header.
	 */
	private static byte[] decodeMessage(String s) {
		if (s.isEmpty()) return null;
		// Example: a string of letters and digits could be either encoding. If Base62 decoding
		// gives no well-formed header, the string is tried again as Base64.
		if (s.matches("[0-9A-Za-z]+")) {
			try {
				byte[] b = HybridBase62.decode(s);
				if (isWellFormed(b)) return b;
			} catch (RuntimeException notBase62) {
				// falls through to Base64
			}
		}
		try {
			byte[] b = Base64.getDecoder().decode(s);
			// A string that decodes but is not a message gives null, which the caller reports as
			// NotEncrypted.
			return isWellFormed(b) ? b : null;
		} catch (IllegalArgumentException notBase64) {
			return null;
		}
	}

	private static boolean isWellFormed(byte[] m) {
		// At least 23 fixed header bytes plus the 32-byte MAC (55 bytes) must be present before
		// any header field is read.
		if (m == null || m.length < FIXED_HEADER_BYTES + MAC_BYTES) return false;
		try {
			checkHeader(m, 0);
		} catch (GeneralSecurityException e) {
			return false;
		}
		// The codec byte is read unsigned, so a negative byte counts as out of range; the length
		// check uses the nonce size of the declared cipher.
		return (m[6] & 0xFF) <= CODEC_ALT && m.length >= headerLength(0, m[1]) + MAC_BYTES;
	}

	private static byte[] lzmaCompress(byte[] data) throws IOException {
		// The starting capacity guesses half the input plus room for the header; the stream grows
		// if more is needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 64);
		// The .lzma header records the exact size, so the decoder needs no end marker.
		try (LZMAOutputStream out = new LZMAOutputStream(bos, new LZMA2Options(), data.length)) {
			out.write(data);
		}
		return bos.toByteArray();
	}

	private static byte[] lzmaDecompress(byte[] data) throws IOException {
		// Decoding stops at the size recorded in the header, and readAllBytes returns the whole
		// text as one array.
		try (LZMAInputStream in = new LZMAInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Header and keys
	// ---------------------------------------------------------------------------------------

	private static int headerLength(int prefix, int code) {
		// Example: a file header for AES is 3 + 23 + 16 = 42 bytes, while Blowfish's 8-byte nonce
		// gives 34.
		return prefix + FIXED_HEADER_BYTES + nonceLength(code);
	}

	private static int nonceLength(int code) {
		// The cap gives wide-block ciphers (Threefish at 128 bytes, SHACAL2 at 32) a 16-byte
		// random nonce, and counterBlock zero-fills the rest of the block.
		return Math.min(16, CipherProvider.getBlockBytes(code));
	}

	/** Builds a header with this instance's cipher, KDF and salt and a fresh nonce. */
	private synchronized byte[] newHeader(byte[] prefix, int type) {
		// There is one salt per instance, so everything it encrypts shares one cached master key;
		// synchronized, so concurrent first uses cannot draw two salts.
		if (ownSalt == null) {
			ownSalt = new byte[SALT_BYTES];
			RANDOM.nextBytes(ownSalt);
		}
		// The values written are the defaults for this instance's KDF; decryption reads them back
		// from the header and not from these arrays.
		int[] p = kdf == KDF_ARGON2ID ? ARGON2_SETTINGS : SCRYPT_SETTINGS;
		byte[] h = new byte[headerLength(prefix.length, algorithmCode)];
		System.arraycopy(prefix, 0, h, 0, prefix.length);
		int o = prefix.length;
		h[o] = VERSION;
		h[o + 1] = (byte) algorithmCode;
		h[o + 2] = (byte) kdf;
		// Every value fits a byte because all settings are below 128, and readers mask with 0xFF.
		h[o + 3] = (byte) p[0];
		h[o + 4] = (byte) p[1];
		h[o + 5] = (byte) p[2];
		h[o + 6] = (byte) type;
		System.arraycopy(ownSalt, 0, h, o + 7, SALT_BYTES);
		byte[] nonce = new byte[nonceLength(algorithmCode)];
		// A fresh nonce per header also changes the keys messageKeys derives, so no two messages
		// share a key or a keystream.
		RANDOM.nextBytes(nonce);
		System.arraycopy(nonce, 0, h, o + FIXED_HEADER_BYTES, nonce.length);
		return h;
	}

	/**
	 * Checks version, cipher code and KDF settings of the header at {@code o}; the KDF bounds
	 * keep a damaged or forged header from asking for unbounded memory or time.
	 */
	private static void checkHeader(byte[] h, int o) throws GeneralSecurityException {
		// The cipher code and KDF id are read signed, so a byte of 0x80 or above fails the range
		// checks and cannot wrap to a valid value.
		int code = h[o + 1], kdfId = h[o + 2];
		int p1 = h[o + 3] & 0xFF, p2 = h[o + 4] & 0xFF, p3 = h[o + 5] & 0xFF;
		boolean ok = h[o] == VERSION && code >= 0 && code <= 8;
		if (kdfId == KDF_ARGON2ID) {
			// Example: p2 = 15 asks for 1024 << 15 bytes = 32 MiB, which is within the 256 MiB
			// cap, while p2 = 19 would ask for 512 MiB and fail. The last term is Argon2's minimum
			// of 8 KiB per lane.
			ok &= p1 >= 1 && p1 <= 16 && p2 >= 3 && p2 <= 30 && p3 >= 1 && p3 <= 16
					&& (1024L << p2) <= MAX_KDF_MEMORY && (1L << p2) >= 8L * p3;
		} else if (kdfId == KDF_SCRYPT) {
			// scrypt needs 128 x r x N bytes: r = 8 with log2 N = 15 gives 32 MiB, and log2 N = 18
			// with r = 8 gives 256 MiB, the most allowed.
			ok &= p1 >= 1 && p1 <= 30 && p2 >= 1 && p2 <= 32 && p3 >= 1 && p3 <= 16
					&& 128L * p2 * (1L << p1) <= MAX_KDF_MEMORY;
		} else {
			ok = false;
		}
		if (!ok) {
			throw new GeneralSecurityException(msg("NotEncrypted"));
		}
	}

	/** The master key for the header's KDF settings and salt, derived once and then cached. */
	private synchronized byte[] masterKeyFor(byte[] h, int o) {
		if (password == null) {
			throw new IllegalStateException("keys wiped");
		}
		int kdfId = h[o + 2], p1 = h[o + 3] & 0xFF, p2 = h[o + 4] & 0xFF, p3 = h[o + 5] & 0xFF;
		byte[] salt = Arrays.copyOfRange(h, o + 7, o + 7 + SALT_BYTES);
		// The cache key holds every KDF setting and the salt, so two headers share a master key
		// only when derivation would give the same bytes.
		String id = kdfId + "/" + p1 + "/" + p2 + "/" + p3 + "/" + Base64.getEncoder().encodeToString(salt);
		byte[] key = masterKeys.get(id);
		if (key != null) {
			return key;
		}
		// The char[] is encoded without building a String, because a String could not be wiped.
		ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		byte[] pw = new byte[bb.remaining()];
		bb.get(pw);
		// The encoder's buffer holds the password too.
		Arrays.fill(bb.array(), (byte) 0);
		try {
			// p2 and p1 are logarithms here: Argon2 gets 1 << p2 KiB and scrypt gets N = 1 << p1.
			// Both produce a 32-byte master key.
			key = kdfId == KDF_ARGON2ID
					? Argon2Provider.Argon2idHash(pw, salt, Argon2Params.createCustomParameters(p1, 1 << p2, p3), 32)
					: SCrypt.generate(pw, salt, 1 << p1, p2, p3, 32);
		} finally {
			// The encoded password is zeroed even when derivation throws.
			Arrays.fill(pw, (byte) 0);
		}
		// The cached array is also the one returned, so a caller that wiped it would spoil the
		// cache; only wipeMasterKeys zeroes it.
		masterKeys.put(id, key);
		return key;
	}

	/** {cipher key, MAC key} for one message or file, bound to its whole header. */
	private static byte[][] messageKeys(byte[] header, byte[] master, int code) {
		// One keyed BLAKE3 output is split into the cipher key and a 32-byte MAC key. For example,
		// AES takes 32 + 32 = 64 bytes and Threefish takes 128 + 32 = 160.
		int kb = CipherProvider.getKeyBytes(code);
		Blake3Digest d = new Blake3Digest(256);
		d.init(Blake3Parameters.key(master));
		d.update(header, 0, header.length);
		byte[] both = new byte[kb + 32];
		// BLAKE3 has extendable output, so asking for more than 32 bytes yields that many bytes.
		d.doFinal(both, 0, both.length);
		byte[][] keys = { Arrays.copyOf(both, kb), Arrays.copyOfRange(both, kb, kb + 32) };
		Arrays.fill(both, (byte) 0);
		return keys;
	}

	private static Blake3Digest mac(byte[] macKey) {
		Blake3Digest d = new Blake3Digest(256);
		d.init(Blake3Parameters.key(macKey));
		return d;
	}

	/** Initial counter block: the header's nonce, zero-extended to the cipher's block. */
	private static byte[] counterBlock(byte[] h, int o, int code) {
		// Example: SHACAL2's 32-byte block gets 16 nonce bytes followed by 16 zeros, while
		// Blowfish's 8-byte block is the whole 8-byte nonce.
		byte[] ctr = new byte[CipherProvider.getBlockBytes(code)];
		System.arraycopy(h, o + FIXED_HEADER_BYTES, ctr, 0, nonceLength(code));
		return ctr;
	}

	/** The counter block {@code blocks} blocks after {@code ctr} (big-endian addition). */
	private static byte[] counterAt(byte[] ctr, long blocks) {
		byte[] c = ctr.clone();
		long carry = blocks;
		// Adds byte by byte from the least significant end and stops once no carry remains.
		// Example: ...00 FF plus 2 gives ...01 01.
		for (int i = c.length - 1; i >= 0 && carry != 0; i--) {
			long v = (c[i] & 0xFF) + (carry & 0xFF);
			c[i] = (byte) v;
			carry = (carry >>> 8) + (v >>> 8);
		}
		return c;
	}

	private static void wipe(byte[][] keys) {
		for (byte[] k : keys) {
			Arrays.fill(k, (byte) 0);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------------------------------

	/** CTR over one chunk of a file with the engine the dispatch rules pick. */
	private static final class FileCipher {
		/**
		 * Chosen once per cipher, so every chunk of one file goes through the same engine.
		 */
		private final boolean nativeEngine = EncryptorNC.isNativeCodeUsable();
		private final byte[] ctr0, key;
		private final int code, blockBytes;
		private long blocksDone;

		FileCipher(byte[] ctr0, byte[] key, int code) {
			this.ctr0 = ctr0;
			this.key = key;
			this.code = code;
			this.blockBytes = ctr0.length;
		}

		/** XORs the next {@code data.length} bytes of keystream into {@code data}. */
		void apply(byte[] data) {
			// Each chunk starts from ctr0 plus the blocks already used, so a new engine object per
			// chunk still continues one keystream.
			byte[] ctr = counterAt(ctr0, blocksDone);
			if (nativeEngine) {
				new EncryptorNC().encryptByteArrayCTR(ctr, key, data, code);
			} else {
				// EncryptorPI itself takes JdkAesCtr for AES where that is faster.
				new EncryptorPI().encryptByteArrayCTR(ctr, key, data, code);
			}
			// Only the last chunk may end inside a block, so the count stays exact.
			blocksDone += data.length / blockBytes;
		}
	}

	/** Encrypts what is written in whole chunks and hands the ciphertext to {@code sink}. */
	private static final class EncryptingOutputStream extends OutputStream {
		private final FileCipher cipher;
		private final OutputStream sink;
		/**
		 * Holds plaintext until a full chunk can be encrypted in place and passed on. The buffer
		 * is reused after each sink write.
		 */
		private final byte[] buf = new byte[CHUNK];
		private int fill;

		EncryptingOutputStream(FileCipher cipher, OutputStream sink) {
			this.cipher = cipher;
			this.sink = sink;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				// Copies as much as fits. Example: writing 1.5 chunks into an empty buffer
				// encrypts and sends one full chunk and leaves half a chunk buffered.
				int n = Math.min(len, CHUNK - fill);
				System.arraycopy(b, off, buf, fill, n);
				fill += n;
				off += n;
				len -= n;
				if (fill == CHUNK) {
					cipher.apply(buf);
					sink.write(buf, 0, CHUNK);
					fill = 0;
				}
			}
		}

		/** Encrypts the last, partial chunk; the sink is left open. */
		@Override
		public void close() throws IOException {
			// Must run after the last write, or the buffered tail never reaches the sink; a second
			// call does nothing, because fill is then 0.
			if (fill > 0) {
				byte[] last = Arrays.copyOf(buf, fill);
				cipher.apply(last);
				sink.write(last);
				fill = 0;
			}
		}
	}

	/** Sends the protected bytes to the file, the MAC and the recovery writer alike. */
	private static final class ProtectedSink extends OutputStream {
		private final OutputStream file;
		private final Blake3Digest mac;
		private final RecoveryWriter recovery;

		ProtectedSink(OutputStream file, Blake3Digest mac, RecoveryWriter recovery) {
			this.file = file;
			this.mac = mac;
			this.recovery = recovery;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Every protected byte has to reach all three targets, or the MAC and the recovery
			// data would no longer describe the file.
			file.write(b, off, len);
			mac.update(b, off, len);
			if (recovery != null) {
				recovery.write(b, off, len);
			}
		}
	}

	/**
	 * Archives a file or a folder as ZIP and encrypts it to {@code outDir/<name>.enc}, with the
	 * embedded recovery overlay when {@link #setEmbeddedRecovery} asked for one. An existing
	 * file of that name is replaced; on failure nothing is left behind.
	 *
	 * @param input file or folder to encrypt
	 * @param unused not used; the callers pass null
	 * @param mh receives progress and the result message
	 * @param outDir folder the .enc is written to
	 * @param logs receives the written .enc {@link File} as its next entry
	 * @throws Exception with a localised message on failure
	 */
	public void zipAndEncryptFile(File input, Object unused, MessageHandler mh, File outDir,
			List<Object> logs) throws Exception {
		// The output name comes from the input name, and the temporary files sit beside it, so the
		// final move stays within one folder.
		File enc = new File(outDir, input.getName() + ".enc");
		File tmp = new File(outDir, enc.getName() + ".tmp");
		File recTmp = new File(outDir, enc.getName() + ".rec.tmp");
		// At least 1, so the progress total stays positive for an empty input.
		long total = Math.max(1, sizeOf(input));
		long[] done = { 0 };

		// zstd needs the whole archive in memory, and only the native codec can write it.
		byte[] zstdPayload = null;
		// zstd is used only when compression is on, the input is under 256 MiB and the native
		// library is available; otherwise the ZIP is Deflated at compressionLevel.
		if (compressionLevel > 0 && total < ZSTD_MAX_INPUT && NativeZstd.isNativeCodeAvailable()) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			// The ZIP is stored uncompressed here, which leaves all compression to zstd.
			writeZip(input, zip, Deflater.NO_COMPRESSION, mh, done, total);
			byte[] z = zip.toByteArray();
			byte[] frame = NativeZstd.compress(z, NativeZstd.DEFAULT_LEVEL, Runtime.getRuntime().availableProcessors());
			if (frame != null) {
				// Payload layout: the ZIP length as a 4-byte big-endian int, then the zstd frame;
				// decryption uses the length to size decompression.
				zstdPayload = new byte[4 + frame.length];
				ByteBuffer.wrap(zstdPayload).putInt(z.length);
				System.arraycopy(frame, 0, zstdPayload, 4, frame.length);
			}
			// Progress counted while building the in-memory ZIP is reset; if the frame is null,
			// writeZip runs again below and counts from zero.
			done[0] = 0;
		}

		// The type byte records which archive form follows; as part of the header it feeds key
		// derivation and the MAC.
		byte[] header = newHeader(FILE_MAGIC, zstdPayload != null ? ARCHIVE_ZSTD_ZIP : ARCHIVE_ZIP);
		byte[][] keys = messageKeys(header, masterKeyFor(header, FILE_MAGIC.length), algorithmCode);
		RecoveryWriter rw = null;
		boolean ok = false;
		try {
			try (OutputStream file = new BufferedOutputStream(new FileOutputStream(tmp), 1 << 16)) {
				OutputStream recOut = null;
				try {
					// Recovery data goes to its own temporary file first, because it must follow
					// the ciphertext but is complete only after rw.finish().
					if (recoveryLevel > 0) {
						RecoveryParams rp = RecoveryParams.choose(-1, recoveryLevel, recoverySegmentBytes);
						recOut = new BufferedOutputStream(new FileOutputStream(recTmp), 1 << 16);
						rw = new RecoveryWriter(recOut, rp, true, enc.getName(), null,
								RecoveryThreads.forEncoding(rp.segmentBytes, rp.levelPercent));
					}
					Blake3Digest mac = mac(keys[1]);
					ProtectedSink sink = new ProtectedSink(file, mac, rw);
					// The header goes through the sink, so the MAC and the recovery data cover it,
					// but it is not encrypted.
					sink.write(header);
					EncryptingOutputStream eos = new EncryptingOutputStream(
							new FileCipher(counterBlock(header, FILE_MAGIC.length, algorithmCode), keys[0], algorithmCode), sink);
					if (zstdPayload != null) {
						eos.write(zstdPayload);
					} else {
						writeZip(input, eos, compressionLevel, mh, done, total);
					}
					// Sends the last partial chunk; this has to happen before the container and
					// the MAC, which follow the ciphertext.
					eos.close();
					if (rw != null) {
						rw.finish();
						recOut.close();
						recOut = null;
						// The container is appended after the protected bytes and outside the MAC,
						// which is why decryption subtracts containerLength to find those bytes.
						Files.copy(recTmp.toPath(), file);
					}
					byte[] tag = new byte[MAC_BYTES];
					mac.doFinal(tag, 0);
					// The tag is always the last thing in the file, whether or not a container
					// comes before it.
					file.write(tag);
				} finally {
					if (recOut != null) recOut.close();
				}
			}
			// Only a fully written file replaces enc, so an existing output is never left half
			// overwritten.
			Files.move(tmp.toPath(), enc.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ok = true;
		} finally {
			wipe(keys);
			if (!ok) {
				// On failure the recovery writer is aborted and the partial output deleted; the
				// recovery temporary file is deleted in every case.
				if (rw != null) rw.abort();
				tmp.delete();
			}
			recTmp.delete();
		}
		if (mh != null) {
			mh.setProgress(total, total);
			mh.addMessage(msg("Encrypted", enc.getAbsolutePath()));
		}
		// logs gets the file only after success, since any failure has already thrown.
		logs.add(enc);
	}

	private static long sizeOf(File f) {
		// Sums file lengths recursively; a folder that cannot be listed (listFiles gives null)
		// counts as 0.
		if (!f.isDirectory()) return f.length();
		long n = 0;
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) n += sizeOf(k);
		return n;
	}

	/** ZIP of a file (one entry, its name) or a folder (its name as the top directory). */
	private static void writeZip(File input, OutputStream out, int level, MessageHandler mh,
			long[] done, long total) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(out, StandardCharsets.UTF_8);
		zos.setLevel(level);
		// The top entry is named after the input itself, so unzip recreates it by that name under
		// outDir.
		addToZip(zos, input, input.getName(), mh, done, total);
		// finish() instead of close(): the caller still has to seal what lies below.
		zos.finish();
	}

	private static void addToZip(ZipOutputStream zos, File f, String name, MessageHandler mh,
			long[] done, long total) throws IOException {
		if (f.isDirectory()) {
			// Each folder gets its own entry with a trailing slash, so empty folders survive the
			// round trip.
			ZipEntry e = new ZipEntry(name + "/");
			e.setTime(f.lastModified());
			zos.putNextEntry(e);
			zos.closeEntry();
			File[] kids = f.listFiles();
			if (kids == null) throw new IOException("cannot list " + f);
			// Sorting gives the same entry order on every run.
			Arrays.sort(kids);
			for (File k : kids) {
				addToZip(zos, k, name + "/" + k.getName(), mh, done, total);
			}
			return;
		}
		ZipEntry e = new ZipEntry(name);
		e.setTime(f.lastModified());
		zos.putNextEntry(e);
		byte[] buf = new byte[1 << 16];
		try (InputStream in = new FileInputStream(f)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				zos.write(buf, 0, n);
				// done is an array so the recursion can update one shared counter.
				done[0] += n;
				if (mh != null) mh.setProgress(done[0], total);
			}
		}
		zos.closeEntry();
	}

	/**
	 * Decrypts an encrypted file and unpacks it into {@code outDir}: a file comes back as
	 * {@code outDir/<original name>}, a folder as a folder. Existing files of the same names are
	 * replaced.
	 *
	 * <p>With recovery detection on and an overlay present, the file is first read through its
	 * block CRCs; damage is repaired in place (the damaged original is kept as
	 * {@code <file>.damaged}) and decryption goes on. Nothing is written before the MAC has
	 * verified, and on failure no output is left.</p>
	 *
	 * @param file the .enc file
	 * @param mh receives progress and messages (a repair is reported here)
	 * @param outDir folder to unpack into
	 * @param logs receives each top-level output {@link File}
	 * @throws Exception with a localised message: not an encrypted file, wrong password or
	 *         damaged (MAC), damage that is NOT repairable, or an I/O error
	 */
	public void unzipAndDecryptFile(CryptFile file, MessageHandler mh, File outDir, List<Object> logs) throws Exception {
		RecoveryContainer c;
		try {
			// null means the file has no container, and a container that cannot be read is
			// reported as damaged recovery data.
			c = RecoveryEmbedded.read(file, MAC_BYTES);
		} catch (IOException e) {
			throw new IOException(msg("RecoveryDataDamaged", file.getName()), e);
		}
		// The CRC scan is the quick check; the full verify and repair run only when it finds
		// damage.
		if (c != null && recoveryDetection && !crcIntact(file, c, mh)) {
			if (mh != null) mh.addMessage(msg("DamageFound", file.getName()));
			RecoveryVerifier.Progress progress = progressOf(mh);
			RecoveryVerifier.Report report = RecoveryEmbedded.verify(file, c, MAC_BYTES, progress,
					RecoveryThreads.forVerification());
			// Damage that cannot be repaired stops here, before any key derivation or output.
			if (!report.repairable) {
				throw new IOException(msg("NotRepairable", file.getName()));
			}
			// After the repair the file on disk is the repaired one, so the length and header read
			// below come from it.
			File damaged = RecoveryEmbedded.repairInPlace(file, c, report, MAC_BYTES, progress,
					RecoveryThreads.forRepair(c.nominalSegmentBytes));
			if (mh != null) {
				mh.addMessage(msg("Repaired", file.getName(), report.damagedBlocks,
						damaged.getName()));
			}
		}
		long length = file.length();
		// Example: a 10,000-byte file with a 1,000-byte container has 10,000 - 32 - 1,000 = 8,968
		// protected bytes.
		long protectedLength = length - MAC_BYTES - (c == null ? 0 : c.containerLength);
		int prefix = FILE_MAGIC.length;

		// Header
		byte[] header;
		try (InputStream in = new FileInputStream(file)) {
			byte[] fixed = new byte[prefix + FIXED_HEADER_BYTES];
			// The magic and fixed header are read first, because the nonce length depends on the
			// cipher code inside them.
			if (protectedLength < fixed.length || in.readNBytes(fixed, 0, fixed.length) != fixed.length
					|| !Arrays.equals(Arrays.copyOf(fixed, prefix), FILE_MAGIC)) {
				throw new GeneralSecurityException(msg("NotEncrypted"));
			}
			// KDF limits are checked before masterKeyFor, so a forged header cannot trigger a huge
			// derivation.
			checkHeader(fixed, prefix);
			// The full header length comes from the cipher code just checked, and the nonce is
			// read on top of the fixed part.
			header = Arrays.copyOf(fixed, headerLength(prefix, fixed[prefix + 1]));
			if (protectedLength < header.length
					|| in.readNBytes(header, fixed.length, header.length - fixed.length) != header.length - fixed.length) {
				throw new GeneralSecurityException(msg("NotEncrypted"));
			}
		}
		int code = header[prefix + 1];
		byte[][] keys = messageKeys(header, masterKeyFor(header, prefix), code);
		try {
			// MAC pass: nothing is decrypted before the whole file has verified.
			Blake3Digest mac = mac(keys[1]);
			byte[] tag = new byte[MAC_BYTES];
			try (InputStream in = new BufferedInputStream(new FileInputStream(file), 1 << 16)) {
				byte[] buf = new byte[1 << 16];
				long left = protectedLength;
				while (left > 0) {
					// Reads exactly protectedLength bytes and never into the container or the tag.
					int n = in.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0) throw new EOFException();
					mac.update(buf, 0, n);
					left -= n;
					if (mh != null) mh.setProgress(protectedLength - left, protectedLength);
				}
				// Skips the recovery container, which the MAC does not cover, to reach the
				// trailing tag.
				in.skipNBytes(length - MAC_BYTES - protectedLength);
				in.readNBytes(tag, 0, MAC_BYTES);
			}
			byte[] expect = new byte[MAC_BYTES];
			mac.doFinal(expect, 0);
			if (!MessageDigest.isEqual(tag, expect)) {
				throw new GeneralSecurityException(msg("WrongPassword"));
			}

			// Decrypt pass
			FileCipher cipher = new FileCipher(counterBlock(header, prefix, code), keys[0], code);
			List<File> created = new ArrayList<File>();
			List<File> tops = new ArrayList<File>();
			boolean ok = false;
			try (InputStream raw = new BufferedInputStream(new FileInputStream(file), 1 << 16)) {
				// The header is not encrypted, so decryption starts right after it.
				raw.skipNBytes(header.length);
				InputStream plain = new DecryptingInputStream(raw, protectedLength - header.length, cipher, mh);
				if (header[prefix + 6] == ARCHIVE_ZSTD_ZIP) {
					// The zstd form is unpacked whole in memory, with the stored ZIP length as the
					// expected output size.
					byte[] payload = plain.readAllBytes();
					int zipLength = ByteBuffer.wrap(payload).getInt();
					byte[] zip = NativeZstd.decompress(Arrays.copyOfRange(payload, 4, payload.length), zipLength);
					plain = new ByteArrayInputStream(zip);
				}
				// Reached only after the MAC has matched, so unzip never sees altered data.
				unzip(plain, outDir, created, tops);
				ok = true;
			} finally {
				// Cleanup deletes only what this call created; files that existed before were
				// overwritten in place and are not in the list.
				if (!ok) {
					// Newest first, so folders are empty by the time they are deleted.
					for (int i = created.size() - 1; i >= 0; i--) created.get(i).delete();
				}
			}
			for (File t : tops) {
				if (mh != null) mh.addMessage(msg("Decrypted", t.getAbsolutePath()));
				logs.add(t);
			}
		} finally {
			wipe(keys);
		}
	}

	/** Reads the protected bytes through their block CRCs; false on the first damaged block. */
	private static boolean crcIntact(File file, RecoveryContainer c, MessageHandler mh) throws IOException {
		// Only the protected bytes are checked; the container and the tag are left out.
		long end = file.length() - MAC_BYTES - c.containerLength;
		try (BlockCrcCheckInputStream in = new BlockCrcCheckInputStream(
				new BufferedInputStream(new FileInputStream(file), 1 << 16), c)) {
			byte[] buf = new byte[1 << 16];
			long done = 0;
			while (done < end) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, end - done));
				// An early end of the file just stops reading, and the verdict comes from
				// allChecked below.
				if (n < 0) break;
				done += n;
				if (mh != null) mh.setProgress(done, end);
			}
			// A file that lost bytes ends before its last block is checked.
			return in.allChecked();
		} catch (BlockCrcCheckInputStream.RecoveryDamageException e) {
			// A CRC mismatch arrives as this exception, which means damage and not an I/O failure.
			return false;
		}
	}

	private static RecoveryVerifier.Progress progressOf(MessageHandler mh) {
		return (done, total) -> {
			if (mh != null) mh.setProgress(done, total);
			// Always returns true, so verification and repair are never cancelled from here.
			return true;
		};
	}

	/** Decrypts {@code length} bytes of {@code in} chunk by chunk. */
	private static final class DecryptingInputStream extends InputStream {
		private final InputStream in;
		private final FileCipher cipher;
		private final MessageHandler mh;
		private final long length;
		private long left;
		/**
		 * Empty at first, so the first read loads a chunk; pos == buf.length means the current
		 * chunk is used up.
		 */
		private byte[] buf = new byte[0];
		private int pos;

		DecryptingInputStream(InputStream in, long length, FileCipher cipher, MessageHandler mh) {
			this.in = in;
			this.length = length;
			this.left = length;
			this.cipher = cipher;
			this.mh = mh;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			if (pos == buf.length) {
				if (left == 0) return -1;
				// Chunks match the ones used in encryption (CHUNK bytes, the last one shorter),
				// which keeps FileCipher's block count exact.
				int n = (int) Math.min(CHUNK, left);
				buf = in.readNBytes(n);
				// A file shorter than its protected length ends in EOFException and not in
				// silently short output.
				if (buf.length != n) throw new EOFException();
				cipher.apply(buf);
				left -= n;
				pos = 0;
				if (mh != null) mh.setProgress(length - left, length);
			}
			// Returns at most what is left of the current chunk, and callers loop for more.
			int n = Math.min(len, buf.length - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}
	}

	private static void unzip(InputStream in, File outDir, List<File> created, List<File> tops) throws IOException {
		// The trailing separator stops a sibling such as out2 from passing as inside out.
		String base = outDir.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(in, StandardCharsets.UTF_8);
		byte[] buf = new byte[1 << 16];
		ZipEntry e;
		while ((e = zis.getNextEntry()) != null) {
			File target = new File(outDir, e.getName());
			// An entry must stay inside outDir ("../x" or an absolute name would escape it).
			if (!target.getCanonicalPath().startsWith(base)) {
				throw new IOException(msg("BadEntry", e.getName()));
			}
			// The top-level name is the first path segment; each appears once in tops, which feeds
			// the result messages and logs.
			File top = new File(outDir, e.getName().split("/")[0]);
			if (!tops.contains(top)) tops.add(top);
			mkdirs(e.isDirectory() ? target : target.getParentFile(), created);
			if (!e.isDirectory()) {
				// Files that already exist are overwritten but not recorded, so failure cleanup
				// never deletes them.
				if (!target.exists()) created.add(target);
				try (OutputStream out = new FileOutputStream(target)) {
					int n;
					while ((n = zis.read(buf)) > 0) out.write(buf, 0, n);
				}
			}
			// Restores the modification time that addToZip stored, and leaves zero or negative
			// times alone.
			if (e.getTime() > 0) target.setLastModified(e.getTime());
		}
	}

	private static void mkdirs(File dir, List<File> created) throws IOException {
		// Stops at an existing folder or the root, so only newly created folders are recorded,
		// parents before children.
		if (dir == null || dir.isDirectory()) return;
		mkdirs(dir.getParentFile(), created);
		// mkdir, not mkdirs, so that each created level is recorded for cleanup.
		if (!dir.mkdir()) throw new IOException("cannot create " + dir);
		created.add(dir);
	}
}
