package com.bralelix.steganography.juniward;

import java.util.Arrays;

/**
 * Computes J-UNIWARD embedding cost map.
 *
 * For each DCT coefficient position (by, bx, pos), the embedding cost is the sum
 * over all 3 wavelet filters of:  sum_wc |wavelet_of_changed| / (|reference_wavelet| + sigma)
 *
 * where "wavelet_of_changed" is the Daubechies-8 wavelet response (23x23 support)
 * of that single coefficient modified by +-1, and "reference_wavelet" is the
 * wavelet of the original (mirror-padded) image.
 *
 * DC coefficients and all coefficients outside the luma blocks keep cost WET_COST (1e13).
 */
public final class JuniwardCostMap {

    private JuniwardCostMap() {}

    private static final int FLT = Daubechies8.FILTER_LEN;   // 16
    private static final int RESP = Daubechies8.RESPONSE_LEN;  // 23
    private static final double SIGMA = Daubechies8.SIGMA;
    private static final double WET_COST = Daubechies8.WET_COST;

    /**
     * Precomputed wavelet impact for each DCT coefficient position.
     *
     * For each position (0..63), stores the absolute Daubechies-8 wavelet response
     * of one dequantized basis function (23×23 conv output).
     *
     * @param quantTable 64 dequantization steps
     * @return energy: [3 orientations][64 positions][RESP²] = [101568]
     */
    public static double[] precomputeWaveletImpact(int[] quantTable) {
        // 3 orientations * 64 positions * 23 * 23 = 101568 doubles.
        double[] energy = new double[3 * 64 * RESP * RESP];
        double[] basis = new double[64];
        double[] spatial = new double[64];

        for (int pos = 0; pos < 64; pos++) {
            Arrays.fill(basis, 0.0);
            basis[pos] = 1.0;
            // An impulse at pos gives the spatial pattern of one unit coefficient. Scaling by the
            // quant step gives the pixel change of a +-1 change in the quantized value. Math.abs
            // makes the sign of the change irrelevant.
            InverseDct.idct8x8(basis, spatial);

            double step = quantTable[pos];
            for (int p = 0; p < 64; p++) spatial[p] *= step;

            for (int wc = 0; wc < 3; wc++) {
                double[] wvt = Daubechies8.FILTERS[wc];
                int base = (wc * 64 + pos) * RESP * RESP;
                for (int ro = 0; ro < RESP; ro++) {
                    for (int co = 0; co < RESP; co++) {
                        double s = 0.0;
                        for (int rf = 0; rf < FLT; rf++) {
                            // Output row ro meets block row sr through tap rf = sr - ro + 15. For
                            // example, ro = 0 reaches only sr = 0 with rf = 15, and ro = 22
                            // reaches only sr = 7 with rf = 0.
                            int sr = rf + ro - (FLT - 1);
                            if (sr < 0 || sr >= 8) continue;
                            for (int cf = 0; cf < FLT; cf++) {
                                int sc = cf + co - (FLT - 1);
                                if (sc < 0 || sc >= 8) continue;
                                s += spatial[sr * 8 + sc] * wvt[rf * FLT + cf];
                            }
                        }
                        energy[base + ro * RESP + co] = Math.abs(s);
                    }
                }
            }
        }
        return energy;
    }

    /** Symmetric mirror-pad (border reflection, edge sample repeated) for full conv. */
    public static double[] mirrorPad2D(double[] image, int w, int h, int pad) {
        int pw = w + 2 * pad, ph = h + 2 * pad;
        double[] padded = new double[pw * ph];
        for (int pr = 0; pr < ph; pr++) {
            // The reflection repeats with period 2h, so folding into one period keeps the index in
            // range even when pad > h (or pad > w for columns). Example: -1 -> 0 and h -> h-1.
            int sr = Math.floorMod(pr - pad, 2 * h);   // x[-1] = x[0], x[-2] = x[1]
            if (sr >= h) sr = 2 * h - sr - 1;
            for (int pc = 0; pc < pw; pc++) {
                int sc = Math.floorMod(pc - pad, 2 * w);
                if (sc >= w) sc = 2 * w - sc - 1;
                padded[pr * pw + pc] = image[sr * w + sc];
            }
        }
        return padded;
    }

    /** Separable 2D full convolution with row/col filters. */
    public static double[] separableConvolve2D(
            double[] padded, int pw, int ph,
            double[] rowFilter, double[] colFilter, int fltLen) {

        // Filter along each row with colFilter
        double[] tmp = new double[pw * ph];
        // Parsed as (fltLen - 1) >> 1, giving 7 for 16 taps. The window is c-7..c+8, and
        // out-of-range taps are skipped, so the output has the same pw x ph size as the input.
        int pf = fltLen - 1 >> 1;
        for (int r = 0; r < ph; r++) {
            for (int c = 0; c < pw; c++) {
                double s = 0.0;
                for (int k = 0; k < fltLen; k++) {
                    int cc = c - pf + k;
                    if (cc < 0 || cc >= pw) continue;
                    s += padded[r * pw + cc] * colFilter[k];
                }
                tmp[r * pw + c] = s;
            }
        }
        // Filter along each column with rowFilter
        double[] res = new double[pw * ph];
        for (int c = 0; c < pw; c++) {
            for (int r = 0; r < ph; r++) {
                double s = 0.0;
                for (int k = 0; k < fltLen; k++) {
                    int rr = r - pf + k;
                    if (rr < 0 || rr >= ph) continue;
                    s += tmp[rr * pw + c] * rowFilter[k];
                }
                res[r * pw + c] = s;
            }
        }
        return res;
    }

    /**
     * Compute embedding costs from spatial image pixels.
     *
     * @param coeffCount total DCT coefficients (MCU count * 6 * 64)
     * @param luma spatial luma (Y) channel [height x width]
     * @param width spatial width
     * @param height spatial height
     * @param quantTable 64 dequantization steps
     */
    public static double[] computeCosts(
            int coeffCount, double[] luma, int width, int height,
            int[] quantTable) {

        double[] costs = new double[coeffCount];
        // Anything not assigned below stays wet: DC terms, the two chroma blocks and luma blocks
        // outside the image.
        Arrays.fill(costs, WET_COST);

        // Precompute wavelet impact: 3 orientations × 64 positions × RESP²
        double[] wavImpact = precomputeWaveletImpact(quantTable);

        // Reference wavelet coefficients from spatial luma
        int pad = FLT;
        double[] padded = mirrorPad2D(luma, width, height, pad);
        int pw = width + 2 * pad, ph = height + 2 * pad;

        // [3 orientations][pw * ph] reference wavelet responses
        double[][] refWav = new double[3][];
        for (int wc = 0; wc < 3; wc++) {
            refWav[wc] = separableConvolve2D(
                padded, pw, ph,
                Daubechies8.ROW_FILTERS[wc],
                Daubechies8.COL_FILTERS[wc],
                FLT);
        }

        // Block and MCU counts round up. Example: width 100 gives bw = 13 and mcuCols = 7, so one
        // MCU column has just one real luma block.
        int bw = (width + 7) / 8;
        int bh = (height + 7) / 8;
        int mcuCols = (bw + 1) / 2;
        int mcuRows = (bh + 1) / 2;
        // 2x2 luma blocks plus one Cb and one Cr give 6 blocks, or 384 coefficients per MCU. The
        // four Y blocks come first.
        int blocksPerMcu = 2 * 2 + 1 + 1;
        int coeffPerMcu = blocksPerMcu * 64;

        for (int mr = 0; mr < mcuRows; mr++) {
            for (int mc = 0; mc < mcuCols; mc++) {
                for (int ly = 0; ly < 2; ly++) {
                    for (int lx = 0; lx < 2; lx++) {
                        int by = mr * 2 + ly;
                        int bx = mc * 2 + lx;
                        // Padding blocks in a partial MCU keep WET_COST.
                        if (by >= bh || bx >= bw) continue;

                        int mcuIdx = mr * mcuCols + mc;
                        int yIdx = ly * 2 + lx;
                        // Example: MCU 3 with yIdx 2 gives 3 * 384 + 2 * 64 = 1280.
                        int fb = mcuIdx * coeffPerMcu + yIdx * 64;

                        int rowOff0 = by * 8 + pad - 8;
                        int colOff0 = bx * 8 + pad - 8;

                        for (int pos = 0; pos < 64; pos++) {
                            if (pos == 0) continue; // DC

                            double cost = 0.0;
                            for (int wc = 0; wc < 3; wc++) {
                                double[] refWvc = refWav[wc];
                                int impBase = (wc * 64 + pos) * RESP * RESP;
                                double sum = 0.0;

                                for (int ro = 0; ro < RESP; ro++) {
                                    int padRow = rowOff0 + ro;
                                    if (padRow < 0 || padRow >= ph) continue;
                                    for (int co = 0; co < RESP; co++) {
                                        int padCol = colOff0 + co;
                                        if (padCol < 0 || padCol >= pw) continue;
                                        double impVal = wavImpact[impBase + ro * RESP + co];
                                        double refVal = Math.abs(refWvc[padRow * pw + padCol]);
                                        // SIGMA (1/64) keeps the division finite where the
                                        // reference response is zero. Smooth regions therefore get
                                        // large costs.
                                        sum += impVal / (refVal + SIGMA);
                                    }
                                }
                                cost += sum;
                            }
                            costs[fb + pos] = cost;
                        }
                    }
                }
            }
        }

        return costs;
    }
}
