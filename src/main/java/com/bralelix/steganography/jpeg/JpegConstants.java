/*
 * Holds the natural-to-zigzag index table for one 8x8 block, and F5Extract adds a block's base to
 * the mapped index. Example: natural index 8, row 1 column 0, maps to zigzag 2.
 */
package com.bralelix.steganography.jpeg;

/**
 * Constants shared by the JPEG reader, the writer and the embedding algorithms.
 */
public final class JpegConstants {

    /**
     * Constants only; no instances.
     */
    private JpegConstants() {}

    /**
     * Maps a natural (row-major) index inside an 8x8 block to its zigzag index, i.e. to the
     * position the coefficient has in the stream {@link JpegCoeffReader} returns. The algorithms
     * embed in natural order and extract from the reader's zigzag order through this table.
     */
    public static final int[] DE_ZIGZAG = {
         0,  1,  5,  6, 14, 15, 27, 28,
         2,  4,  7, 13, 16, 26, 29, 42,
         3,  8, 12, 17, 25, 30, 41, 43,
         9, 11, 18, 24, 31, 40, 44, 53,
        10, 19, 23, 32, 39, 45, 52, 54,
        20, 22, 33, 38, 46, 51, 55, 60,
        21, 34, 37, 47, 50, 56, 59, 61,
        35, 36, 48, 49, 57, 58, 62, 63
    };
}
