package com.bralelix.steganography.stego;

/**
 * Optional context the {@link StegoAlgorithm} SPI hands to an algorithm that
 * needs more than the coefficient stream — for example spatial-domain cost
 * computation (J-UNIWARD needs the decoded Y plane and the JPEG quantisation
 * table).
 *
 * <p>Algorithms that don't need spatial context (such as F5) ignore it.
 *
 * @param spatialY  decoded luminance plane.
 * @param yWidth    image width in pixels.
 * @param yHeight   image height in pixels.
 * @param quantTable the JPEG quantisation table.
 */
public final class EmbedContext {

    /** Decoded luminance plane. */
    public final double[] spatialY;

    /** Image width in pixels. */
    public final int yWidth;

    /** Image height in pixels. */
    public final int yHeight;

    /** JPEG quantisation table. */
    public final int[] quantTable;

    /**
     * The arrays are stored as given, without copying. JuniwardAlgorithm reads every field, so it
     * needs a non-null context.
     */
    public EmbedContext(double[] spatialY, int yWidth, int yHeight, int[] quantTable) {
        this.spatialY = spatialY;
        this.yWidth = yWidth;
        this.yHeight = yHeight;
        this.quantTable = quantTable;
    }
}
