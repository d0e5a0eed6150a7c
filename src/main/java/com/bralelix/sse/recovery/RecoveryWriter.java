package com.bralelix.sse.recovery;

import com.bralelix.sse.recovery.wirehair.NativeBuffer;
import com.bralelix.sse.recovery.wirehair.Wirehair;
import com.bralelix.sse.recovery.wirehair.WirehairEncoder;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Streaming recovery-container writer.
 *
 * <p>Produces the self-describing container that {@link RecoveryReader} verifies
 * and heals. Source bytes are buffered into regions of at most
 * {@link RecoveryParams#segmentBytes} bytes (independently wirehair-encoded, so
 * peak memory is one region's worth of packet buffers, not the whole file).
 * Recovery packets stream into the output as each region completes; only the
 * 48 B/segment table and 4 B/block CRC index are held until
 * {@link #finish()} seals and writes them.
 *
 * <p>A final region shorter than two blocks shrinks its block size so that it
 * is split into two blocks and its tail is actually protected.
 *
 * <p>{@link #write(byte[], int, int)} returns only once the data is buffered —
 * encoding proceeds on background workers and its backpressure propagates into
 * {@code write()}. With {@code threads <= 1} the behavior is fully synchronous.
 */
public final class RecoveryWriter {

    /**
     * Optional progress callback.
     *
     * @param sourceBytesDone source bytes committed to encoded regions so far
     * @param segmentsDone    regions sealed so far
     * @return false to cancel the operation
     */
    public interface Progress {
        boolean onProgress(long sourceBytesDone, long segmentsDone);
    }

    private final OutputStream out;
    private final RecoveryParams params;
    private final int flags;
    private final byte[] nameHash;
    private final Progress progress;

    // segment buffering (single-threaded path; unused in parallel mode)
    private final byte[] segBuf;
    private int segFill;
    private long segStart;     // source offset of buffered region
    private long bytesIn;      // total source bytes accepted
    private long containerPos; // bytes written to out

    // accumulated metadata (encode order == container order)
    private final List<byte[]> tableEntries = new ArrayList<>();
    private final List<int[]> indexParts = new ArrayList<>();
    private final byte[] head;
    private boolean finished;
    private int segmentsDone;
    private long recoveryBytes;

    /** Last byte of the most recent region, for merging tiny tails. */
    private byte prevLastByte;

    private final Parallel par;

    public RecoveryWriter(OutputStream out, RecoveryParams params, boolean embeddedContainer,
                          String originalName, Progress progress) throws IOException {
        this(out, params, embeddedContainer, originalName, progress, 1);
    }

    /**
     * @param threads recovery-encoding parallelism; 1 (or libwirehair without the
     *                parallel API) keeps the fully synchronous path
     */
    public RecoveryWriter(OutputStream out, RecoveryParams params, boolean embeddedContainer,
                          String originalName, Progress progress, int threads) throws IOException {
        this.out = out;
        this.params = params;
        // The same flags value goes into both the head and the trailer.
        this.flags = embeddedContainer ? RecoveryContainer.FLAG_EMBEDDED : RecoveryContainer.FLAG_EXTERNAL;
        this.nameHash = RecoveryContainer.nameHash(originalName);
        this.progress = progress;

        // Capping before the cast keeps the int conversion lossless. A larger segmentBytes also
        // disables the parallel path (see wantPar).
        int segCap = (int) Math.min(params.segmentBytes, 2147483583L);
        boolean wantPar = threads > 1 && Wirehair.parallelCapable()
                && params.segmentBytes <= 2147483583L;
        // Exactly one of segBuf and par is non-null; it selects the synchronous or the parallel
        // path.
        this.segBuf = wantPar ? null : new byte[segCap];
        this.par = wantPar ? new Parallel(threads, segCap) : null;

        head = RecoveryContainer.encodeHead(flags, params.levelPercent, params.blockBytes,
                params.segmentBytes, 5415960886813981129L, nameHash);
        out.write(head);
        containerPos = head.length;
    }

    public RecoveryParams params() {
        return params;
    }

    public long bytesProtected() {
        return bytesIn;
    }

    /** Total container size so far (== final size after finish()). */
    public long containerLength() {
        return containerPos;
    }

    /** Recovery-packet bytes emitted so far (== final recovery size after finish()). */
    public long recoveryBytes() {
        return recoveryBytes;
    }

    /** Regions sealed so far. */
    public int segmentsDone() {
        return segmentsDone;
    }

    /** Recovery-encoding parallelism actually in effect (1 = synchronous). */
    public int threads() {
        return (par == null) ? 1 : par.threads;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (finished) {
            throw new IllegalStateException("finished");
        }
        if (par != null) {
            par.write(b, off, len);
            // bytesIn counts data accepted into buffers, not data already encoded.
            bytesIn += len;
            return;
        }
        while (len > 0) {
            // A full buffer is encoded only when more data arrives. A region that ends exactly at
            // end of input therefore stays buffered and is sealed by finish() with last=true.
            if (segFill == segBuf.length) {
                encodeSegment(segBuf, segFill, segStart, false);
                segStart += segFill;
                segFill = 0;
            }
            int n = Math.min(len, segBuf.length - segFill);
            System.arraycopy(b, off, segBuf, segFill, n);
            segFill += n;
            off += n;
            len -= n;
            bytesIn += n;
        }
    }

    /** Streams all remaining data of a channel into the writer (fixed memory). */
    public long writeFrom(ReadableByteChannel ch) throws IOException {
        if (finished) {
            throw new IllegalStateException("finished");
        }
        long total = 0;
        if (par != null) {
            int n;
            while ((n = par.fillFrom(ch)) >= 0) {
                total += n;
                bytesIn += n;
            }
            return total;
        }
        for (;;) {
            if (segFill == segBuf.length) {
                encodeSegment(segBuf, segFill, segStart, false);
                segStart += segFill;
                segFill = 0;
            }
            // A read may return 0 without reaching end of input. The loop then simply tries again.
            int n = ch.read(ByteBuffer.wrap(segBuf, segFill, segBuf.length - segFill));
            if (n < 0) {
                break;
            }
            segFill += n;
            total += n;
            bytesIn += n;
        }
        return total;
    }

    /**
     * Streams a source file into the writer. In parallel mode the file is read
     * region-by-region straight into the encode buffers (no intermediate copy);
     * the synchronous path wraps a FileChannel.
     */
    public long writeFile(File file) throws IOException {
        if (finished) {
            throw new IllegalStateException("finished");
        }
        if (par == null) {
            try (FileInputStream fis = new FileInputStream(file)) {
                return writeFrom(fis.getChannel());
            }
        }
        long n = par.encodeFile(file);
        bytesIn += n;
        return n;
    }

    /**
     * Seals the container: encodes the final (possibly tiny) region, then writes
     * the segment table, the CRC index and the trailer.
     *
     * @return total container length
     */
    public long finish() throws IOException {
        if (finished) {
            // Repeated calls return the recorded length without writing again.
            return containerPos;
        }
        finished = true;
        // finished is already set, so the writer cannot be reused after this failure.
        if (bytesIn < 2) {
            abort();
            throw new IOException("nothing to protect (need at least 2 bytes)");
        }
        if (par != null) {
            par.finishSegments();
        } else if (segFill > 0) {
            encodeSegment(segBuf, segFill, segStart, true);
        }

        // Sized at 48 bytes per entry. The copy loop relies on every encodeTableEntry result
        // having that length.
        byte[] tbl = new byte[tableEntries.size() * RecoveryContainer.TABLE_ENTRY_BYTES];
        int p = 0;
        for (byte[] e : tableEntries) {
            System.arraycopy(e, 0, tbl, p, e.length);
            p += e.length;
        }
        int crcCount = 0;
        for (int[] part : indexParts) {
            crcCount += part.length;
        }
        byte[] idx = new byte[crcCount * 4];
        p = 0;
        for (int[] part : indexParts) {
            for (int crc : part) {
                RecoveryContainer.put32(idx, p, crc);
                p += 4;
            }
        }

        long tblOff = containerPos;
        out.write(tbl);
        containerPos += tbl.length;
        long idxOff = containerPos;
        out.write(idx);
        containerPos += idx.length;

        // The digest covers head, table and index in write order. Recovery packets are not
        // included.
        MessageDigest sha = RecoveryContainer.sha256();
        sha.update(head);
        sha.update(tbl);
        sha.update(idx);
        // The trailer records the final container length, which counts its own 88 bytes. The
        // length must therefore be computed before encodeTrail. For example, containerPos 1000
        // gives 1088.
        long containerLength = containerPos + RecoveryContainer.TRAIL_BYTES;
        byte[] trailer = RecoveryContainer.encodeTrail(tblOff, idxOff, containerLength,
                bytesIn, tableEntries.size(), flags, sha.digest());
        out.write(trailer);
        containerPos = containerLength;
        out.flush();

        if (par != null) {
            par.shutdown();
        }
        if (progress != null) {
            // The return value is ignored here, because the container is already complete.
            progress.onProgress(bytesIn, segmentsDone);
        }
        return containerPos;
    }

    /** Releases worker resources after a failed or abandoned write. Idempotent. */
    public void abort() {
        finished = true;
        if (par != null) {
            par.abort();
        }
    }

    /**
     * Encodes one sealed region and emits its packets + bookkeeping (synchronous
     * path).
     */
    private void encodeSegment(byte[] buf, int len, long regionOffset, boolean last) throws IOException {
        int bb = params.blockBytes;
        int off = 0;

        // final region shorter than two blocks: shrink blocks
        if (last && len < 2L * bb) {
            if (len < 2) {
                // protect the trailing byte of the previous region + this byte,
                // so a 1-byte tail still spans two blocks
                if (regionOffset == 0) {
                    throw new IOException("region too short");
                }
                byte[] merged = new byte[2];
                merged[0] = prevLastByte;
                merged[1] = buf[0];
                buf = merged;
                off = 0;
                len = 2;
                // The merged region starts one byte earlier and covers the previous region's last
                // byte plus this one. For example, a 1-byte tail at offset 4096 becomes the region
                // [4095, 4097), and byte 4095 is protected twice.
                regionOffset -= 1;
            }
            // Two blocks of ceil(len/2) bytes. For example, len 5 gives bb 3 (blocks of 3 and 2),
            // and len 2 gives bb 1.
            bb = (len + 1) / 2; // k = 2
        }

        // Ceiling division. For example, len 10000 with bb 4096 gives k = 3, and the last block
        // holds 10000 - 2*4096 = 1808 bytes.
        int k = (len + bb - 1) / bb;
        int r = params.recoveryBlocksFor(k);
        int[] crcs = new int[k + r];
        CRC32 crc = new CRC32();
        byte[] desc;

        try (WirehairEncoder enc = Wirehair.createEncoder(buf, off, len, bb)) {
            desc = enc.descriptor();

            // source block CRCs
            for (int i = 0; i < k; i++) {
                int n = (i == k - 1) ? len - (k - 1) * bb : bb; // zero pad of final block is virtual
                crc.reset();
                crc.update(buf, off + i * bb, n);
                crcs[i] = (int) crc.getValue();
            }
            // recovery packets: streamed directly into the output
            byte[] pkt = new byte[bb];
            for (int i = 0; i < r; i++) {
                // Recovery packet ids continue after the k source ids, so they run from k to k + r
                // - 1.
                int n = enc.encode((long) k + i, pkt, 0);
                crc.reset();
                crc.update(pkt, 0, n);
                crcs[k + i] = (int) crc.getValue();
                out.write(pkt, 0, n);
                containerPos += n;
                recoveryBytes += n;
            }
        }
        tableEntries.add(RecoveryContainer.encodeTableEntry(regionOffset, r, desc));
        indexParts.add(crcs);
        prevLastByte = buf[off + len - 1];
        segmentsDone++;
        // Progress reports the end offset of the sealed region. Cancelling throws after that
        // region's packets are already written to out.
        if (progress != null && !progress.onProgress(regionOffset + len, segmentsDone)) {
            throw new IOException("canceled");
        }
    }

    /** Outcome of one background segment: native packet output or heap fallback. */
    private static final class SegResult {
        final long regionOffset;
        final long bytesEnd;
        final int r;
        final byte[] desc;
        final int[] crcs;
        final NativeBuffer packets;   // native path: r packets contiguous
        final byte[] packetsHeap;     // heap fallback (tiny final regions)
        final int packetBytes;

        SegResult(long regionOffset, long bytesEnd, int r, byte[] desc, int[] crcs,
                  NativeBuffer packets, byte[] packetsHeap, int packetBytes) {
            this.regionOffset = regionOffset;
            this.bytesEnd = bytesEnd;
            this.r = r;
            this.desc = desc;
            this.crcs = crcs;
            this.packets = packets;
            this.packetsHeap = packetsHeap;
            this.packetBytes = packetBytes;
        }

        void release() {
            if (packets != null) {
                packets.close();
            }
        }
    }

    /**
     * Parallel-encoding engine: a bounded ring of off-heap segment buffers fed
     * from the caller's thread, emitted to the output in submission order.
     */
    private final class Parallel {

        final int threads;
        final int capacity;
        final ExecutorService pool;
        final ArrayBlockingQueue<NativeBuffer> free;
        final List<NativeBuffer> all = new ArrayList<>();
        final ArrayDeque<Future<SegResult>> pending = new ArrayDeque<>();
        final byte[] ioChunk = new byte[1 << 20];

        NativeBuffer cur;
        int fill;
        boolean down;

        Parallel(int threads, int capacity) {
            this.threads = threads;
            this.capacity = capacity;
            AtomicInteger seq = new AtomicInteger();
            ThreadFactory tf = r -> {
                Thread t = new Thread(r, "pfte-recovery-" + seq.incrementAndGet());
                t.setDaemon(true); // never block JVM exit
                return t;
            };
            pool = Executors.newFixedThreadPool(threads, tf);
            // Queue capacity equals the maximum buffer count allocated in acquire (threads + 1),
            // so every returned buffer fits.
            free = new ArrayBlockingQueue<>(threads + 1);
        }

        void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (cur == null) {
                    cur = acquire();
                    fill = 0;
                }
                if (fill == capacity) {
                    submit(false);
                    // submit clears cur, so the next iteration acquires a fresh buffer.
                    continue;
                }
                int n = Math.min(len, capacity - fill);
                ByteBuffer bb = cur.buffer();
                // The buffer is shared across calls, so the write position is set from fill each
                // time. A previous use may have left a smaller limit (encodeFile sets it to the
                // region length), so it is reset to the full capacity.
                bb.limit(capacity);
                bb.position(fill);
                bb.put(b, off, n);
                fill += n;
                off += n;
                len -= n;
            }
        }

        /** Fills up to one segment from the channel; returns bytes read or -1. */
        int fillFrom(ReadableByteChannel ch) throws IOException {
            if (cur == null) {
                cur = acquire();
                fill = 0;
            }
            if (fill == capacity) {
                submit(false);
                cur = acquire();
                fill = 0;
            }
            ByteBuffer bb = cur.buffer();
            // A previous use may have left a smaller limit (encodeFile sets it to the region
            // length), so it is reset to the full capacity.
            bb.limit(capacity);
            bb.position(fill);
            // A non-blocking channel may return 0. -1 means end of input, and the partially filled
            // buffer stays in cur for finishSegments.
            int n = ch.read(bb);
            if (n > 0) {
                fill += n;
            }
            return n;
        }

        /**
         * File fast path: workers read their own region straight into the
         * encode buffer (positioned reads, no source copy).
         */
        long encodeFile(File file) throws IOException {
            // Regions would otherwise interleave with data already buffered by write(), breaking
            // the offset bookkeeping.
            if (cur != null) {
                throw new IllegalStateException("writeFile cannot follow write()");
            }
            // Length is taken once. readFully fails on a file that shrank, and bytes appended
            // after this point are not protected.
            long length = file.length();
            int bb = params.blockBytes;
            // File offset off maps to source offset base + off, so a second file follows the first.
            final long base = segStart;
            long off = 0;
            while (off < length) {
                long remaining = length - off;
                int n = (int) Math.min(capacity, remaining);
                // True only for the region that reaches the end of the file. Only that one may
                // take the small-tail path.
                boolean last = remaining <= capacity;
                // emit finished segments before the (possibly blocking) buffer
                // acquire, then keep at most threads + 2 segments in flight
                drain(false);
                // Heap tail results hold no ring buffer, so pending is bounded separately. Only
                // the oldest entry is waited on, which preserves emission order.
                while (pending.size() >= threads + 2) {
                    drain(true);
                }
                if (last && n < 2L * bb) {
                    // small tail: sealed synchronously with the merge rule
                    byte[] small = new byte[n];
                    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                        FileChannel ch = raf.getChannel();
                        readFully(ch, ByteBuffer.wrap(small), off);
                        // The byte before the tail is the previous region's last byte, which the
                        // 1-byte merge rule needs.
                        if (off > 0) {
                            byte[] ctx = new byte[1];
                            readFully(ch, ByteBuffer.wrap(ctx), off - 1);
                            prevLastByte = ctx[0];
                        }
                    }
                    final SegResult res = encodeTail(small, n, base + off);
                    FutureTask<SegResult> done = new FutureTask<>(() -> res);
                    done.run();
                    pending.add(done);
                } else {
                    // Acquired on the caller's thread, so a full ring blocks here and throttles
                    // reading.
                    NativeBuffer buf = acquire();
                    final long regionOff = off;
                    pending.add(pool.submit(() -> {
                        try {
                            // Each job opens its own file handle, so positioned reads from
                            // concurrent workers never share a channel.
                            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                                FileChannel ch = raf.getChannel();
                                ByteBuffer view = buf.buffer();
                                view.limit(n);
                                view.position(0);
                                readFully(ch, view, regionOff);
                            }
                        } catch (Throwable t) {
                            // encodeJob, which would return the buffer, is never reached when the
                            // read fails.
                            release(buf);
                            throw t;
                        }
                        return encodeJob(buf, n, base + regionOff, bb);
                    }));
                }
                off += n;
                // Keeps segStart equal to the next region's offset, as the write() path does.
                segStart = base + off;
            }
            // drain the ring so backpressure covers the tail segments too
            while (!pending.isEmpty()) {
                drain(true);
            }
            // A later write() or writeFile may merge a 1-byte tail with this file's last byte.
            if (length > 0) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    byte[] ctx = new byte[1];
                    readFully(raf.getChannel(), ByteBuffer.wrap(ctx), length - 1);
                    prevLastByte = ctx[0];
                }
            }
            return length;
        }

        /** Reads the whole buffer; the file must be at least the snapshot length. */
        private void readFully(FileChannel ch, ByteBuffer bb, long pos) throws IOException {
            while (bb.hasRemaining()) {
                int r = ch.read(bb, pos + bb.position());
                if (r < 0) {
                    throw new EOFException("file shorter than expected (changed while being protected?)");
                }
            }
        }

        // ---- segment ring ----

        private NativeBuffer acquire() throws IOException {
            NativeBuffer b = free.poll();
            // At most threads + 1 buffers ever exist: one being filled by the caller plus one per
            // worker. Beyond that, the caller waits for a worker to return one.
            if (b == null && all.size() < threads + 1) {
                b = NativeBuffer.allocate(capacity);
                all.add(b);
            }
            while (b == null) {
                checkFailures(); // dead workers never refill the ring
                try {
                    b = free.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    abort();
                    throw new IOException("interrupted");
                }
            }
            return b;
        }

        private void release(NativeBuffer b) {
            // free capacity always covers the queue (threads + 1 == slot count)
            if (!free.offer(b)) {
                b.close();
            }
        }

        /** Fails fast if a worker already died (its buffer was never returned). */
        private void checkFailures() throws IOException {
            for (Future<SegResult> f : pending) {
                if (!f.isDone()) {
                    continue;
                }
                try {
                    f.get();
                } catch (ExecutionException e) {
                    fail(e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    abort();
                    throw new IOException("interrupted");
                } catch (CancellationException e) {
                    abort();
                    throw new IOException("canceled");
                }
            }
        }

        /**
         * Always throws. The IOException return type only lets callers write "throw fail(...)".
         */
        private IOException fail(Throwable cause) throws IOException {
            abort();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof OutOfMemoryError) {
                throw new IOException("out of memory while encoding recovery data"
                        + " (reduce --threads or --segment): " + cause.getMessage(), cause);
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException("recovery encoding failed: " + cause, cause);
        }

        private void submit(boolean last) throws IOException {
            NativeBuffer buf = cur;
            final int len = fill;
            final long regionOffset = segStart;
            cur = null;
            fill = 0;
            drain(false);                          // opportunistic emit of finished heads
            while (pending.size() >= threads + 2) {
                drain(true);                       // bound the segments in flight
            }

            // last byte is needed for tiny-tail merges; read it before the worker
            // can recycle the buffer
            ByteBuffer view = buf.buffer();
            final byte lastByte = view.get(len - 1);

            int bb = params.blockBytes;
            if (last && len < 2L * bb) {
                byte[] small = new byte[len];      // extreme case, allocation is fine
                view.position(0);
                view.get(small, 0, len);
                // The tail was copied to the heap, so its native buffer can go back to the ring
                // right away.
                release(buf);
                SegResult res = encodeTail(small, len, regionOffset);
                // The tail result goes into pending as an already-run task. drain therefore emits
                // it strictly after every worker job submitted before it, which keeps table order
                // equal to container order.
                FutureTask<SegResult> done = new FutureTask<>(() -> res);
                done.run();
                pending.add(done);
            } else {
                pending.add(pool.submit(() -> encodeJob(buf, len, regionOffset, bb)));
            }
            // Must follow the encodeTail call above: encodeTail merges a 1-byte tail with
            // prevLastByte, which at that point still holds the previous region's last byte.
            prevLastByte = lastByte;
            segStart += len;
        }

        private SegResult encodeJob(NativeBuffer buf, int len, long regionOffset, int bb)
                throws IOException {
            int k = (len + bb - 1) / bb;
            int r = params.recoveryBlocksFor(k);
            int[] crcs = new int[k + r];
            CRC32 crc = new CRC32();
            NativeBuffer packets = null;
            boolean released = false;
            try (WirehairEncoder enc = Wirehair.createEncoder(buf.buffer(), 0, len, bb)) {
                byte[] desc = enc.descriptor();
                // Position and limit change only on the duplicate. The buffer's own view, as
                // passed to the encoder, is untouched.
                ByteBuffer view = buf.buffer().duplicate();
                for (int i = 0; i < k; i++) {
                    int n = (i == k - 1) ? len - (k - 1) * bb : bb; // zero pad is virtual
                    view.limit(i * bb + n);
                    view.position(i * bb);
                    crc.reset();
                    crc.update(view);
                    crcs[i] = (int) crc.getValue();
                }
                // source data fully consumed by the CRC pass: recycle the buffer
                // so the main thread refills it while encode jobs run
                release(buf);
                released = true;

                // Holds all r packets back to back. Each packet is at most bb bytes, so
                // packetBytes = pb.position() is at most r * bb.
                packets = NativeBuffer.allocate((long) r * bb);
                ByteBuffer pb = packets.buffer();
                pb.position(0);
                byte[] pkt = new byte[bb]; // packets are at most block_bytes long
                for (int i = 0; i < r; i++) {
                    int n = enc.encode((long) k + i, pkt, 0);
                    crc.reset();
                    crc.update(pkt, 0, n);
                    crcs[k + i] = (int) crc.getValue();
                    pb.put(pkt, 0, n);
                }
                return new SegResult(regionOffset, regionOffset + len, r, desc, crcs,
                        packets, null, pb.position());
            } catch (Throwable t) {
                if (packets != null) {
                    packets.close();
                }
                if (!released) {
                    release(buf);    // error paths still give the buffer back
                }
                throw t;
            }
        }

        /**
         * Very small final region (< 2 blocks): split into two blocks, merging a
         * 1-byte region with the previous region's last byte.
         */
        private SegResult encodeTail(byte[] buf, int len, long regionOffset) throws IOException {
            int bb = params.blockBytes;
            int off = 0;
            if (len < 2) {
                if (regionOffset == 0) {
                    throw new IOException("region too short");
                }
                byte[] merged = new byte[2];
                merged[0] = prevLastByte;
                merged[1] = buf[0];
                buf = merged;
                off = 0;
                len = 2;
                regionOffset -= 1;
            }
            bb = (len + 1) / 2; // k = 2
            int k = (len + bb - 1) / bb;
            int r = params.recoveryBlocksFor(k);
            int[] crcs = new int[k + r];
            CRC32 crc = new CRC32();
            // Heap buffer for all r packets of a tiny region. bb is at most half of len here, so
            // it stays small.
            byte[] packets = new byte[r * bb]; // no native, no pool hop
            int pos = 0;
            byte[] desc;
            try (WirehairEncoder enc = Wirehair.createEncoder(buf, off, len, bb)) {
                desc = enc.descriptor();
                for (int i = 0; i < k; i++) {
                    int n = (i == k - 1) ? len - (k - 1) * bb : bb;
                    crc.reset();
                    crc.update(buf, off + i * bb, n);
                    crcs[i] = (int) crc.getValue();
                }
                byte[] pkt = new byte[bb];
                for (int i = 0; i < r; i++) {
                    int n = enc.encode((long) k + i, pkt, 0);
                    crc.reset();
                    crc.update(pkt, 0, n);
                    crcs[k + i] = (int) crc.getValue();
                    System.arraycopy(pkt, 0, packets, pos, n);
                    pos += n;
                }
            }
            return new SegResult(regionOffset, regionOffset + len, r, desc, crcs,
                    null, packets, pos);
        }

        // ---- emit ----

        private void drain(boolean block) throws IOException {
            while (!pending.isEmpty()) {
                // The result stays queued until get succeeds. On failure fail() aborts, and abort
                // clears pending.
                Future<SegResult> f = pending.peek();
                if (!f.isDone()) {
                    if (!block) {
                        return;
                    }
                }
                SegResult res;
                try {
                    res = f.get();
                } catch (ExecutionException e) {
                    throw fail(e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    abort();
                    throw new IOException("interrupted");
                } catch (CancellationException e) {
                    abort();
                    throw new IOException("canceled");
                }
                pending.poll();
                block = false; // only ever block for the oldest (strict order)
                emit(res);
            }
        }

        private void emit(SegResult res) throws IOException {
            try {
                if (res.packetsHeap != null) {
                    out.write(res.packetsHeap, 0, res.packetBytes);
                } else {
                    ByteBuffer pb = res.packets.buffer();
                    // Only the bytes actually produced are copied out, through the 1 MiB heap
                    // chunk.
                    pb.limit(res.packetBytes);
                    pb.position(0);
                    while (pb.hasRemaining()) {
                        int n = Math.min(ioChunk.length, pb.remaining());
                        pb.get(ioChunk, 0, n);
                        out.write(ioChunk, 0, n);
                    }
                }
            } finally {
                // The native packet buffer is freed even when the output write fails.
                res.release();
            }
            // Counters and bookkeeping advance only after the packets were fully written.
            containerPos += res.packetBytes;
            recoveryBytes += res.packetBytes;
            tableEntries.add(RecoveryContainer.encodeTableEntry(res.regionOffset, res.r, res.desc));
            indexParts.add(res.crcs);
            segmentsDone++;
            if (progress != null && !progress.onProgress(res.bytesEnd, segmentsDone)) {
                abort();
                throw new IOException("canceled");
            }
        }

        // ---- completion ----

        /** Seals the final (possibly tiny, possibly partial) region and drains. */
        void finishSegments() throws IOException {
            if (cur != null && fill > 0) {
                submit(true);
            } else if (cur != null) {
                // Can happen when fillFrom acquired a buffer but hit end of input before reading
                // anything.
                release(cur); // nothing buffered; empty segments are never sealed
                cur = null;
            }
            while (!pending.isEmpty()) {
                drain(true); // exceptions propagate; fail() aborts
            }
        }

        /** Closes the segment buffers — only once nothing can touch them. */
        private void freeBuffers(boolean workersGone) {
            if (!workersGone) {
                return; // a wedged native call may still read a buffer: leak instead
            }
            for (NativeBuffer b : all) {
                b.close();
            }
            all.clear();
            free.clear();
            cur = null;
        }

        private boolean awaitWorkers() {
            try {
                // Bounded wait. A false result makes freeBuffers skip closing the buffers.
                return pool.awaitTermination(120, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /** Success path: frees the buffers once the ring is drained and workers have exited. */
        void shutdown() {
            if (down) {
                return;
            }
            down = true;
            pool.shutdown(); // idle workers exit; current calls finish
            // Buffers are freed only when no result is outstanding and all workers exited within
            // the timeout. Otherwise they are left allocated.
            freeBuffers(pending.isEmpty() && awaitWorkers());
        }

        /** Error path: interrupts workers and releases any finished results. */
        void abort() {
            if (down) {
                return;
            }
            down = true;
            // Interrupts running jobs. Completed results still own native packet buffers, released
            // below.
            pool.shutdownNow();
            boolean gone = awaitWorkers();
            for (Future<SegResult> f : pending) {
                if (f.isDone() && !f.isCancelled()) {
                    try {
                        f.get().release();
                    } catch (Throwable ignore) { // best-effort unwind
                    }
                }
            }
            pending.clear();
            freeBuffers(gone);
        }
    }
}
