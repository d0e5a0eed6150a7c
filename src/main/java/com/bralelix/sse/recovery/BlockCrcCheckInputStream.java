package com.bralelix.sse.recovery;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Transparent wrapper that verifies every content block against the protected
 * CRC table of the recovery container while the stream is being consumed -
 * with no extra read pass. A mismatch throws {@link RecoveryDamageException}.
 * <p>
 * Positions are absolute offsets in the content. The block compare is driven
 * straight off read()/skip().
 */
public final class BlockCrcCheckInputStream extends FilterInputStream {

    /** Thrown mid-read when a content block fails its CRC. */
    public static final class RecoveryDamageException extends IOException {
        public final int segment;
        public final int block;
        public final long regionPos;
        RecoveryDamageException(int segment, int block, long regionPos) {
            super("recovery data: damaged block " + block + " of segment " + segment + " at offset " + regionPos);
            this.segment = segment;
            this.block = block;
            this.regionPos = regionPos;
        }
    }

    private final RecoveryContainer container;
    private final long protectedLength;
    private long pos;        // next absolute position to be read by the caller
    private int seg;         // current segment index
    private int block;       // current block index within the segment
    private long blockStart; // absolute offset where the current block starts
    private long blockEnd;   // absolute offset just after the current block
    private final CRC32 crc = new CRC32();
    private boolean done;    // all blocks verified
    /** Last bytes already consumed - to complete a block that started before the current position. */
    private final byte[] tail = new byte[8];
    /**
     * Number of valid bytes at the front of tail, 0..8. A block can be primed only if it starts at
     * most that far behind pos.
     */
    private int tailLen;
    private boolean damaged;

    /**
     * Pos starts at 0, so the wrapped stream must begin at content offset 0 or every block is
     * compared against the wrong bytes.
     */
    public BlockCrcCheckInputStream(InputStream in, RecoveryContainer container) {
        super(in);
        this.container = container;
        this.protectedLength = container.protectedLength;
        this.seg = 0;
        this.block = 0;
        startBlock();
    }

    /** True once a block failed its CRC. */
    public boolean damageDetected() {
        return damaged;
    }

    private void startBlock() {
        if (seg >= container.segments.length) {
            done = true;
            return;
        }
        RecoveryContainer.Segment s = container.segments[seg];
        // Example: regionOffset 1000, blockBytes 4096, block 2 gives blockStart 9192. Only a
        // segment's last block may be shorter.
        blockStart = s.regionOffset + (long) block * s.blockBytes;
        blockEnd = blockStart + s.sourceBlockBytes(block);
        crc.reset();
        // The block began before the current position: prime the CRC with the retained tail.
        if (blockStart < pos) {
            int need = (int) (pos - blockStart);
            // Only the retained tail can be replayed into the CRC, so a block starting more than 8
            // bytes back cannot be checked.
            if (need > tailLen) {
                throw new IllegalStateException("overlap larger than the retained tail");
            }
            crc.update(tail, tailLen - need, need);
        }
    }

    private void finishBlock() throws RecoveryDamageException {
        RecoveryContainer.Segment s = container.segments[seg];
        // CRC32 gives an unsigned value in a long, and the index stores its low 32 bits, so both
        // sides are compared as int.
        if ((int) crc.getValue() != container.sourceCrc(s, block)) {
            // Seg and block stay on the failed block, so any later read that feeds bytes throws
            // again for the same block.
            damaged = true;
            throw new RecoveryDamageException(seg, block, blockStart);
        }
        block++;
        if (block >= s.blockCount) {
            block = 0;
            seg++;
        }
        startBlock();
    }

    /** Feed freshly consumed bytes (absolute start {@code pos}) into the block handling. */
    private void consume(byte[] b, int off, int len) throws IOException {
        int end = off + len;
        while (off < end && !done) {
            // A block that ended at or before pos is already complete from the tail. Check it
            // without consuming input.
            if (pos >= blockEnd) {
                finishBlock();
                continue;
            }
            if (pos < blockStart) {
                // before the current block: nothing to check, but it has to
                // remain available as the block's tail.
                int skip = (int) Math.min(end - off, blockStart - pos);
                retain(b, off, skip);
                off += skip;
                pos += skip;
            } else {
                int n = (int) Math.min(end - off, blockEnd - pos);
                crc.update(b, off, n);
                retain(b, off, n);
                off += n;
                pos += n;
                if (pos == blockEnd) {
                    finishBlock();
                }
            }
        }
        if (off < end) {
            // everything remaining lies beyond the last protected block
            pos += end - off;
        }
    }

    private void retain(byte[] b, int off, int n) {
        // Keeps the newest 8 bytes. Example: tailLen 8 and n 3 shifts the 5 newest old bytes to
        // the front and appends the 3 new ones.
        if (n >= tail.length) {
            System.arraycopy(b, off + n - tail.length, tail, 0, tail.length);
            tailLen = tail.length;
            return;
        }
        int keep = Math.min(tailLen, tail.length - n);
        System.arraycopy(tail, tailLen - keep, tail, 0, keep);
        System.arraycopy(b, off, tail, keep, n);
        tailLen = keep + n;
    }

    @Override
    public int read() throws IOException {
        int r = in.read();
        if (r >= 0) {
            consume(new byte[]{(byte) r}, 0, 1);
        }
        return r;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = in.read(b, off, len);
        if (r > 0) {
            consume(b, off, r);
        }
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        // just consume through the wrapper - the blocks can still be checked
        byte[] buf = new byte[(int) Math.min(n, 65536)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r <= 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // A reset would replay bytes into the CRC and move pos past the real position.
        return false;
    }

    /** True once every protected block verified clean. */
    public boolean allChecked() {
        // Stays false if the stream ends before the last block closes. Bytes past the last block
        // are never checked.
        return done;
    }

    long protectedLength() {
        return protectedLength;
    }
}
