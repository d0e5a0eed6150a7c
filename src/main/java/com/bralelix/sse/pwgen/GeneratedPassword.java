package com.bralelix.sse.pwgen;

import java.util.Arrays;

/**
 * Result of a password generation run.
 *
 * <p>Holds the generated password as a mutable {@code char[]}
 * (so memory can be zeroised after use), the entropy estimate, and a
 * flag indicating whether the entropy is an upper bound rather than an
 * exact figure.
 *
 */
public final class GeneratedPassword {

	/**
	 * Kept by reference with no copy, so wipe() also clears the array the caller passed in and any
	 * array returned by getPassword().
	 */
	private final char[] password;
	private final double entropyBits;
	private final boolean entropyUpperBound;

	GeneratedPassword(char[] password, double entropyBits, boolean entropyUpperBound) {
		this.password = password;
		this.entropyBits = entropyBits;
		this.entropyUpperBound = entropyUpperBound;
	}

	/** The generated password. The caller is responsible for zeroising this array after use. */
	public char[] getPassword() {
		// Returns the internal array itself, so a later wipe() blanks what this call returned.
		return password;
	}

	/** Estimated entropy in bits. */
	public double getEntropyBits() {
		return entropyBits;
	}

	/** True if the entropy figure is an upper bound. */
	public boolean isEntropyUpperBound() {
		return entropyUpperBound;
	}

	/** Overwrite the stored password array with zeros. Call when the result is no longer needed. */
	public void wipe() {
		Arrays.fill(password, '\0');
	}
}
