package com.bralelix.sse.recovery.wirehair;

/**
 * Identifiers of the implemented Wirehair V2 profile families.
 */
public final class V2ProfileIds {

    /** Profile id of the V2 profile written to descriptors. */
    public static final long CERTIFIED_2026_07 = 5415960886813981129L;

    /** Descriptor size for the V2 profile family. */
    public static final int DESCRIPTOR_BYTES = 32;

    /**
     * These values repeat V2Profile's profile id and descriptor size, so the two classes must
     * change together.
     */
    private V2ProfileIds() {
    }
}
