package com.bralelix.sse.recovery.wirehair;

/**
 * A Wirehair v2 decoder built from an encoder's descriptor: it takes any mix of source and repair
 * packets until the message is solved, then gives back blocks, packets or the whole message.
 */
public interface WirehairDecoder extends AutoCloseable {

    /** Message size in bytes. */
    long messageBytes();

    /** Number of source blocks (k). */
    int blockCount();

    /** Bytes per block. */
    int blockBytes();

    /** Exact bytes packet {@code id} carries (the last source block may be short). */
    int packetBytes(long id);

    /**
     * Adds packet {@code id} ({@code len} bytes of {@code d} from {@code off}).
     *
     * @return true once the message is decoded
     * @throws IllegalArgumentException if {@code len} is not {@link #packetBytes(long)}
     */
    boolean addPacket(long id, byte[] d, int off, int len);

    /** True once enough packets have been added to solve the message. */
    boolean isDecoded();

    /**
     * Writes source block {@code id} to {@code out} at {@code off}.
     *
     * @return the number of bytes written
     */
    int recoverBlock(int id, byte[] out, int off);

    /**
     * Regenerates packet {@code id} (source or repair) to {@code out} at {@code off}.
     *
     * @return the number of bytes written
     */
    int recoverPacket(long id, byte[] out, int off);

    /** Writes the whole message ({@link #messageBytes()} bytes) to {@code out} at {@code off}. */
    void recover(byte[] out, int off);

    /** Releases the decoder; it throws nothing checked. */
    @Override
    void close();
}
