package com.bralelix.steganography.stc;

/**
 * STC (Syndrome-Trellis Coding) extraction — bit-parallel syndrome accumulation.
 *
 * <p>Extracts message bits from stego LSBs using the same block layout as
 * {@link StcEmbed}: one block of host positions per message bit.
 */
public final class StcExtract {

    private StcExtract() {}

    /**
     * Extract message bits from stego LSBs using bit-parallel syndrome computation.
     * Each block is reduced to a syndrome by XOR-ing the submatrix columns of its set LSBs;
     * the carry is accumulated in-place and becomes the starting state of the next block.
     *
     * @param stegoLsbs   Stego coefficient LSBs (all positions, including header).
     * @param subCols     STC submatrix columns (7-bit, same as embed). Same length as stegoLsbs.
     * @param headerLen   Leading header positions to skip.
     * @param msgBitCount Number of message bits (= payload bytes * 8, excluding header bytes).
     * @return Extracted message bytes ((msgBitCount + 7) / 8 bytes).
     */
    public static byte[] extract(int[] stegoLsbs, int[] subCols, int headerLen, int msgBitCount) {
        int cN = stegoLsbs.length - headerLen;
        final int STC_MASK = 127;
        // This must be computed the same way as in StcEmbed, or the block boundaries shift. A
        // msgBitCount of zero throws ArithmeticException here.
        int w = cN / msgBitCount;

        byte[] msgBytes = new byte[(msgBitCount + 7) / 8];

        int syndrome = 0;
        for (int bitIdx = 0; bitIdx < msgBitCount; bitIdx++) {
            int startIdx = headerLen + bitIdx * w;
            // The last block runs to the end of the array and absorbs the division remainder, as
            // it does in StcEmbed.
            int endIdx = (bitIdx == msgBitCount - 1) ? stegoLsbs.length : headerLen + (bitIdx + 1) * w;

            int blockSyndrome = 0;
            for (int j = startIdx; j < endIdx; j++) {
                if (stegoLsbs[j] == 1) {
                    blockSyndrome ^= subCols[j] & STC_MASK;
                }
            }

            // s = H * y^T: XOR syndrome from previous block with current block
            int totalS = syndrome ^ blockSyndrome;
            int m = totalS & 1; // message bit (equals 0 or 1)
            // The low bit is consumed as the message bit, and the remaining bits become the start
            // state of the next block.
            syndrome = totalS >> 1; // carry for next block

            if (m != 0) {
                // Bits are packed LSB first, matching the order in which StcEmbed reads them.
                msgBytes[bitIdx >> 3] |= (byte) (1 << (bitIdx & 7));
            }
        }
        return msgBytes;
    }
}
