package com.bralelix.steganography.stc;

import java.util.ArrayList;

/**
 * STC (Syndrome-Trellis Coding) embedding — Viterbi on a bit-parallel trellis.
 *
 * <p>128-state trellis; the cover positions after the header are split into one
 * block per message bit. Finds the minimum-cost sequence of LSB changes for the
 * payload bits.
 */
public final class StcEmbed {

    private StcEmbed() {}

    public static final int STC_H = 7; // trellis constraint height
    public static final int STC_NUM_STATES = 128; // 2^H

    /**
     * STC-based steganographic embedding using Viterbi on a bit-parallel trellis.
     *
     * <p>Each block of w = (coverLsbs.length - headerLen) / messageBits host positions
     * encodes 1 message bit; the last block takes the remaining positions. The state
     * left over after a block is carried into the next one.
     *
     * @param coverLsbs     Cover LSBs (0 or 1), including the header positions.
     * @param flipCosts     J-UNIWARD cost for flipping each position. Same length as coverLsbs.
     * @param message       Payload bytes to embed (bits taken LSB first).
     * @param subCols       STC submatrix columns, 7-bit values. Same length as coverLsbs.
     * @param headerLen     Leading positions reserved for the header; they are never flipped here.
     * @return Array of flip indices to apply (all at or beyond headerLen).
     */
    public static int[] embed(int[] coverLsbs, double[] flipCosts, byte[] message, int[] subCols, int headerLen) {
        // Only the positions after the header enter the trellis, so the header positions are never
        // chosen for a flip.
        int cN = coverLsbs.length - headerLen;
        int n = message.length * 8;
        if (n == 0 || cN == 0) return new int[0];

        final int STC_MASK = STC_NUM_STATES - 1;
        // Example: 1000 positions after the header and a 10-byte message give n = 80 and w = 12.
        // Blocks 0–78 take 12 positions each and the last block takes 1000 - 79*12 = 52.
        int w = cN / n; // host positions per message bit

        // Fewer than two host positions per message bit is rejected rather than attempted.
        if (w < 2) {
            throw new RuntimeException("J-UNIWARD: insufficient capacity for STC");
        }

        // Collect flip indices
        ArrayList<Integer> flipsToApply = new ArrayList<>();

        // State carried across blocks
        int carriedState = 0;

        // Process each block (one per message bit)
        for (int bitIdx = 0; bitIdx < n; bitIdx++) {
            // Bits are read LSB first within each byte. For example, bitIdx 9 reads byte 1, bit 1.
            int m = (message[bitIdx >> 3] >> (bitIdx & 7)) & 1; // desired syndrome bit

            int startIdx = headerLen + bitIdx * w;
            int endIdx = (bitIdx == n - 1) ? coverLsbs.length : headerLen + (bitIdx + 1) * w;
            int blockLen = endIdx - startIdx;

            // DP using flat float array: dpCost[j * STC_NUM_STATES + state]
            int dpSize = STC_NUM_STATES * (blockLen + 1);
            float[] dpCost = new float[dpSize];
            for (int i = 0; i < dpSize; i++) dpCost[i] = Float.POSITIVE_INFINITY;
            // Only the state carried in from the previous block is reachable at stage 0. Every
            // other state stays infinite, so every path starts from carriedState.
            dpCost[carriedState] = 0f;

            // Back-pointer: for next state ns at stage j+1,
            // parentBuf[(j+1)*STATES + ns] gives the previous state, choiceBuf gives the flip choice.
            short[] parentBuf = new short[dpSize];
            byte[] choiceBuf = new byte[dpSize]; // 0=keep, 1=flip

            // Simulate trellis for this block
            for (int j = 0; j < blockLen; j++) {
                int idx = startIdx + j;
                int col = subCols[idx] & STC_MASK; // 7-bit submatrix column
                int cLsb = coverLsbs[idx];
                float fCost = (float) flipCosts[idx];

                int stageOffset = j * STC_NUM_STATES;
                int nextOffset = (j + 1) * STC_NUM_STATES;

                for (int stateIn = 0; stateIn < STC_NUM_STATES; stateIn++) {
                    float flatCost = dpCost[stageOffset + stateIn];
                    // Unreachable states are skipped. Because the comparisons below are strict, a
                    // tie keeps the candidate found first.
                    if (flatCost == Float.POSITIVE_INFINITY) continue;

                    // Choice 0: Keep cLsb (no flip)
                    int nsKeep = (cLsb != 0) ? (stateIn ^ col) : stateIn;
                    if (flatCost < dpCost[nextOffset + nsKeep]) {
                        dpCost[nextOffset + nsKeep] = flatCost;
                        parentBuf[nextOffset + nsKeep] = (short) stateIn;
                        choiceBuf[nextOffset + nsKeep] = 0;
                    }

                    // Choice 1: Flip (cLsb ^ 1)
                    int flippedBit = 1 - cLsb;
                    int nsFlip = (flippedBit != 0) ? (stateIn ^ col) : stateIn;
                    float costFlip = flatCost + fCost;
                    if (costFlip < dpCost[nextOffset + nsFlip]) {
                        dpCost[nextOffset + nsFlip] = costFlip;
                        parentBuf[nextOffset + nsFlip] = (short) stateIn;
                        choiceBuf[nextOffset + nsFlip] = 1;
                    }
                }
            }

            // Find best end state at the final stage whose low bit equals m
            float bestCost = Float.POSITIVE_INFINITY;
            int bestState = -1;
            int finalStageOffset = blockLen * STC_NUM_STATES;

            for (int s = 0; s < STC_NUM_STATES; s++) {
                // The low state bit is the syndrome bit that the extractor reads as the message
                // bit, so it must equal m.
                if ((s & 1) == m) {
                    if (dpCost[finalStageOffset + s] < bestCost) {
                        bestCost = dpCost[finalStageOffset + s];
                        bestState = s;
                    }
                }
            }

            // Reached only when no end state with the required low bit has a finite cost.
            if (bestState == -1) {
                throw new RuntimeException("STC: no valid state found");
            }

            // Traceback through back-pointers
            int traceState = bestState;
            // The walk goes from the last stage back to the first. Flips within a block are
            // therefore added in descending index order, while blocks themselves are added in
            // ascending order.
            for (int j = blockLen; j > 0; j--) {
                int stageOff = j * STC_NUM_STATES;
                if (choiceBuf[stageOff + traceState] == 1) {
                    flipsToApply.add(startIdx + j - 1);
                }
                // States are below 128, so they fit in the short back-pointers.
                traceState = parentBuf[stageOff + traceState];
            }

            // Carry the remaining state bits into the next block
            carriedState = bestState >> 1;
        }

        // Output indices of flips to apply
        int[] flipsArr = new int[flipsToApply.size()];
        for (int i = 0; i < flipsArr.length; i++) {
            flipsArr[i] = flipsToApply.get(i);
        }
        return flipsArr;
    }
}
