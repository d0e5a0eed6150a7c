package com.bralelix.sse.recovery;

/**
 * Format parameters of a protected file: recovery level (percentage of source
 * blocks), block size, segment size.
 */
public final class RecoveryParams {

    /** Maximum source blocks per segment. */
    public static final int MAX_BLOCKS_PER_SEGMENT = 60000;

    /** Block sizes chosen for larger files are a multiple of this. */
    public static final int BLOCK_ALIGN = 4096;

    /** Supported recovery levels (percent of blocks). */
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 50;

    /** Recovery blocks added beyond the level's proportional share. */
    public static final int OVERHEAD_BLOCKS = 2;

    /** Default segment size bound for the default PC preset. */
    public static final long DEFAULT_SEGMENT_BYTES_PC = 256L * 1024 * 1024;

    public final int levelPercent;
    public final int blockBytes;
    public final long segmentBytes;

    /**
     * @throws IllegalArgumentException when the level is out of range or the
     *                                  sizes are not a valid configuration
     */
    public RecoveryParams(int levelPercent, int blockBytes, long segmentBytes) {
        if (levelPercent < MIN_LEVEL || levelPercent > MAX_LEVEL) {
            throw new IllegalArgumentException("level " + levelPercent);
        }
        if (blockBytes <= 0) {
            throw new IllegalArgumentException("blockBytes");
        }
        // A segment holds at least two whole blocks.
        if (segmentBytes < 2L * blockBytes || segmentBytes % blockBytes != 0) {
            throw new IllegalArgumentException("segmentBytes");
        }
        if (segmentBytes / blockBytes > MAX_BLOCKS_PER_SEGMENT) {
            throw new IllegalArgumentException("too many blocks per segment");
        }
        this.levelPercent = levelPercent;
        this.blockBytes = blockBytes;
        this.segmentBytes = segmentBytes;
    }

    /**
     * Chooses block and segment sizes for a file of the given length, the
     * given recovery level and segment cap. Segments are equalized so the
     * file is split into segments of nearly the same size; very small files
     * are split into two blocks.
     *
     * @param length          protected length in bytes ({@code >= 2}), or
     *                        negative when unknown
     * @param levelPercent    recovery level (1-50)
     * @param maxSegmentBytes upper bound for one segment
     * @throws IllegalArgumentException when no valid configuration exists
     */
    public static RecoveryParams choose(long length, int levelPercent, long maxSegmentBytes) {
        // The cap must be at least 8192 bytes.
        if (maxSegmentBytes < 8192L) {
            throw new IllegalArgumentException("segment cap too small");
        }
        if (length >= 0 && length < 2L) {
            throw new IllegalArgumentException("nothing to protect (need at least 2 bytes)");
        }
        // Equalize the segment lengths toward the cap instead of several
        // full segments plus an undersized tail.
        long nominal;
        // Unknown length: each segment aims at the cap.
        if (length < 0) {
            nominal = maxSegmentBytes;
        } else {
            // Example: a 600 MiB file with a 256 MiB cap gives 3 segments and a nominal 200 MiB
            // each, instead of 256 + 256 + 88.
            long segCount = (length + maxSegmentBytes - 1) / maxSegmentBytes;
            nominal = (length + segCount - 1) / segCount; // ceil
        }
        int blockBytes;
        if (length >= 0 && length < 8192L) {
            // two blocks cover the whole file (size rounded up)
            blockBytes = (int) ((length + 1) / 2);
        } else {
            // smallest aligned block size that keeps the segment within
            // the block count limit
            long bytesPerBlock = (nominal + MAX_BLOCKS_PER_SEGMENT - 1)
                    / MAX_BLOCKS_PER_SEGMENT;
            blockBytes = (int) ((bytesPerBlock + BLOCK_ALIGN - 1)
                    / BLOCK_ALIGN * BLOCK_ALIGN);
            if (blockBytes < BLOCK_ALIGN) {
                blockBytes = BLOCK_ALIGN;
            }
        }
        // Segment is the equalized size rounded up to whole blocks, at least
        // two blocks and at most MAX_BLOCKS_PER_SEGMENT blocks.
        long segmentBytes = (nominal + blockBytes - 1) / blockBytes * blockBytes;
        // Example: 5 bytes with 3-byte blocks gives a 6-byte segment, exactly two blocks.
        if (segmentBytes < 2L * blockBytes) {
            segmentBytes = 2L * blockBytes;
        }
        if (segmentBytes / blockBytes > MAX_BLOCKS_PER_SEGMENT) {
            segmentBytes = (long) MAX_BLOCKS_PER_SEGMENT * blockBytes;
        }
        return new RecoveryParams(levelPercent, blockBytes, segmentBytes);
    }

    /**
     * How many recovery blocks a segment with {@code blockCount}
     * source blocks gets for the given level: the level's proportional share
     * (rounded up) plus {@link #OVERHEAD_BLOCKS}.
     */
    public static int recoveryBlocksFor(int levelPercent, int blockCount) {
        // The long product avoids int overflow. Example: level 10 with 60000 blocks gives 6000 + 2
        // = 6002; level 1 with 3 blocks gives 1 + 2 = 3.
        return (int) ((levelPercent * (long) blockCount + 99) / 100) + OVERHEAD_BLOCKS;
    }

    public int recoveryBlocksFor(int blockCount) {
        return recoveryBlocksFor(levelPercent, blockCount);
    }

    @Override
    public String toString() {
        return "RecoveryParams{level=" + levelPercent + "%, blockBytes=" + blockBytes
                + ", segmentBytes=" + segmentBytes + "}";
    }
}
