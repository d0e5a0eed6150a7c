/*
 * Stand-in replacement for the io.lktk BLAKE3 JNI binding, which no registry serves and whose native
 * library is not present here. It reports the native code as not available, and its keyed hasher
 * hands on to BouncyCastle's pure-Java Blake3Digest so the few members the program names still work.
 */
package io.lktk;

import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.crypto.params.Blake3Parameters;

/** BLAKE3 hasher; this stand-in runs on BouncyCastle and never on native code. */
public final class NativeBlake3 {

    private final Blake3Digest digest;

    private NativeBlake3(Blake3Digest digest) {
        this.digest = digest;
    }

    /**
     * Whether the native BLAKE3 module is loaded.
     *
     * @return always false: there is no native BLAKE3 in this build
     */
    public static boolean isNativeCodeAvailable() {
        return false;
    }

    /**
     * Creates a keyed hasher.
     *
     * @param key 32-byte key
     * @return the hasher
     * @throws IllegalArgumentException when the key is not 32 bytes (BouncyCastle refuses it)
     */
    public static NativeBlake3 createHasher(byte[] key) {
        Blake3Digest d = new Blake3Digest();
        d.init(Blake3Parameters.key(key));
        return new NativeBlake3(d);
    }

    /**
     * Absorbs more input.
     *
     * @param data bytes to hash
     */
    public void update(byte[] data) {
        digest.update(data, 0, data.length);
    }

    /**
     * Finishes the hash.
     *
     * @return the 32-byte output
     */
    public byte[] getOutput() {
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
