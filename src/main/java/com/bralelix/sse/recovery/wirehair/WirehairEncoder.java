package com.bralelix.sse.recovery.wirehair;

/**
 * A Wirehair v2 fountain-code encoder over one message: ids below {@link #blockCount()} give the
 * message blocks themselves, higher ids give repair packets.
 */
public interface WirehairEncoder extends AutoCloseable {

    /** The descriptor a decoder needs to rebuild this code (message size, block size, attempt). */
    byte[] descriptor();

    /** Number of source blocks (k). */
    int blockCount();

    /** Bytes per block. */
    int blockBytes();

    /** Bytes of packet {@code id}: the last source block may be short, all others are full. */
    int packetBytes(long id);

    /**
     * Writes packet {@code id} to {@code out} at {@code outOff}.
     *
     * @return the number of bytes written
     */
    int encode(long id, byte[] out, int outOff);

    /** Releases the encoder; it throws nothing checked so try-with-resources needs no catch. */
    @Override
    void close();
}
