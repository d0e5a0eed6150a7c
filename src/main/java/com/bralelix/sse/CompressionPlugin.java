package com.bralelix.sse;

/**
 * Pluggable compression API.
 */
public interface CompressionPlugin {

    /**
     * Compress the given data.
     *
     * @param data raw input
     * @return compressed bytes
     * @throws Exception on any compression failure
     */
    byte[] compress(byte[] data) throws Exception;

    /**
     * Decompress data produced by {@link #compress(byte[])}.
     *
     * @param data compressed input
     * @return decompressed bytes
     * @throws Exception on a corrupt stream or any other decompression failure
     */
    byte[] decompress(byte[] data) throws Exception;
}
