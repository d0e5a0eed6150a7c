/*
 * Maps the engine's numeric cipher codes to BouncyCastle engines wrapped in CTR (SIC) mode, and
 * tells callers the key and block sizes each code needs. The three switches must agree code for
 * code. A caller sizes its key with getKeyBytes and its counter block with getBlockBytes, then
 * passes both to getCTRCipher. That method builds a new engine on every call, so no state is
 * shared between ciphers. A new code needs a case in every switch.
 */
package com.bralelix.sse;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.engines.RC6Engine;
import org.bouncycastle.crypto.engines.Shacal2Engine;
import org.bouncycastle.crypto.engines.ThreefishEngine;
import org.bouncycastle.crypto.engines.TnepresEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Maps the engine's cipher codes to BouncyCastle block ciphers and builds CTR ciphers over them.
 *
 * <p>Codes: 0 AES-256, 1 RC6-256, 2 Serpent-256 (tnepres byte order), 3 Blowfish-256, 4 Twofish-256,
 * 5 GOST28147-256, 6 Blowfish-448, 7 Threefish-1024, 8 SHACAL2-512. The key and nonce lengths follow
 * the cipher: the nonce is one whole block ({@link #getBlockBytes(int)}), the key as
 * {@link #getKeyBytes(int)} says.</p>
 */
public final class CipherProvider {

	/**
	 * The cipher codes the windows offer for encryption, in the order they list them. 3
	 * (Blowfish-256) and 5 (GOST28147-256) are left out because AlgorithmSelfDiagnostics marks them
	 * decrypt-only: they stay readable, but nothing new is made with them.
	 */
	public static final int[] ENCRYPTION_CODES = {0, 1, 2, 4, 6, 7, 8};

	/** Display names of {@link #ENCRYPTION_CODES}, index for index. */
	public static final String[] ENCRYPTION_NAMES = {"AES-256", "RC6-256", "Serpent-256 (tnepres)", "Twofish-256",
			"Blowfish-448", "Threefish-1024", "SHACAL2-512"};

	private CipherProvider() {}

	/**
	 * Creates a fresh, initialised CTR cipher. The whole nonce is the initial counter block, which
	 * is incremented big-endian after each block (BouncyCastle's SIC mode).
	 *
	 * @param forEncryption true to encrypt; CTR is symmetric, so either value gives the same output
	 * @param nonce initial counter block, exactly one block of the chosen cipher
	 * @param key raw key of the length the cipher expects
	 * @param algCode cipher code 0..8
	 * @return the initialised cipher
	 * @throws IllegalArgumentException for an unknown code or a key/nonce the cipher refuses
	 */
	@SuppressWarnings("deprecation")
	public static SICBlockCipher getCTRCipher(boolean forEncryption, byte[] nonce, byte[] key, int algCode) {
		// Callers take a SICBlockCipher, which only the (deprecated) constructor returns; newInstance gives an interface.
		SICBlockCipher c = new SICBlockCipher(getBlockCipher(algCode));
		// The engine checks the key and IV lengths during init, so a refused length shows up here
		// and not once data flows.
		c.init(forEncryption, new ParametersWithIV(new KeyParameter(key), nonce));
		return c;
	}

	/** A new, uninitialised engine for a cipher code. */
	private static BlockCipher getBlockCipher(int algCode) {
		// Every call returns a new engine, so two ciphers never share a key schedule or counter
		// state.
		switch (algCode) {
			case 0: return AESEngine.newInstance();
			case 1: return new RC6Engine();
			case 2: return new TnepresEngine();
			case 3: return new BlowfishEngine();
			case 4: return new TwofishEngine();
			case 5: return new GOST28147Engine();
			// Codes 3 and 6 use the same engine class and differ only in the key length
			// getKeyBytes gives them (32 versus 56 bytes).
			case 6: return new BlowfishEngine();
			// Threefish is built with its 1024-bit block, which is why code 7 takes 128-byte keys
			// and 128-byte counter blocks.
			case 7: return new ThreefishEngine(ThreefishEngine.BLOCKSIZE_1024);
			case 8: return new Shacal2Engine();
			default: throw new IllegalArgumentException("unknown cipher code " + algCode);
		}
	}

	/**
	 * Key length in bytes of a cipher code.
	 *
	 * @param algCode cipher code 0..8
	 * @return key bytes
	 * @throws IllegalArgumentException for an unknown code
	 */
	public static int getKeyBytes(int algCode) {
		switch (algCode) {
			// Codes 0 to 5 take 256-bit keys; code 6 takes 448 bits, code 7 takes 1024 bits and
			// code 8 takes 512 bits.
			case 0: case 1: case 2: case 3: case 4: case 5: return 32;
			case 6: return 56;
			case 7: return 128;
			case 8: return 64;
			default: throw new IllegalArgumentException("unknown cipher code " + algCode);
		}
	}

	/**
	 * Block (and so nonce) length in bytes of a cipher code.
	 *
	 * @param algCode cipher code 0..8
	 * @return block bytes
	 * @throws IllegalArgumentException for an unknown code
	 */
	public static int getBlockBytes(int algCode) {
		switch (algCode) {
			// Example: AES (code 0) has 16-byte blocks, so its counter block is 16 bytes, while
			// codes 3, 5 and 6 use 8-byte blocks.
			case 0: case 1: case 2: case 4: return 16;
			case 3: case 5: case 6: return 8;
			case 7: return 128;
			case 8: return 32;
			default: throw new IllegalArgumentException("unknown cipher code " + algCode);
		}
	}
}
