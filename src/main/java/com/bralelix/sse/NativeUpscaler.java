package com.bralelix.sse;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * 4x super-resolution backed by the PWSR native library.
 *
 * <p>The native side owns model loading and inference; this class only hands it an ARGB raster and
 * reads back the 4x result. If the library or the model file {@code pwsr_model.bin} is missing, or
 * the self-test fails, {@link #isNativeCodeAvailable()} is false.
 */
public final class NativeUpscaler {

    /** Magnification of {@link #upscale4x}. */
    public static final int SCALE_FACTOR = 4;

    private static final String MODEL_FILE = "pwsr_model.bin";
    /** True once the library loaded, the model is ready and a probe upscale succeeded. */
    private static boolean loaded = false;
    /** Why the native codec is (un)available; see {@link #getStatusReport()}. */
    private static volatile String statusDetail = "uninitialized";

    static {
        // Stays null when neither library name loads; model lookup and the probe are then skipped
        // and statusDetail keeps the load failure.
        String libUsed = null;
        try {
            // Load the library first, then look for the model next to it (java.library.path) or in
            // the working directory. Every failure leaves a reason in statusDetail.
            try {
                System.loadLibrary("pwsr");
                libUsed = "pwsr";
            } catch (Throwable e1) {
                // Fall back to the alternative library name.
                try {
                    System.loadLibrary("paranoia_sr");
                    libUsed = "paranoia_sr";
                } catch (Throwable e2) {
                    statusDetail = "native library NOT loaded (tried 'pwsr' then 'paranoia_sr') - "
                            + rootMsg(e2) + "  [java.library.path=" + System.getProperty("java.library.path", "") + "]";
                }
            }
            if (libUsed != null) {
                String modelPath = findModel();
                boolean modelLoaded = false;
                if (modelPath != null) {
                    // When no model file is found this call is skipped, but the probe below still
                    // runs and the model-ready check decides.
                    try { modelLoaded = loadModelNative(modelPath); }
                    catch (Throwable t) { statusDetail = "library '" + libUsed + "' loaded; loadModelNative('" + modelPath + "') threw " + rootMsg(t); }
                }
                int[] out = null;
                try {
                    // Tiny probe: upscale a 4x4 block (-> 16x16) to verify the native path works.
                    BufferedImage probe = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
                    int[] argb = probe.getRGB(0, 0, 4, 4, null, 0, 4);
                    out = upscale4xNative(argb, 4, 4);
                } catch (Throwable t) {
                    statusDetail = "library '" + libUsed + "' loaded; self-test upscale threw " + rootMsg(t);
                }
                boolean ready = false;
                // A throw from the ready query counts as not ready.
                try { ready = isModelReadyNative(); } catch (Throwable ignore) { }
                // The probe is 4x4, so a working 4x upscale returns (4*4)*(4*4) = 256 pixels; any
                // other length, a null result or a model that is not ready leaves the codec
                // unavailable.
                loaded = ready && out != null && out.length == 4 * 4 * 16;
                if (loaded) {
                    statusDetail = "ready (library '" + libUsed + "', model '" + modelPath + "')";
                } else if (statusDetail.equals("uninitialized")) {
                    if (modelPath == null) {
                        statusDetail = "library '" + libUsed + "' loaded, but model '" + MODEL_FILE + "' NOT found  ["
                                + "java.library.path=" + System.getProperty("java.library.path", "")
                                + " ; cwd=" + System.getProperty("user.dir", "") + "]";
                    } else if (!modelLoaded) {
                        statusDetail = "library '" + libUsed + "' loaded, model found ('" + modelPath + "') but loadModelNative() returned false";
                    } else {
                        statusDetail = "library '" + libUsed + "' + model loaded, but self-test failed (modelReady="
                                + ready + ", output=" + (out == null ? "null" : out.length + " px") + ")";
                    }
                }
            }
        } catch (Throwable e) {
            // Catches anything the inner steps did not, so class initialization itself never
            // fails.
            loaded = false;
            statusDetail = "init error: " + rootMsg(e);
        }
    }

    /** Class name and message of the root cause, for the status report. */
    private static String rootMsg(Throwable t) {
        // Follow getCause() to the last cause, stopping at a cause that points to itself.
        Throwable r = t; while (r.getCause() != null && r.getCause() != r) r = r.getCause();
        String m = r.getMessage(); return r.getClass().getSimpleName() + (m != null ? ": " + m : "");
    }

    /** Locate {@code pwsr_model.bin}: the java.library.path directories first, then the working
     *  directory. Null if absent. */
    private static String findModel() {
        try {
            String libPath = System.getProperty("java.library.path", "");
            // The first path entry that holds the model file wins; empty entries, including the
            // single one from an unset property, are skipped.
            for (String dir : libPath.split(File.pathSeparator)) {
                if (dir == null || dir.isEmpty()) continue;
                File f = new File(dir, MODEL_FILE);
                if (f.isFile()) return f.getAbsolutePath();
            }
            File cwd = new File(System.getProperty("user.dir", "."), MODEL_FILE);
            return cwd.isFile() ? cwd.getAbsolutePath() : null;
        } catch (Throwable e) { return null; }
    }

    private NativeUpscaler() { }

    /** True when the native library loaded, its model is ready, and a probe upscale succeeded. */
    public static boolean isNativeCodeAvailable() { return loaded; }

    /** One-line human-readable reason for the current native-codec state (diagnostics/log). */
    public static String getStatusReport() { return statusDetail; }

    /**
     * Receives progress from the native tiled upscale. Return {@code true} to stop early. A
     * listener that throws is treated as not cancelling.
     */
    public interface Progress {
        /** Returns true to request cancellation. */
        boolean onProgress(int tilesDone, int totalTiles);
    }

    /** Thrown by {@link #upscale4x} when the progress listener asks to stop. */
    public static final class CancelledException extends RuntimeException {
        public CancelledException() { super("upscale cancelled"); }
    }

    /**
     * Upscale by 4 in both axes with the neural net. The result is {@code SCALE_FACTOR * width x
     * SCALE_FACTOR * height} (TYPE_INT_RGB).
     */
    public static BufferedImage upscale4x(BufferedImage src) {
        return upscale4x(src, null);
    }

    /**
     * Starts true and is switched off for the rest of the process after the first
     * UnsatisfiedLinkError, so later calls go straight to the plain route.
     */
    private static volatile boolean progressNativeAvailable = true;

    /**
     * Upscale by 4 with optional progress reporting.
     *
     * @param progress optional; may be null for the plain route.
     * @return the upscaled image
     * @throws CancelledException when {@code progress} requested cancellation
     */
    public static BufferedImage upscale4x(BufferedImage src, Progress progress) {
        // Callers are expected to check isNativeCodeAvailable() first; this is the only guard.
        if (!loaded)
            throw new IllegalStateException("Native super-resolution not available");

        final int w = src.getWidth();
        final int h = src.getHeight();
        // Pixels come back as default ARGB, row-major with scanline w, w*h ints.
        int[] argb = src.getRGB(0, 0, w, h, null, 0, w);

        // One-element array so the anonymous listener can record cancellation; captured locals
        // must be effectively final.
        final boolean[] cancelled = new boolean[] { false };
        int[] out = null;

        if (progress != null && progressNativeAvailable) {
            final Progress user = progress;
            Progress wrap = new Progress() {
                @Override public boolean onProgress(int done, int total) {
                    boolean c = false;
                    // A listener that throws is treated as not cancelling, and the tiled call
                    // continues.
                    try { c = user.onProgress(done, total); } catch (Throwable ignore) { }
                    if (c) cancelled[0] = true;
                    return c;
                }
            };
            try {
                out = upscale4xTiledNative(argb, w, h, wrap);
            } catch (UnsatisfiedLinkError noSymbol) {
                // The library has no tiled entry point: remember it and use the plain route below.
                progressNativeAvailable = false;
            }
        }

        // A null result counts as cancellation only if the listener actually asked to stop. A
        // tiled failure without a cancel request falls through to the plain route.
        if (out == null && cancelled[0])
            throw new CancelledException();

        // Also the only route when progress is null or the tiled entry point is missing.
        if (out == null)
            out = upscale4xNative(argb, w, h);

        if (out == null)
            throw new IllegalStateException("Native super-resolution failed");

        // Example: 100x75 input gives 400x300; the native result must hold 400*300 = 120000
        // pixels, one row per 400-int scanline.
        int nw = w * SCALE_FACTOR, nh = h * SCALE_FACTOR;
        BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        dst.setRGB(0, 0, nw, nh, out, 0, nw);
        return dst;
    }

    /** Returns the upscaled ARGB array, or null on failure. */
    private static native int[] upscale4xNative(int[] argb, int w, int h);

    /**
     * Tiled variant of {@link #upscale4xNative} that reports to {@code progress}; returns null on
     * failure or cancellation.
     */
    private static native int[] upscale4xTiledNative(int[] argb, int w, int h, Progress progress);

    /** Import the model from {@code modelPath}; false on failure. */
    private static native boolean loadModelNative(String modelPath);

    /** True after a successful {@link #loadModelNative}. */
    private static native boolean isModelReadyNative();
}
