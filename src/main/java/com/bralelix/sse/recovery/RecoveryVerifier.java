package com.bralelix.sse.recovery;

import com.bralelix.sse.recovery.wirehair.Wirehair;
import com.bralelix.sse.recovery.wirehair.WirehairDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.zip.CRC32;

/**
 * Checks a protected region against its recovery container and repairs it.
 * <p>
 * Verification reads every source block under an alignment and compares its CRC32 with the
 * container's index; a block the alignment cannot read is missing. Every recovery block is checked
 * against its own CRC. Repair decodes each affected segment from the blocks that passed and writes
 * the recovered source blocks and the regenerated recovery blocks through the given sinks.
 */
public final class RecoveryVerifier {

    /**
     * Recovery blocks a segment must hold beyond its bad source blocks: the decoder may need a
     * packet or two more than the source block count (the same R - 2 margin the alignment search
     * budgets with).
     */
    static final int DECODE_MARGIN = 2;

    /** Progress of {@code verify} (bytes checked) and {@code repair} (segments done). */
    public interface Progress {
        /**
         * @return {@code true} to continue, {@code false} to cancel (the operation then throws an
         * IOException whose message is "canceled")
         */
        boolean onProgress(long done, long total);
    }

    /** Receives repaired bytes at an absolute position of the caller's output. */
    public interface BlockSink {
        /** Writes {@code len} bytes of {@code b} from {@code off} at {@code pos}. */
        void write(long pos, byte[] b, int off, int len) throws IOException;
    }

    /** The state of one segment. */
    public static final class SegmentReport {
        /** Source blocks (ascending) that are missing or fail their CRC. */
        public final int[] damagedBlocks;
        /** Per recovery block: whether it is present and passes its CRC. */
        public final boolean[] recoveryOk;
        /** Number of {@code true} entries in {@link #recoveryOk}. */
        public final int usableRecoveryBlocks;
        // how many of damagedBlocks could not be read at all
        private final int missingBlocks;

        /**
         * The good recovery blocks are counted once here so that repairable() and the Report
         * totals need not rescan the array; both arrays are stored as given.
         */
        SegmentReport(int[] damagedBlocks, int missingBlocks, boolean[] recoveryOk) {
            this.damagedBlocks = damagedBlocks;
            this.missingBlocks = missingBlocks;
            this.recoveryOk = recoveryOk;
            int usable = 0;
            for (boolean ok : recoveryOk) {
                if (ok) {
                    usable++;
                }
            }
            this.usableRecoveryBlocks = usable;
        }

        /** Damaged source blocks can be recovered (or there are none). */
        boolean repairable() {
            // With no damage a segment counts as repairable even when all its recovery blocks are
            // bad. Otherwise it needs DECODE_MARGIN spare blocks: with 3 damaged source blocks it
            // needs at least 5 usable recovery blocks.
            return damagedBlocks.length == 0
                    || damagedBlocks.length + DECODE_MARGIN <= usableRecoveryBlocks;
        }
    }

    /** The outcome of {@link #verify}: the input of {@link #repair}. */
    public static final class Report {
        /** The alignment the blocks were read under; repair writes onto the same layout. */
        public final RecoveryAlignment alignment;
        /** The container the blocks were checked against. */
        public final RecoveryContainer container;
        /** Per segment, indexed by {@link RecoveryContainer.Segment#index}. */
        public final SegmentReport[] segments;
        /** Source blocks missing or failing their CRC, over all segments (missing ones included). */
        public final int damagedBlocks;
        /** Source blocks the alignment cannot read (a part of {@link #damagedBlocks}). */
        public final int missingBlocks;
        /** Recovery blocks that are unreadable or fail their CRC. */
        public final int damagedRecoveryBlocks;
        /** The data region is not exactly as long as the protected length. */
        public final boolean regionLengthMismatch;
        /** Every segment holds enough good recovery blocks for its damage. */
        public final boolean repairable;

        /**
         * Sums the segment reports. A single segment that is not repairable makes the whole report
         * not repairable.
         */
        Report(RecoveryAlignment alignment, RecoveryContainer container, SegmentReport[] segments,
               boolean regionLengthMismatch) {
            this.alignment = alignment;
            this.container = container;
            this.segments = segments;
            this.regionLengthMismatch = regionLengthMismatch;
            int damaged = 0, missing = 0, badRecovery = 0;
            boolean ok = true;
            for (SegmentReport s : segments) {
                damaged += s.damagedBlocks.length;
                missing += s.missingBlocks;
                // Both unreadable recovery blocks and those failing their CRC have a false entry
                // in recoveryOk, so this count includes both.
                badRecovery += s.recoveryOk.length - s.usableRecoveryBlocks;
                ok &= s.repairable();
            }
            this.damagedBlocks = damaged;
            this.missingBlocks = missing;
            this.damagedRecoveryBlocks = badRecovery;
            this.repairable = ok;
        }

        /** Nothing to repair: every block verifies and the region has exactly the protected length. */
        public boolean isIntact() {
            // A report can be repairable but not intact. A region length mismatch on its own makes
            // it not intact, and repair writes only whole blocks, so repair never clears that
            // mismatch.
            return damagedBlocks == 0 && damagedRecoveryBlocks == 0 && !regionLengthMismatch;
        }
    }

    private RecoveryVerifier() {
    }

    // -------------------------------------------------------------------------

    /**
     * Verifies {@code data} under alignment {@code a} against container {@code c}.
     *
     * @param container     source holding the container's recovery blocks
     * @param containerBase where the container starts in {@code container}
     * @param p             progress in bytes checked, or null
     * @param threads       worker threads; segments are spread over them, the report is the same
     * @throws IOException on read errors, or "canceled" when {@code p} returns false
     */
    public static Report verify(RecoveryContainer c, RegionSource data, RegionSource container,
                                long containerBase, RecoveryAlignment a, Progress p, int threads)
            throws IOException {
        // The progress total is in bytes: each segment's message bytes plus its recovery blocks
        // times the block size. For example, 10000 message bytes and 4 recovery blocks of 4096 add
        // 26384.
        RecoveryContainer.Segment[] segs = c.segments;
        long total = 0;
        for (RecoveryContainer.Segment s : segs) {
            total += s.messageBytes + (long) s.recoveryBlocks * s.blockBytes;
        }
        Tracker tracker = new Tracker(p, total);
        SegmentReport[] reports = new SegmentReport[segs.length];
        // Each task writes only its own slot, so the report does not depend on the thread count.
        forEach(IntStream.range(0, segs.length).toArray(), threads, data, container, (i, d, cs) ->
                reports[segs[i].index] = verifySegment(c, segs[i], d, cs, containerBase, a, tracker));
        // Blocks lying past the end of the data were already counted as missing in verifySegment.
        // This flag separately records any difference between the data length and the protected
        // length, in either direction.
        return new Report(a, c, reports, data.length() != c.protectedLength);
    }

    /**
     * Source blocks are visited in increasing order, so the damaged list comes out ascending,
     * which repairSegment relies on. The bad array is sized for the worst case and trimmed at the
     * end. buf is reused for every block of the segment.
     */
    private static SegmentReport verifySegment(RecoveryContainer c, RecoveryContainer.Segment s,
                                               RegionSource data, RegionSource container, long containerBase,
                                               RecoveryAlignment a, Tracker tracker) throws IOException {
        byte[] buf = new byte[s.blockBytes];
        CRC32 crc = new CRC32();
        int[] bad = new int[s.blockCount];
        int nBad = 0, missing = 0;
        long pending = 0;
        for (int b = 0; b < s.blockCount; b++) {
            // The CRC covers only len bytes of the buffer, so a block shorter than blockBytes is
            // checked on its own bytes alone.
            int len = s.sourceBlockBytes(b);
            long pos = s.regionOffset + (long) b * s.blockBytes;
            // A block the alignment cannot map in one span, or that would run past the data, is
            // counted both as damaged and as missing, and it is not read.
            if (!readable(a, data, pos, len)) {
                bad[nBad++] = b;
                missing++;
            } else {
                data.readFully(a.toFile(pos), buf, 0, len);
                crc.reset();
                crc.update(buf, 0, len);
                // The cast keeps the low 32 bits of the CRC value for the comparison with the
                // container's index entry.
                if ((int) crc.getValue() != c.sourceCrc(s, b)) {
                    bad[nBad++] = b;
                }
            }
            // The pending count stays local to this call and reaches the shared Tracker only in
            // batches, which keeps workers from contending on its lock for every block.
            pending = tracker.step(pending, len);
        }
        boolean[] ok = new boolean[s.recoveryBlocks];
        for (int j = 0; j < s.recoveryBlocks; j++) {
            long pos = containerBase + s.recoveryOffset + (long) j * s.blockBytes;
            // An embedded container may sit in a file cut short before its end.
            if (pos >= 0 && pos + s.blockBytes <= container.length()) {
                container.readFully(pos, buf, 0, s.blockBytes);
                crc.reset();
                crc.update(buf, 0, s.blockBytes);
                ok[j] = (int) crc.getValue() == c.recoveryCrc(s, j);
            }
            pending = tracker.step(pending, s.blockBytes);
        }
        // Flushes the remainder so that, once every segment is done, the reported count equals the
        // total.
        tracker.add(pending);
        return new SegmentReport(Arrays.copyOf(bad, nBad), missing, ok);
    }

    /** The whole block lies in one span of the alignment and inside the data. */
    private static boolean readable(RecoveryAlignment a, RegionSource data, long regionPos, int len) {
        // Example: a 4096-byte block mapped to file position 10000 in data of length 12000 ends at
        // 14096, so it counts as missing even if the alignment covers it.
        return a.readable(regionPos, len) && a.toFile(regionPos) + len <= data.length();
    }

    // -------------------------------------------------------------------------

    /**
     * Repairs the damage a report describes, healing bad recovery blocks in the container itself
     * ({@code heal} positions are container positions from {@code containerBase}).
     *
     * @see #repair(Report, RegionSource, RegionSource, long, long, BlockSink, BlockSink, Progress, int)
     */
    public static int repair(Report r, RegionSource data, RegionSource container, long containerBase,
                             BlockSink sink, BlockSink heal, Progress p, int threads) throws IOException {
        // Using containerBase as healBase writes regenerated recovery blocks back at the same
        // positions they were read from.
        return repair(r, data, container, containerBase, containerBase, sink, heal, p, threads);
    }

    /**
     * Repairs the damage a report describes. Good blocks are read from {@code data} under the
     * report's alignment and from {@code container}; every damaged source block is written to
     * {@code sink} at its region position, every bad recovery block to {@code heal} at
     * {@code healBase} plus its offset in the container.
     *
     * @param data          the data region the report was made from
     * @param containerBase where the container starts in {@code container}
     * @param healBase      where the container starts in the output {@code heal} writes to
     * @param heal          receives regenerated recovery blocks, or null to leave them
     * @param p             progress in segments repaired, or null
     * @param threads       worker threads; segments are spread over them
     * @return the number of repaired source blocks ({@link Report#damagedBlocks})
     * @throws IOException when the report is not repairable, a segment cannot be decoded, on
     *                     read or write errors, or "canceled" when {@code p} returns false
     */
    public static int repair(Report r, RegionSource data, RegionSource container, long containerBase,
                             long healBase, BlockSink sink, BlockSink heal, Progress p, int threads)
            throws IOException {
        RecoveryContainer c = r.container;
        // Finds the first offending segment to give a precise message. The generic message is
        // reached only if none of the segment reports disagrees with the flag.
        if (!r.repairable) {
            for (RecoveryContainer.Segment s : c.segments) {
                SegmentReport sr = r.segments[s.index];
                if (!sr.repairable()) {
                    throw new IOException("not repairable: segment " + s.index + " has "
                            + sr.damagedBlocks.length + " damaged blocks and " + sr.usableRecoveryBlocks
                            + " usable recovery blocks");
                }
            }
            throw new IOException("not repairable");
        }
        // Picks the segments that have damaged source blocks, or bad recovery blocks when heal is
        // given, so without heal a segment with only bad recovery blocks is skipped. The i values
        // index c.segments, while r.segments is indexed by Segment.index.
        int[] order = IntStream.range(0, c.segments.length).filter(i -> {
            SegmentReport sr = r.segments[c.segments[i].index];
            return sr.damagedBlocks.length > 0
                    || (heal != null && sr.usableRecoveryBlocks < sr.recoveryOk.length);
        }).toArray();
        // The callers' sinks seek and write one shared file handle, so workers take turns.
        Object lock = new Object();
        // Both wrappers take the same lock, so a source write and a heal write never overlap even
        // when they target one handle.
        BlockSink out = (pos, b, off, len) -> {
            synchronized (lock) {
                sink.write(pos, b, off, len);
            }
        };
        BlockSink healOut = heal == null ? null : (pos, b, off, len) -> {
            synchronized (lock) {
                heal.write(pos, b, off, len);
            }
        };
        // Progress here counts finished segments out of those selected, not bytes.
        Tracker tracker = new Tracker(p, order.length);
        AtomicInteger repaired = new AtomicInteger();
        forEach(order, threads, data, container, (i, d, cs) -> {
            // The sum of damaged counts over the selected segments matches Report.damagedBlocks,
            // since every segment with source damage is selected.
            repaired.addAndGet(repairSegment(r, c.segments[i], d, cs, containerBase, healBase, out, healOut));
            tracker.add(1);
        });
        return repaired.get();
    }

    /**
     * Feeds the decoder the good source blocks, then the good recovery blocks, stopping as soon as
     * addPacket reports the segment solved, and then asks it for the missing packets.
     */
    private static int repairSegment(Report r, RecoveryContainer.Segment s, RegionSource data,
                                     RegionSource container, long containerBase, long healBase,
                                     BlockSink sink, BlockSink heal) throws IOException {
        SegmentReport sr = r.segments[s.index];
        RecoveryAlignment a = r.alignment;
        int k = s.blockCount;
        int[] bad = sr.damagedBlocks;
        byte[] buf = new byte[s.blockBytes];
        // try-with-resources releases the decoder even when decoding or a sink write fails.
        try (WirehairDecoder dec = Wirehair.createDecoder(s.descriptor)) {
            boolean decoded = false;
            // Good source blocks first: with none damaged they decode the segment by themselves.
            int next = 0;
            for (int b = 0; b < k && !decoded; b++) {
                // Since bad is ascending, one cursor skips damaged blocks in a single pass. With
                // bad=[2,5], blocks 0 and 1 are fed, 2 is skipped (next becomes 1), 3 and 4 are
                // fed, and 5 is skipped.
                if (next < bad.length && bad[next] == b) {
                    next++;
                    continue;
                }
                int len = s.sourceBlockBytes(b);
                // A block not listed as damaged passed its CRC in verify, so it was readable under
                // this same alignment.
                data.readFully(a.toFile(s.regionOffset + (long) b * s.blockBytes), buf, 0, len);
                decoded = dec.addPacket(b, buf, 0, len);
            }
            // Then recovery packets, one at a time, until the decoder solves.
            for (int j = 0; j < s.recoveryBlocks && !decoded; j++) {
                if (!sr.recoveryOk[j]) {
                    continue;
                }
                container.readFully(containerBase + s.recoveryOffset + (long) j * s.blockBytes,
                        buf, 0, s.blockBytes);
                // Recovery packet ids follow the source ids 0..k-1. With k=100, recovery block 0
                // is packet 100.
                decoded = dec.addPacket((long) k + j, buf, 0, s.blockBytes);
            }
            // Even with the margin satisfied, the decoder may fail to solve. The segment then
            // fails with the counts it had available.
            if (!decoded) {
                throw new IOException("segment " + s.index + " could not be decoded from its "
                        + (k - bad.length) + " good blocks and " + sr.usableRecoveryBlocks
                        + " recovery blocks");
            }
            for (int b : bad) {
                // recoverBlock returns the block's byte count, so a short block is written at its
                // own length.
                int n = dec.recoverBlock(b, buf, 0);
                sink.write(s.regionOffset + (long) b * s.blockBytes, buf, 0, n);
            }
            if (heal != null) {
                for (int j = 0; j < s.recoveryBlocks; j++) {
                    if (!sr.recoveryOk[j]) {
                        // Regenerates the packet under the same id k + j that it would have been
                        // fed with, placing it at its slot in the heal output.
                        int n = dec.recoverPacket((long) k + j, buf, 0);
                        heal.write(healBase + s.recoveryOffset + (long) j * s.blockBytes, buf, 0, n);
                    }
                }
            }
        } catch (IllegalStateException e) {
            // The decoder rejects a packet set that contradicts itself: a block passed its CRC
            // but carries other data.
            throw new IOException("segment " + s.index + ": " + e.getMessage(), e);
        }
        // Only source blocks are counted; healed recovery blocks are not included in the result.
        return bad.length;
    }

    // -------------------------------------------------------------------------

    /** One unit of work on segment {@code i} with the worker's own sources. */
    private interface SegmentJob {
        void run(int i, RegionSource data, RegionSource container) throws IOException;
    }

    /**
     * Runs {@code job} for every index in {@code order}: inline with one thread, otherwise on a
     * pool where each worker reads through its own views of the sources.
     */
    private static void forEach(int[] order, int threads, RegionSource data, RegionSource container,
                                SegmentJob job) throws IOException {
        // With one thread, or at most one segment to process, jobs run inline on the caller's
        // thread using the caller's own sources and no views.
        int workers = Math.min(threads, order.length);
        if (workers <= 1) {
            for (int i : order) {
                job.run(i, data, container);
            }
            return;
        }
        AtomicInteger next = new AtomicInteger();
        AtomicBoolean failed = new AtomicBoolean();
        // Daemon threads cannot keep the JVM alive if a worker is still blocked when the pool is
        // abandoned.
        ExecutorService pool = Executors.newFixedThreadPool(workers, task -> {
            Thread t = new Thread(task, "recovery-worker");
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (int w = 0; w < workers; w++) {
                // Workers pull indices from a shared counter instead of fixed ranges, so faster
                // workers take more segments and the assignment of segments to workers varies
                // between runs.
                futures.add(pool.submit(() -> {
                    // Each worker opens its own views, presumably so that workers never share a
                    // read position. closeView closes a view only when it is a distinct Closeable
                    // object.
                    RegionSource d = data.openView();
                    try {
                        RegionSource cs = container.openView();
                        try {
                            // The failure flag is checked only before taking the next index, so a
                            // segment already in progress runs to completion.
                            for (int n; !failed.get() && (n = next.getAndIncrement()) < order.length; ) {
                                job.run(order[n], d, cs);
                            }
                        } finally {
                            closeView(cs, container);
                        }
                    } catch (Throwable t) {
                        // the other workers stop at their next segment
                        failed.set(true);
                        throw t;
                    } finally {
                        closeView(d, data);
                    }
                    return null;
                }));
            }
            // Waits for every worker and keeps the first failure in submission order, which may
            // not be the first one to happen in time.
            Throwable first = null;
            for (Future<Void> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    if (first == null) {
                        first = e.getCause();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    failed.set(true);
                    throw new IOException("interrupted", e);
                }
            }
            // The failure is rethrown with its own type where possible; any other checked
            // Throwable is wrapped in an IOException.
            if (first instanceof IOException) {
                throw (IOException) first;
            }
            if (first instanceof RuntimeException) {
                throw (RuntimeException) first;
            }
            if (first instanceof Error) {
                throw (Error) first;
            }
            if (first != null) {
                throw new IOException(first);
            }
        } finally {
            // shutdownNow interrupts any worker still running, which matters mainly after the
            // caller's thread was interrupted.
            pool.shutdownNow();
        }
    }

    private static void closeView(RegionSource view, RegionSource owner) throws IOException {
        if (view != owner && view instanceof Closeable) {
            ((Closeable) view).close();
        }
    }

    /** Sums progress over all workers and turns a {@code false} from the callback into a cancel. */
    private static final class Tracker {
        // bytes a worker collects before it reports, so the shared callback is not hit per block
        private static final long BATCH = 1 << 20;
        private final Progress progress;
        private final long total;
        private long done;
        /**
         * Once set, every later add from any worker throws, so all workers stop at their next
         * report.
         */
        private boolean canceled;

        Tracker(Progress progress, long total) {
            this.progress = progress;
            this.total = total;
        }

        /** Adds {@code n} to a worker's pending count, reporting once a batch is full. */
        long step(long pending, long n) throws IOException {
            // The caller must keep the returned value as its new pending count. Example: 1000000 +
            // 65536 = 1065536, which is at least 1048576, so the total is reported and 0 is
            // returned.
            pending += n;
            if (pending >= BATCH) {
                add(pending);
                return 0;
            }
            return pending;
        }

        /**
         * Synchronized so done accumulates across workers. The callback also runs under this lock,
         * so calls to it are serialized and see a rising done.
         */
        synchronized void add(long n) throws IOException {
            if (canceled) {
                throw new IOException("canceled");
            }
            done += n;
            if (progress != null && !progress.onProgress(done, total)) {
                canceled = true;
                throw new IOException("canceled");
            }
        }
    }
}
