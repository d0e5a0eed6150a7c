/*
 * Holds a carrier's size and pixels and checks on construction that the size fits a JPEG frame and
 * that the array length matches it.
 */
package com.bralelix.steganography.jpeg;

/**
 * A decoded carrier image at its final (resized) dimensions, as the JPEG writer takes it.
 *
 * <p>Pixels are packed {@code 0xRRGGBB}, row-major, {@code width * height} entries. The arrays
 * are shared, not copied: a cached carrier is handed to several encodes, so nobody writes to them.
 */
public final class RawImage {

    /** Width in pixels. */
    public final int width;

    /** Height in pixels. */
    public final int height;

    /** Packed {@code 0xRRGGBB} pixels, row-major. */
    public final int[] rgb;

    /**
     * @param width  width in pixels (1..65535, the JPEG frame limit)
     * @param height height in pixels (1..65535)
     * @param rgb    {@code width * height} packed pixels; the alpha byte is ignored
     */
    public RawImage(int width, int height, int[] rgb) {
        // The 65535 cap matches the 16-bit width and height fields JpegWriter writes into SOF0.
        if (width < 1 || height < 1 || width > 65535 || height > 65535)
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        // JpegWriter reads pixels as rgb[y * width + x], so it relies on this exact length.
        if (rgb.length != width * height)
            throw new IllegalArgumentException("Pixel count does not match " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.rgb = rgb;
    }
}
