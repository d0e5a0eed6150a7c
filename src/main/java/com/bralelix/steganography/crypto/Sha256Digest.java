/*
 * Wraps one JDK SHA-256 MessageDigest: update calls feed it, and doFinal copies out the 32-byte
 * hash and leaves it ready for the next message.
 */
package com.bralelix.steganography.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 behind the package's {@link ExtendedDigest} interface, handing on to the JDK's
 * {@code MessageDigest}. SHA-256 is mandatory on every Java platform and gives the same output
 * everywhere, which is what keeps {@link F5Random} reproducible between machines.
 */
public final class Sha256Digest implements ExtendedDigest {

    private final MessageDigest md;

    /** Creates a fresh digest. */
    public Sha256Digest() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so the constructor declares
            // nothing.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getAlgorithmName() {
        return "SHA-256";
    }

    @Override
    public int getDigestSize() {
        return 32;
    }

    @Override
    public int getByteLength() {
        // SHA-256's internal block size in bytes, as opposed to its 32-byte output.
        return 64;
    }

    @Override
    public void update(byte in) {
        md.update(in);
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        md.update(in, inOff, len);
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        // digest() resets the MessageDigest, which lets F5Random reuse one instance for every
        // block.
        byte[] d = md.digest();
        // out needs 32 free bytes from outOff.
        System.arraycopy(d, 0, out, outOff, d.length);
        return d.length;
    }

    @Override
    public void reset() {
        md.reset();
    }
}
