/*
 * An immutable bundle of what an editor session chose: output and original dimensions, JPEG
 * quality, algorithm code, carrier file, payload and flags. A non-null payloadData marks file mode
 * and null marks text mode, which isFileMode reports.
 */
package com.bralelix.sse.components;

import java.io.File;

public final class SteganogramEditorResult {

    public final int finalWidth;
    public final int finalHeight;

    public final int jpegQuality;
    public final int stegoAlgorithm;

    public final File carrier;

    public final byte[] payloadData;        // null if text mode
    public final String payloadFilename;

    public final boolean preserveMetadata;
    public final int originalWidth;
    public final int originalHeight;
    public final boolean aiUpscaleAvailable;

    public SteganogramEditorResult(int finalWidth, int finalHeight,
                                   int jpegQuality, int stegoAlgorithm,
                                   File carrier,
                                   byte[] payloadData, String payloadFilename,
                                   boolean preserveMetadata,
                                   int originalWidth, int originalHeight,
                                   boolean aiUpscaleAvailable) {
        this.finalWidth = finalWidth;
        this.finalHeight = finalHeight;
        this.jpegQuality = jpegQuality;
        this.stegoAlgorithm = stegoAlgorithm;
        this.carrier = carrier;
        // The caller's array reference is stored without copying, so later changes to that array
        // show through payloadData.
        this.payloadData = payloadData;
        this.payloadFilename = payloadFilename;
        this.preserveMetadata = preserveMetadata;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.aiUpscaleAvailable = aiUpscaleAvailable;
    }

    /**
     * The mode follows only from payloadData being present, whatever payloadFilename holds.
     */
    public boolean isFileMode() {
        return payloadData != null;
    }

}
