/*
 * Loads the optional native Wirehair library once, when the class initialises, and records three
 * facts that never change afterwards: whether the codec can be used, whether it also takes direct
 * buffers, and the reason text when it cannot. The native methods are package-private entry
 * points. The create methods return an opaque handle, or 0 with a status code in status[0].
 * Encode, decode and recover take that handle, and free releases it. Status codes come back either
 * through that array or negated in a return value, and describe turns them into text.
 */
package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;

/**
 * JNI side of the native Wirehair v2 codec in the {@code pwncenc} library.
 *
 * <p>The library is optional. The static initializer tries to load and probe it once; when that
 * fails, {@link #isAvailable()} and {@link #supportsDirect()} answer false, {@link
 * #unavailableReason()} says why, and the factories in {@link Wirehair} use the pure-Java codec.
 * The availability checks never throw. The codec entry points may only be called while {@link
 * #isAvailable()} is true (the direct-buffer ones while {@link #supportsDirect()} is true).</p>
 *
 * <p>Status codes: 0 = success, 1 = more packets needed, anything else an error that
 * {@link #describe(int)} turns into text.</p>
 */
public final class NativeWirehair {

    /**
     * Set once by the static initializer; a failed load leaves it false for as long as the class
     * stays loaded.
     */
    private static final boolean AVAILABLE;
    /**
     * True only when AVAILABLE is also true, so checking supportsDirect alone is enough before
     * using the direct-buffer entry points.
     */
    private static final boolean DIRECT;
    private static final String REASON;

    static {
        // The results are gathered in locals because a static final field may be assigned only
        // once, and assigning it in the try and again in a catch would not compile.
        boolean ok = false;
        boolean direct = false;
        String reason;
        try {
            // The name is mapped to the platform's library file name and searched on
            // java.library.path; a miss raises UnsatisfiedLinkError, which is handled below.
            System.loadLibrary("pwncenc");
            // Loading alone does not prove the Wirehair entry points are bound, so one trivial
            // native call is made; a library without them fails here instead of mid-encode.
            direct = directSupported0();
            // Set only after the probe returns, so a library that loads but lacks the entry points
            // still counts as unavailable.
            ok = true;
            reason = "";
        } catch (UnsatisfiedLinkError e) {
            // Keeps the link error's message so unavailableReason can report it.
            reason = "native library pwncenc not loadable: " + e.getMessage();
        } catch (Throwable t) {
            // SecurityException or anything thrown by the library's own initialisation.
            reason = "native library pwncenc failed to initialise: " + t;
        }
        AVAILABLE = ok;
        // Direct support is never reported without general availability.
        DIRECT = ok && direct;
        REASON = reason;
    }

    /**
     * No instances; everything is static.
     */
    private NativeWirehair() {
    }

    /** True when {@code pwncenc} loaded and its Wirehair entry points answer. */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /** True when the native codec is available and works on direct (off-heap) buffers. */
    public static boolean supportsDirect() {
        return DIRECT;
    }

    /** Why the native codec is not available; empty while it is. */
    public static String unavailableReason() {
        return REASON;
    }

    /** Text for a native status code (as returned in {@code status[0]} or negated by the codec). */
    public static String describe(int status) {
        // Expects the code itself, not the negated form some entry points return: a return value
        // of -5 is described by describe(5), which gives "error status 5".
        switch (status) {
            case 0: return "success";
            case 1: return "more packets needed";
            default: return "error status " + status;
        }
    }

    /**
     * The probe used only by the static initializer; its answer becomes supportsDirect.
     */
    private static native boolean directSupported0();

    /** Allocates {@code bytes} of native memory as a direct buffer; null when out of memory. */
    static native ByteBuffer allocDirect(long bytes);

    /** Frees a buffer from {@link #allocDirect(long)}. */
    static native void freeDirect(ByteBuffer buffer);

    /**
     * Creates an encoder over {@code msgBytes} of {@code m} from {@code off}, choosing the seed
     * attempt and writing the 32-byte descriptor to {@code descOut}.
     *
     * @return the handle, or 0 with the reason in {@code status[0]}
     */
    static native long encoderCreate(byte[] m, int off, long msgBytes, int blockBytes,
                                     byte[] descOut, int[] status);

    /** Creates an encoder for an existing descriptor; handle or 0 with {@code status[0]} set. */
    static native long encoderCreateProfile(byte[] m, int off, byte[] descriptor, int[] status);

    /** As {@link #encoderCreate} over a direct buffer read in place. */
    static native long encoderCreateDirect(ByteBuffer m, int off, long msgBytes, int blockBytes,
                                           byte[] descOut, int[] status);

    /** As {@link #encoderCreateProfile} over a direct buffer read in place. */
    static native long encoderCreateProfileDirect(ByteBuffer m, int off, byte[] descriptor,
                                                  int[] status);

    /** Writes packet {@code id}; returns its byte count, or a negated status code. */
    static native int encode(long handle, long id, byte[] out, int off);

    /** Frees an encoder or decoder handle. */
    static native void free(long handle);

    /** Creates a decoder for a descriptor; handle or 0 with {@code status[0]} set. */
    static native long decoderCreate(byte[] descriptor, int[] status);

    /** Adds a packet; returns 0 when decoded, 1 when more packets are needed, else a status. */
    static native int decode(long handle, long id, byte[] d, int off, int len);

    /** Writes the decoded message; returns its byte count, or a negated status code. */
    static native long recover(long handle, byte[] out, int off);

    /** As {@link #recover} into a direct buffer. */
    static native long recoverDirect(long handle, ByteBuffer out, int off);
}
