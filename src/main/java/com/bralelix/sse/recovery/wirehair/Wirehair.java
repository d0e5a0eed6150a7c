package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;

/**
 * Wirehair v2 factory: the native codec when available and preferred, the pure-Java
 * implementation otherwise.
 *
 * <p>A heap-based native factory that fails falls back to the pure-Java path.</p>
 */
public final class Wirehair {

    /**
     * volatile, so a change from one thread is seen by factory calls on others. It only affects
     * codecs created afterwards.
     */
    private static volatile boolean nativePreferred = true;

    private Wirehair() {}

    /** Default true. False forces the pure-Java path. */
    public static void setNativePreferred(boolean preferred) {
        nativePreferred = preferred;
    }

    public static boolean isNativeAvailable() {
        return NativeWirehair.isAvailable();
    }

    /** Native codec active right now (preferred and available). */
    public static boolean usingNative() {
        return nativePreferred && NativeWirehair.isAvailable();
    }

    /** Native codec active and supporting direct (off-heap) buffers. */
    public static boolean parallelCapable() {
        return usingNative() && NativeWirehair.supportsDirect();
    }

    public static String implementationName() {
        return usingNative() ? "native (pwncenc)" : "Java";
    }

    public static String unavailableReason() {
        // Empty string while the native codec is in use.
        if (usingNative()) return "";
        return NativeWirehair.isAvailable()
                ? "native codec disabled"
                : NativeWirehair.unavailableReason();
    }

    public static WirehairEncoder createEncoder(byte[] message, int off, long messageBytes, int blockBytes) {
        if (usingNative()) {
            try {
                // Only a RuntimeException triggers the fallback. An Error such as
                // UnsatisfiedLinkError still propagates.
                return NativeV2Encoder.create(message, off, messageBytes, blockBytes);
            } catch (RuntimeException e) {
                // fall through to the pure Java encoder
            }
        }
        return V2Encoder.create(message, off, messageBytes, blockBytes);
    }

    public static WirehairEncoder createEncoder(byte[] message, int off, byte[] descriptor) {
        if (usingNative()) {
            try {
                return NativeV2Encoder.create(message, off, descriptor);
            } catch (RuntimeException e) {
                // fall through to the pure Java encoder
            }
        }
        // The pure-Java encoder takes message size, block size and attempt from the descriptor, so
        // it uses the parameters the descriptor records.
        V2Profile p = V2Profile.fromDescriptor(descriptor);
        return V2Encoder.create(message, off, p.messageBytes, p.blockBytes, p.attempt);
    }

    /** Off-heap message; only the native codec supports it. */
    public static WirehairEncoder createEncoder(ByteBuffer message, int off, long messageBytes, int blockBytes) {
        // No fallback here, because the pure-Java encoder takes only byte arrays.
        if (!parallelCapable())
            throw new IllegalStateException("off-heap encoding needs the native codec");
        return NativeV2Encoder.create(message, off, messageBytes, blockBytes);
    }

    public static WirehairDecoder createDecoder(byte[] descriptor) {
        if (usingNative()) {
            try {
                return new NativeV2Decoder(descriptor);
            } catch (RuntimeException e) {
                // fall through to the pure Java decoder
            }
        }
        return new V2Decoder(descriptor);
    }

    /** Off-heap native decoder when requested and supported, otherwise the default decoder. */
    public static WirehairDecoder createDecoder(byte[] descriptor, boolean offHeap) {
        if (offHeap && parallelCapable()) {
            try {
                return new NativeV2Decoder(descriptor, true);
            } catch (RuntimeException e) {
                // fall through to the default decoder
            }
        }
        // This path may still pick the native heap decoder.
        return createDecoder(descriptor);
    }
}
