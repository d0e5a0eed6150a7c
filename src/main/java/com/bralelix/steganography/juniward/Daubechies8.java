package com.bralelix.steganography.juniward;

/**
 * Daubechies 8 wavelet filter bank (8 vanishing moments, support length 16).
 */
public final class Daubechies8 {

    private Daubechies8() {}

    public static final int FILTER_LEN = 16;
    /**
     * Full convolution length for an 8-pixel block with a 16-tap filter: 8 + 16 - 1 = 23.
     */
    public static final int RESPONSE_LEN = 23; // 16 + 8 - 1

    /** Stabilising constant added to the reference wavelet magnitude. */
    public static final double SIGMA = 0.015625;

    /** Wet cost for coefficients that must not be changed. */
    public static final double WET_COST = 1e13;

    /** High-pass decomposition filter */
    public static final double[] HPDF = {
        -0.0544158422, 0.3128715909, -0.6756307363, 0.5853546837,
        0.0158291053, -0.2840155430, -0.0004724846, 0.1287474266,
        0.0173693010, -0.0440882539, -0.0139810279, 0.0087460940,
        0.004870353, -0.0003917404, -0.0006754494, -0.0001174768
    };

    /** Low-pass decomposition filter (derived from high-pass) */
    public static final double[] LPDF = new double[FILTER_LEN];

    /**
     * 2D separable wavelet filters (3 orientations: LH, HL, HH).
     * Ordered flat for convolution: filter[row * FILTER_LEN + col]
     */
    public static final double[][] FILTERS = new double[3][FILTER_LEN * FILTER_LEN];

    /**
     * Row and column filter assignments per orientation:
     * 0 = LH (horizontal detail): row=LPDF, col=HPDF
     * 1 = HL (vertical detail): col=LPDF, row=HPDF
     * 2 = HH (diagonal detail): row=HPDF, col=HPDF
     */
    public static final double[][] ROW_FILTERS = new double[3][];
    public static final double[][] COL_FILTERS = new double[3][];

    static {
        for (int i = 0; i < FILTER_LEN; i++) {
            // Low-pass is the high-pass reversed with alternating signs, e.g. LPDF[0] = HPDF[15] =
            // -0.0001174768 and LPDF[1] = -HPDF[14] = 0.0006754494.
            LPDF[i] = ((i & 1) == 0 ? 1 : -1) * HPDF[FILTER_LEN - 1 - i];
        }
        for (int r = 0; r < FILTER_LEN; r++) {
            for (int c = 0; c < FILTER_LEN; c++) {
                // Outer product of a row filter and a column filter, flattened as r * 16 + c.
                FILTERS[0][r * FILTER_LEN + c] = LPDF[r] * HPDF[c];
                FILTERS[1][r * FILTER_LEN + c] = HPDF[r] * LPDF[c];
                FILTERS[2][r * FILTER_LEN + c] = HPDF[r] * HPDF[c];
            }
        }
        // These share the LPDF/HPDF arrays, so any write to one changes every orientation using
        // it.
        ROW_FILTERS[0] = LPDF; ROW_FILTERS[1] = HPDF; ROW_FILTERS[2] = HPDF;
        COL_FILTERS[0] = HPDF; COL_FILTERS[1] = LPDF; COL_FILTERS[2] = HPDF;
    }
}
