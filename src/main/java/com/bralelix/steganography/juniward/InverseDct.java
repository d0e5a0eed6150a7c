package com.bralelix.steganography.juniward;

/**
 * 8x8 Inverse Discrete Cosine Transform (DCT-III).
 *
 * <p>Implements the separable 1-D 8-point DCT-III applied to columns then rows.
 *
 * <p>Separable decomposition of the 2-D DCT-III:
 *   F(x,y) = C(x)*C(y)*[ sum_u sum_v f(u,v) * cos(pi*(2x+1)*u/16) * cos(pi*(2y+1)*v/16) ]
 * where C(0)=1/sqrt(8), C(k)=1/2 for k>=1.
 */
public final class InverseDct {

    private InverseDct() {}

    private static final double C1 = 0.98078528;  // cos(pi/16)
    private static final double C2 = 0.923879533;  // cos(2*pi/16)
    private static final double C3 = 0.831469612;  // cos(3*pi/16)
    private static final double C4 = 0.707106781;  // cos(4*pi/16)
    private static final double C5 = 0.555570233;  // cos(5*pi/16)
    private static final double C6 = 0.382683432;  // cos(6*pi/16)
    private static final double C7 = 0.195090322;  // cos(7*pi/16)

    /**
     * Inverse DCT (DCT-III) for an 8x8 block of frequency coefficients.
     *
     * <p>Implemented as a separable 1-D DCT-III along columns then rows, with an
     * even/odd decomposition per 1-D pass and a final scale of 1/4.
     *
     * @param coefficients 64 frequency-domain coefficients (row-major, 8x8)
     * @param spatial 64-element output spatial-domain block (row-major, 8x8)
     */
    public static void idct8x8(double[] coefficients, double[] spatial) {
        // Holds the column-pass results unscaled. The row pass reads them transposed by index.
        double[] temp = new double[64];

        // Pass 1: 1-D DCT-III along each column
        // Each column is an 8-point DCT-III transformed independently
        for (int col = 0; col < 8; col++) {
            // Load column: indices v*8+col for v=0..7
            double c0 = coefficients[col];
            double c1 = coefficients[8 + col];
            double c2 = coefficients[16 + col];
            double c3 = coefficients[24 + col];
            double c4 = coefficients[32 + col];
            double c5 = coefficients[40 + col];
            double c6 = coefficients[48 + col];
            double c7 = coefficients[56 + col];

            // Apply 1-D DCT-III to this column
            // Even part
            double s0 = (c0 + c4) * C4;
            double s1 = (c0 - c4) * C4;
            double s2 = c2 * C6 - c6 * C2;
            double s3 = c2 * C2 + c6 * C6;
            double t0 = s0 + s3;
            double t3 = s0 - s3;
            double t1 = s1 + s2;
            double t2 = s1 - s2;

            // Odd part (butterfly network using cosine products)
            double u0 = c1 * C7 - c3 * C5 + c5 * C3 - c7 * C1;
            double u1 = c1 * C5 - c3 * C1 + c5 * C7 + c7 * C3;
            double u2 = c1 * C3 - c3 * C7 - c5 * C1 - c7 * C5;
            double u3 = c1 * C1 + c3 * C3 + c5 * C5 + c7 * C7;

            // Store column results
            temp[col]       = t0 + u3;
            temp[56 + col]  = t0 - u3;
            temp[8 + col]   = t1 + u2;
            temp[48 + col]  = t1 - u2;
            temp[16 + col]  = t2 + u1;
            temp[40 + col]  = t2 - u1;
            temp[24 + col]  = t3 + u0;
            temp[32 + col]  = t3 - u0;
        }

        // Pass 2: 1-D DCT-III along each row
        for (int row = 0; row < 8; row++) {
            int idx = row * 8;
            double v0 = temp[idx];
            double v1 = temp[idx + 1];
            double v2 = temp[idx + 2];
            double v3 = temp[idx + 3];
            double v4 = temp[idx + 4];
            double v5 = temp[idx + 5];
            double v6 = temp[idx + 6];
            double v7 = temp[idx + 7];

            // Even part
            double s0 = (v0 + v4) * C4;
            double s1 = (v0 - v4) * C4;
            double s2 = v2 * C6 - v6 * C2;
            double s3 = v2 * C2 + v6 * C6;
            double t0 = s0 + s3;
            double t3 = s0 - s3;
            double t1 = s1 + s2;
            double t2 = s1 - s2;

            // Odd part
            double u0 = v1 * C7 - v3 * C5 + v5 * C3 - v7 * C1;
            double u1 = v1 * C5 - v3 * C1 + v5 * C7 + v7 * C3;
            double u2 = v1 * C3 - v3 * C7 - v5 * C1 - v7 * C5;
            double u3 = v1 * C1 + v3 * C3 + v5 * C5 + v7 * C7;

            // 1/2 normalization per 1-D pass, applied once for both passes
            spatial[idx]     = (t0 + u3) * 0.25;
            spatial[idx + 7] = (t0 - u3) * 0.25;
            spatial[idx + 1] = (t1 + u2) * 0.25;
            spatial[idx + 6] = (t1 - u2) * 0.25;
            spatial[idx + 2] = (t2 + u1) * 0.25;
            spatial[idx + 5] = (t2 - u1) * 0.25;
            spatial[idx + 3] = (t3 + u0) * 0.25;
            spatial[idx + 4] = (t3 - u0) * 0.25;
        }
    }
}
