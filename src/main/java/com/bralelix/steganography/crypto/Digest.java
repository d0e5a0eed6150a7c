/*
 * Declares an incremental message digest: feed bytes, write the result, reset.
 */
package com.bralelix.steganography.crypto;

public interface Digest {
	String getAlgorithmName();
	int getDigestSize();
	void update(byte in);
	void update(byte[] in, int inOff, int len);
	int doFinal(byte[] out, int outOff);
	void reset();
}
