/*
 * Turns a key into an endless byte stream: the constructor hashes the key into seed, and
 * getNextByte hands out the 32 bytes of one counter block before hashing the next.
 */
package com.bralelix.steganography.crypto;

/**
 * Deterministic byte stream drawn from a key; it drives the coefficient permutation, the header
 * masks and the STC columns, so the embedder and the extractor must see the very same stream.
 *
 * <p>A platform PRNG such as "SHA1PRNG" is not used because its output for a given seed is
 * provider-specific. Instead the stream is SHA-256 in counter mode:
 * {@code block_i = SHA-256(SHA-256(key) || i)}, with {@code i} a big-endian 64-bit counter, and
 * the blocks are read out byte by byte.
 */
public final class F5Random {

    private final Digest digest = new Sha256Digest();
    private final byte[] seed = new byte[32];
    private final byte[] block = new byte[32];
    private final byte[] counterBytes = new byte[8];
    private long counter;
    /**
     * Starting at the end forces the first call to compute block 0.
     */
    private int pos = block.length;

    /**
     * @param key embedding key of any length
     */
    public F5Random(byte[] key) {
        // Hashing the key first makes every block a single compression, whatever the key length.
        digest.update(key, 0, key.length);
        // doFinal also resets the digest, so it is ready for the first block.
        digest.doFinal(seed, 0);
    }

    /** Returns the next byte of the stream. */
    public byte getNextByte() {
        if (pos == block.length) {
            // Big-endian: i = 0 takes the top byte.
            for (int i = 0; i < 8; i++) counterBytes[i] = (byte) (counter >>> (56 - 8 * i));
            // Incremented after encoding, so the first block uses counter 0.
            counter++;
            digest.update(seed, 0, seed.length);
            digest.update(counterBytes, 0, 8);
            digest.doFinal(block, 0);
            pos = 0;
        }
        return block[pos++];
    }
}
