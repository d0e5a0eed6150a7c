/*
 * Extends Digest with one more int-valued query, getByteLength.
 */
package com.bralelix.steganography.crypto;

public interface ExtendedDigest extends Digest {
	int getByteLength();
}
