package com.bralelix.sse.recovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Detects where the protected region sits inside the available bytes of a file that may have had
 * data cut out of it or inserted into it.
 *
 * <p>The result is a piecewise map from region positions to file positions: spans sorted by region
 * position, each with its own shift. The gaps between spans are holes. A contiguous alignment is
 * the one-span case.
 *
 * <p>Detection first samples block CRCs under simple hypotheses. When sampling does not settle the
 * alignment, the file is walked block by block: runs of verifying blocks are found by binary
 * search, and where a run ends the shift change is searched for with a rolling CRC over the
 * candidate positions. A candidate is accepted only when the following blocks verify under it.
 * Blocks that fail without an explaining shift change are counted as unexplained loss.
 */
public final class RecoveryAlignment {

    /** Number of region blocks spot-checked to decide whether an alignment holds. */
    public static final int SAMPLE_BLOCKS = 64;
    /** Follower blocks every candidate shift must verify before it is accepted. */
    public static final int CONFIRM_BLOCKS = 2;
    /** Searches that find no shift change tolerated per walk before it gives up. */
    public static final int MAX_SKIPS = 64;
    /** Short runs of bad blocks skipped without searching before the walk gives up. */
    static final int MAX_CHEAP_SKIPS = 1024;
    /** Longest run of bad blocks treated as plain damage rather than a shift change. */
    static final int SHORT_RUN = 8;

    /** Interface for reporting detection progress; {@code false} from {@link #onScan} cancels. */
    public interface ScanProgress {
        int PHASE_GAPS = 0;           // one-way search bounded by the missing byte count
        int PHASE_DISPLACEMENT = 1;   // two-way search over the whole displacement range

        /**
         * Called periodically while scanning.
         *
         * @return {@code true} to continue, {@code false} to cancel the scan
         */
        boolean onScan(long done, long total);

        /**
         * Called once per walk, before that walk's first onScan.
         */
        default void onScanPhase(int phase) {
        }
    }

    /**
     * A piece of region mapped to a file position: region [regionFrom, regionTo) maps to file
     * [regionFrom - shift, regionTo - shift). Adjacent pieces differ in shift.
     */
    public static final class Span {
        public final long regionFrom;   // inclusive, region coordinates
        public final long regionTo;     // exclusive, region coordinates
        public final long shift;        // file data for region x lives at file x - shift

        Span(long regionFrom, long regionTo, long shift) {
            this.regionFrom = regionFrom;
            this.regionTo = regionTo;
            this.shift = shift;
        }

        public long fileFrom() {
            return regionFrom - shift;
        }

        public long bytes() {
            return regionTo - regionFrom;
        }
    }


    /** Piecewise map, sorted by region position; holes are the gaps between pieces. */
    public final Span[] spans;
    /** Number of file bytes actually available. */
    public final long available;
    /** Length of the protected region as recorded in the container. */
    public final long protectedLength;
    /** Whether the mapping was found by detection rather than assumed. */
    public final boolean detected;
    /** Whether a file walk found this mapping. */
    public final boolean scanned;
    /** Whether the file walk was run (it may have failed to align). */
    public final boolean walked;

    private RecoveryAlignment(Span[] spans, long available, long protectedLength,
            boolean detected, boolean scanned, boolean walked) {
        this.spans = spans;
        this.available = available;
        this.protectedLength = protectedLength;
        this.detected = detected;
        this.scanned = scanned;
        this.walked = walked;
    }

    private static Span[] oneSpan(long shift, long available) {
        // The piece starts at region max(shift, 0) and ends at available + shift. Example:
        // protected 1000, 900 bytes, shift 100 maps region [100, 1000) from file 0; shift -50 with
        // 1050 bytes maps region [0, 1000) from file 50.
        return new Span[] { new Span(Math.max(shift, 0), available + shift, shift) };
    }

    /**
     * A single-span alignment with the given shift, without scanning for edit boundaries.
     * A positive shift: bytes are missing at the start of the file; a negative shift: extra bytes
     * precede the protected region.
     */
    public static RecoveryAlignment of(long shift, long available, long protectedLength) {
        return new RecoveryAlignment(oneSpan(shift, available), available, protectedLength, false, false, false);
    }

    /** Identity alignment for a file whose length matches the protected region exactly at offset 0. */
    public static RecoveryAlignment exact(long protectedLength) {
        return of(0, protectedLength, protectedLength);
    }

    /** Embedded container: the protected region is assumed to end where the container starts. */
    public static RecoveryAlignment ofEmbedded(RecoveryContainer c, long containerStart) {
        // The shift puts the region end at containerStart. Example: protected 1000, container at
        // 1200 gives shift -200, so the region starts at file 200.
        return of(c.protectedLength - containerStart, containerStart, c.protectedLength);
    }

    private RecoveryAlignment withWalked() {
        return walked ? this : new RecoveryAlignment(spans, available, protectedLength, detected, scanned, true);
    }

    public long leadShift() {
        return spans[0].shift;
    }

    public long tailShift() {
        return spans[spans.length - 1].shift;
    }

    public boolean isContiguous() {
        return spans.length <= 1;
    }

    /** The piece containing a region position, or null for a position inside a hole. */
    public Span spanAt(long regionPos) {
        for (Span s : spans) {
            if (regionPos >= s.regionFrom && regionPos < s.regionTo) {
                return s;
            }
        }
        return null;
    }

    /** Read position for a region position (defined for any position, holes included). */
    public long toFile(long regionPos) {
        // Positions in a hole use the shift of the piece before them, and positions before the
        // first piece use the lead shift. Example: pieces [0, 500) at shift 0 and [600, 1000) at
        // shift 100: position 550 reads at 550, position 700 at 600.
        long sh = leadShift();
        for (Span s : spans) {
            if (regionPos < s.regionFrom) {
                break;
            }
            sh = s.shift;
        }
        return regionPos - sh;
    }

    /** True when the whole region range lies in one piece and maps entirely inside the file. */
    public boolean readable(long regionPos, int len) {
        Span s = spanAt(regionPos);
        // A range that crosses a piece boundary or a hole is not readable.
        if (s == null || regionPos + len > s.regionTo) {
            return false;
        }
        long p = regionPos - s.shift;
        return p >= 0 && p + len <= available;
    }

    /** Missing bytes at the start of the file. */
    public long missingAtStart() {
        return leadShift() > 0 ? leadShift() : 0;
    }

    /** Extra bytes before the protected region start. */
    public long extraAtStart() {
        return leadShift() < 0 ? -leadShift() : 0;
    }

    /** File end expressed in region coordinates. */
    public long regionEnd() {
        return spans[spans.length - 1].regionTo;
    }

    /** Missing bytes at the end of the file — it still ends inside the protected region. */
    public long missingAtEnd() {
        // regionEnd is available plus the tail shift. Example: protected 1000, 900 bytes at shift
        // 0 gives 100 B missing at the end.
        return regionEnd() < protectedLength ? protectedLength - regionEnd() : 0;
    }

    /** Extra bytes after the protected region end. */
    public long extraAtEnd() {
        return regionEnd() > protectedLength ? regionEnd() - protectedLength : 0;
    }

    /** Number of internal gaps between pieces. */
    public int holeCount() {
        return spans.length - 1;
    }

    /** Signed shift change across gap {@code i} (piece i to i+1): positive = bytes cut out, negative = bytes inserted. */
    public long stepAt(int i) {
        // Example: shifts 0 then 300 give 300, a cut of 300 B.
        return spans[i + 1].shift - spans[i].shift;
    }

    /** Number of internal gaps that are insertions ({@code cuts=false}) or cuts ({@code cuts=true}). */
    public int stepCount(boolean cuts) {
        int n = 0;
        for (int i = 0; i + 1 < spans.length; i++) {
            // Zero steps count neither way.
            if (stepAt(i) != 0 && (stepAt(i) > 0) == cuts) {
                n++;
            }
        }
        return n;
    }

    /** Size of the step at gap {@code i}, in bytes. */
    public long cutSize(int i) {
        return Math.abs(stepAt(i));
    }

    /** Region position where gap {@code i} begins, for display. */
    public long cutAt(int i) {
        return spans[i].regionTo;
    }

    /** Total bytes cut out across all internal gaps. */
    public long missingInMiddle() {
        long n = 0;
        for (int i = 0; i + 1 < spans.length; i++) {
            if (stepAt(i) > 0) {
                n += stepAt(i);
            }
        }
        return n;
    }

    /** Total inserted bytes across all internal gaps. */
    public long extraInMiddle() {
        long n = 0;
        for (int i = 0; i + 1 < spans.length; i++) {
            if (stepAt(i) < 0) {
                n -= stepAt(i);
            }
        }
        return n;
    }

    /** Bytes missing in total. */
    public long missingBytes() {
        return missingAtStart() + missingInMiddle() + missingAtEnd();
    }

    /** Extra bytes in total. */
    public long extraBytes() {
        return extraAtStart() + extraInMiddle() + extraAtEnd();
    }

    /** True when the file maps onto the protected region one to one. */
    public boolean isExact() {
        return isContiguous() && leadShift() == 0 && available == protectedLength;
    }

    /** Length of the repaired region: always the protected length. */
    public long repairedRegionLength() {
        return protectedLength;
    }

    public String describe() {
        // Returns an empty string for an exact file.
        if (isExact()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        if (missingAtStart() > 0) {
            append(b, missingAtStart() + " B missing at the start");
        }
        if (extraAtStart() > 0) {
            append(b, extraAtStart() + " B of extra data before the protected region");
        }
        if (missingInMiddle() > 0) {
            append(b, describeSteps(true));
        }
        if (extraInMiddle() > 0) {
            append(b, describeSteps(false));
        }
        if (missingAtEnd() > 0) {
            append(b, missingAtEnd() + " B missing at the end");
        }
        if (extraAtEnd() > 0) {
            append(b, extraAtEnd() + " B of extra data after the protected region");
        }
        return b.toString();
    }

    private static void append(StringBuilder b, String part) {
        if (b.length() > 0) {
            b.append(", ");
        }
        b.append(part);
    }

    private String describeSteps(boolean cuts) {
        int count = stepCount(cuts);
        StringBuilder b = new StringBuilder();
        b.append(count).append(cuts ? " gap(s) cut out of the middle (" : " run(s) of data inserted into the middle (")
                .append(cuts ? missingInMiddle() : extraInMiddle()).append(" B");
        int shown = 0;
        // At most three steps are listed and the rest are counted; five steps end in ", and 2
        // more".
        for (int i = 0; i < holeCount() && shown < 3; i++) {
            if (stepAt(i) != 0 && (stepAt(i) > 0) == cuts) {
                b.append(shown == 0 ? ": " : ", ").append(cutSize(i)).append(" B at ").append(cutAt(i));
                shown++;
            }
        }
        if (count > shown) {
            b.append(", and ").append(count - shown).append(" more");
        }
        return b.append(")").toString();
    }

    @Override
    public String toString() {
        return "RecoveryAlignment{spans=" + spans.length + ", lead=" + leadShift() + ", available=" + available
                + ", protected=" + protectedLength
                + (describe().isEmpty() ? "" : ", " + describe()) + "}";
    }


    /**
     * Detects the alignment of a raw-region file against the container.
     *
     * @return a usable map, or {@code null} when none verifies
     * @throws IOException on read errors, or if {@link ScanProgress#onScan} cancels the scan
     */
    public static RecoveryAlignment detect(RegionSource region, long available, RecoveryContainer c) throws IOException {
        return detect(region, available, c, null, false);
    }

    /**
     * @param progress optional callback; the scan stops with an {@link IOException} when it cancels
     */
    public static RecoveryAlignment detect(RegionSource region, long available, RecoveryContainer c, ScanProgress progress)
            throws IOException {
        return detect(region, available, c, progress, false);
    }

    /**
     * @param thorough walk the file even when sampling settles the alignment
     */
    public static RecoveryAlignment detect(RegionSource region, long available, RecoveryContainer c,
            ScanProgress progress, boolean thorough) throws IOException {
        // Same length: try the exact alignment first and walk the file only when sampling does
        // not settle it.
        if (available == c.protectedLength) {
            RecoveryAlignment ex = exact(c.protectedLength);
            int[] r = sample(region, c, ex);
            // thorough skips the sampling shortcut and always walks.
            if (!thorough && settles(region, c, ex, r)) {
                return ex;
            }
            // Same length means no bytes are missing, so only the two-way walk runs; the exact map
            // is kept when the walk finds nothing.
            RecoveryAlignment w = walkFile(region, available, c, 0, r, progress);
            return (w != null ? w : ex).withWalked();
        }
        // This is negative when the file is longer; the start hypothesis then puts the extra bytes
        // before the region.
        long startLoss = c.protectedLength - available;
        // Two quick hypotheses; the one with more verified samples is kept.
        RecoveryAlignment endA = of(0, available, c.protectedLength);     // region starts at file offset 0
        RecoveryAlignment startA = of(startLoss, available, c.protectedLength); // region ends at the file end
        int[] atEnd = sample(region, c, endA);
        int[] atStart = sample(region, c, startA);
        // A tie keeps the offset-0 hypothesis.
        boolean endWins = atEnd[1] >= atStart[1];
        int[] best = endWins ? atEnd : atStart;
        // Marked as detected: the size difference was found, not given
        RecoveryAlignment a = new RecoveryAlignment((endWins ? endA : startA).spans, available,
                c.protectedLength, true, false, false);
        if (!thorough && settles(region, c, a, best)) {
            return a;
        }
        // When nothing is missing, only the two-way walk runs.
        long missing = available < c.protectedLength ? c.protectedLength - available : 0;
        RecoveryAlignment w = walkFile(region, available, c, missing, best, progress);
        if (w != null) {
            return w.withWalked();
        }
        // With no walk result, the sampled hypothesis is still returned when at least half of its
        // sampled blocks verify. Example: 32 verified out of 64 tried.
        if (best[0] > 0 && best[1] * 2 >= best[0]) {
            return a.withWalked();
        }
        return null;
    }

    /**
     * Embedded detection: the region is assumed to end where the container starts; the file is
     * walked when sampling does not settle that.
     *
     * @param progress optional callback; the scan stops with an {@link IOException} when it cancels
     */
    public static RecoveryAlignment detectEmbedded(RegionSource region, RecoveryContainer c,
            long containerStart, ScanProgress progress) throws IOException {
        return detectEmbedded(region, c, containerStart, progress, false);
    }

    /**
     * @param thorough see {@link #detect(RegionSource, long, RecoveryContainer, ScanProgress, boolean)}
     */
    public static RecoveryAlignment detectEmbedded(RegionSource region, RecoveryContainer c,
            long containerStart, ScanProgress progress, boolean thorough) throws IOException {
        RecoveryAlignment a = ofEmbedded(c, containerStart);
        int[] simple = sample(region, c, a);
        if (!thorough && settles(region, c, a, simple)) {
            return a;
        }
        long missing = containerStart < c.protectedLength ? c.protectedLength - containerStart : 0;
        RecoveryAlignment w = walkFile(region, containerStart, c, missing, simple, progress);
        return (w != null ? w : a).withWalked();
    }

    /**
     * Detects the alignment and verifies against it. When the result is neither intact nor
     * repairable and the file was not walked, a thorough detection is tried once and its report
     * is used unless it is no better.
     */
    public static RecoveryVerifier.Report verifyAligned(RecoveryContainer c, RegionSource region,
            RegionSource containerSrc, long containerStart, boolean embedded,
            RecoveryVerifier.Progress progress, int threads, ScanProgress scanProgress)
            throws IOException {
        long available = region.length();
        RecoveryAlignment a = embedded
                ? detectEmbedded(region, c, containerStart, scanProgress)
                : detect(region, available, c, scanProgress);
        if (a == null) {
            // With no verifying map, verification runs against offset 0, marked as walked so that
            // no thorough retry follows.
            a = of(0, available, c.protectedLength).withWalked();
        }
        RecoveryVerifier.Report r = RecoveryVerifier.verify(c, region, containerSrc, containerStart, a,
                progress, threads);
        if (r.repairable || r.isIntact() || a.walked) {
            return r;
        }
        RecoveryAlignment t = embedded
                ? detectEmbedded(region, c, containerStart, scanProgress, true)
                : detect(region, available, c, scanProgress, true);
        // Only a walk result can differ from what was already verified.
        if (t == null || !t.scanned) {
            return r;
        }
        RecoveryVerifier.Report r2 = RecoveryVerifier.verify(c, region, containerSrc, containerStart, t,
                progress, threads);
        // The first report is kept when the thorough one is not repairable and has no fewer
        // damaged blocks.
        return !r2.repairable && r2.damagedBlocks >= r.damagedBlocks ? r : r2;
    }

    /**
     * Missing byte count a scan would have to cover, or 0 when nothing is missing or more is
     * missing than the recovery data could repair.
     */
    public static long scanChecks(RecoveryContainer c, long available) {
        if (available >= c.protectedLength) {
            return 0;
        }
        long missing = c.protectedLength - available;
        if (missing > repairableBlocks(c) * c.nominalBlockBytes) {
            return 0;
        }
        return missing;
    }

    private static long repairableBlocks(RecoveryContainer c) {
        long n = 0;
        for (RecoveryContainer.Segment s : c.segments) {
            // Each segment contributes its recovery blocks beyond 2; segments with 2 or fewer add
            // nothing. Example: segments with 10 and 2 recovery blocks give 8, and with 4096-byte
            // nominal blocks up to 32768 missing bytes are allowed.
            if (s.recoveryBlocks > 2) {
                n += s.recoveryBlocks - 2;
            }
        }
        return n;
    }

    /** Widest displacement the two-way search covers, in bytes. */
    public static final long MAX_SEARCHED_DISPLACEMENT = 256L * 1024 * 1024;

    /** Wall-clock cap of the two-way search, in milliseconds. */
    public static final long MAX_SEARCH_MILLIS = 20_000L;

    private static long searchRange(RecoveryContainer c, long available) {
        // Takes the larger of file length and region length, capped at MAX_SEARCHED_DISPLACEMENT.
        return Math.min(Math.max(available, c.protectedLength), MAX_SEARCHED_DISPLACEMENT);
    }

    /** True when at least one block was sampled, all sampled CRCs match and the edges verify. */
    private static boolean settles(RegionSource region, RecoveryContainer c,
            RecoveryAlignment a, int[] r) throws IOException {
        return r[0] > 0 && r[1] == r[0] && edgesVerify(region, c, a);
    }

    /**
     * Checks the first and last readable blocks of the mapped region: any of them that fails its
     * CRC rejects the alignment. A few blocks are looked at from each end.
     */
    private static boolean edgesVerify(RegionSource region, RecoveryContainer c, RecoveryAlignment a)
            throws IOException {
        BlockIndex bi = new BlockIndex(c);
        long total = bi.total();
        if (total == 0) {
            return true;
        }
        CRC32 crc = new CRC32();
        // A one-element array holds the buffer so that checkUnder can grow it and the larger
        // buffer is reused for the next block.
        byte[][] buf = { new byte[0] };
        // Each end needs CONFIRM_BLOCKS verifying blocks among at most 8 looked at. Unreadable
        // blocks count toward the 8 but not toward the verifications, and a single failing block
        // rejects the alignment.
        final int settleWant = CONFIRM_BLOCKS, give = 8;
        // Lead: blocks from the start of the mapped region
        int seen = 0, looked = 0;
        for (long n = bi.firstAtOrAfter(a.spans[0].regionFrom); n < total
                && seen < settleWant && looked < give; n++, looked++) {
            int r = checkUnder(region, c, bi, a, n, crc, buf);
            if (r == 0) {
                return false;
            }
            if (r > 0) {
                seen++;
            }
        }
        // Tail: blocks before the end of the mapped region
        long end = Math.min(Math.max(a.regionEnd(), 0), c.protectedLength);
        seen = 0;
        looked = 0;
        for (long n = bi.firstAtOrAfter(end) - 1; n >= 0
                && seen < settleWant && looked < give; n--, looked++) {
            int r = checkUnder(region, c, bi, a, n, crc, buf);
            if (r == 0) {
                return false;
            }
            if (r > 0) {
                seen++;
            }
        }
        return true;
    }

    /** 1 when the block verifies under the alignment, 0 when it fails, -1 when it is not readable. */
    private static int checkUnder(RegionSource region, RecoveryContainer c, BlockIndex bi,
            RecoveryAlignment a, long n, CRC32 crc, byte[][] buf) throws IOException {
        int si = bi.segmentIndex(n);
        RecoveryContainer.Segment s = c.segments[si];
        int b = (int) (n - bi.first[si]);
        int len = s.sourceBlockBytes(b);
        long regionPos = s.regionOffset + (long) b * s.blockBytes;
        if (!a.readable(regionPos, len)) {
            return -1;
        }
        if (buf[0].length < len) {
            buf[0] = new byte[len];
        }
        region.readFully(a.toFile(regionPos), buf[0], 0, len);
        crc.reset();
        crc.update(buf[0], 0, len);
        // The CRC is compared in its low 32 bits as a signed int.
        return (int) crc.getValue() == c.sourceCrc(s, b) ? 1 : 0;
    }

    /**
     * Walks the file: first one-way within the missing byte count (when bytes are missing), then
     * two-way over the search range. A found alignment is used only when it samples no worse than
     * {@code best}.
     */
    private static RecoveryAlignment walkFile(RegionSource region, long available, RecoveryContainer c,
            long missing, int[] best, ScanProgress progress) throws IOException {
        RecoveryAlignment oneWay = null;
        long oneWayUnexplained = 0;
        if (missing > 0) {
            // More bytes are missing than the recovery data can repair, so no walk is run.
            if (missing > repairableBlocks(c) * c.nominalBlockBytes) {
                return null;
            }
            Walk w = new Walk(region, available, c, missing, false,
                    2 * (missing + repairableBlocks(c) + MAX_SKIPS), progress);
            RecoveryAlignment found = w.run();
            // A walk result is kept only when the sampled hypothesis does not verify a larger
            // share of blocks than it does.
            if (found != null && !beats(best, sample(region, c, found))) {
                oneWay = found;
            }
            oneWayUnexplained = w.unexplained;
            // Every search found its step: the one-way result stands
            if (w.futile == 0) {
                return oneWay;
            }
        }
        long range = searchRange(c, available);
        if (range > 0) {
            Walk w = new Walk(region, available, c, range, true,
                    4 * (range + repairableBlocks(c) + MAX_SKIPS), progress);
            RecoveryAlignment found = w.run();
            if (found != null && !beats(best, sample(region, c, found))
                    && (oneWay == null || w.unexplained < oneWayUnexplained)) {
                return found;
            }
        }
        return oneWay;
    }

    private static boolean beats(int[] r, int[] other) {
        // Compares verified ratios by cross-multiplying in long, which avoids division and int
        // overflow. Example: {64, 60} beats {64, 50}. An r with no samples never beats anything.
        return r[0] > 0 && (long) r[1] * other[0] > (long) other[1] * r[0];
    }

    /** Global block numbering across all segments. */
    private static final class BlockIndex {
        final RecoveryContainer c;
        final long[] first; // first block number per segment, plus a sentinel total

        BlockIndex(RecoveryContainer c) {
            this.c = c;
            first = new long[c.segments.length + 1];
            long n = 0;
            for (int i = 0; i < c.segments.length; i++) {
                first[i] = n;
                n += c.segments[i].blockCount;
            }
            first[c.segments.length] = n;
        }

        long total() {
            return first[first.length - 1];
        }

        int segmentIndex(long n) {
            int lo = 0, hi = c.segments.length - 1;
            while (lo < hi) {
                // The upper middle makes lo = mid always advance. The search finds the last
                // segment whose first block number is <= n; empty segments share that number with
                // the next segment and are passed over.
                int mid = (lo + hi + 1) >>> 1;
                if (first[mid] <= n) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return lo;
        }

        /** Region position where block n starts (the protected length when n == total). */
        long startOf(long n) {
            if (n >= total()) {
                // Returning the protected length for total lets callers take the end of the final
                // block as startOf(n + 1).
                return c.protectedLength;
            }
            int si = segmentIndex(n);
            RecoveryContainer.Segment s = c.segments[si];
            return s.regionOffset + (n - first[si]) * s.blockBytes;
        }

        /** First block starting at or after a region position, or total when there is none. */
        long firstAtOrAfter(long regionPos) {
            for (int i = 0; i < c.segments.length; i++) {
                RecoveryContainer.Segment s = c.segments[i];
                if (regionPos < s.regionOffset + s.messageBytes) {
                    // Rounds up to the next block start. Example: offset 0, 4096-byte blocks,
                    // position 4097 gives block 2 of the segment. A position past the segment's
                    // last block falls through to later segments.
                    long rel = regionPos <= s.regionOffset ? 0
                            : (regionPos - s.regionOffset + s.blockBytes - 1) / s.blockBytes;
                    if (rel < s.blockCount) {
                        return first[i] + rel;
                    }
                }
            }
            return total();
        }
    }

    /** One walk over the file, one-way or two-way, within a given search range. */
    private static final class Walk {
        private static final int ROLL_BUF = 1024 * 1024;
        private static final int CHUNK = 1024 * 1024;
        private final RegionSource region;
        private final RecoveryContainer c;
        private final BlockIndex bi;
        private final long available;
        private final long missing;
        private final long range;
        private final boolean bothWays;
        private final long probeCap;
        private final ScanProgress progress;
        private final long deadline;
        private final long checkpointStep;
        private final CRC32 crc = new CRC32();
        private byte[] buf = new byte[0];
        private boolean phaseSent;

        long probes;
        long unexplained;
        int futile;
        int cheapSkips;

        Walk(RegionSource region, long available, RecoveryContainer c, long range, boolean bothWays,
                long probeCap, ScanProgress progress) {
            this.region = region;
            this.c = c;
            bi = new BlockIndex(c);
            this.available = available;
            missing = available < c.protectedLength ? c.protectedLength - available : 0;
            this.range = range;
            this.bothWays = bothWays;
            this.probeCap = probeCap;
            this.progress = progress;
            // Only two-way walks have a deadline; outOfTime also tests bothWays.
            deadline = bothWays ? System.nanoTime() + MAX_SEARCH_MILLIS * 1_000_000L : Long.MAX_VALUE;
            long capacity = Long.MAX_VALUE;
            for (RecoveryContainer.Segment s : c.segments) {
                capacity = Math.min(capacity, Math.max(0, s.recoveryBlocks - 2));
            }
            // Checkpoints are at most total / 128 blocks apart and at most half the smallest
            // segment's repair capacity. Example: 10000 blocks with a smallest segment of 34
            // recovery blocks gives min(78, 16) = 16.
            checkpointStep = Math.max(1L, Math.min(bi.total() / 128L, capacity / 2L));
        }

        RecoveryAlignment run() throws IOException {
            long total = bi.total();
            if (total == 0) {
                return null;
            }
            List<Span> spans = new ArrayList<>();
            long shift = 0;
            // Two-way walks search for a leading shift when the start does not verify and no
            // block shortly after it does.
            if (bothWays && !verifies(0)) {
                // A verifying block at most SHORT_RUN blocks after the start means plain damage at
                // zero shift, not a leading offset.
                long r = resumeAt(0, 0);
                if (r >= total || r > SHORT_RUN) {
                    shift = findLead();
                }
            }
            long regionFrom = Math.max(shift, 0);
            long n = bi.firstAtOrAfter(regionFrom);
            while (n < total) {
                // holds() passes a block when it or one of the next CONFIRM_BLOCKS blocks verify,
                // so lastGood steps over isolated bad blocks. It returns n - 1 when none of its
                // probes hold, making n the failed block.
                long last = lastGood(n, total - 1, shift);
                last = validateRun(n, last, shift);
                // startOf(last + 2) is the end of the failed block, or the protected length when
                // it is the final block. A failure whose block ends at or past the file end is
                // treated as truncation, not as a shift change.
                if (last >= total - 1 || bi.startOf(last + 2) - shift >= available) {
                    break; // end reached, or the failed block reaches the end of the file
                }
                long b = last + 1;              // first block that failed
                long resume = resumeAt(b, shift);
                long g = 0;
                long at = b;
                // Up to SHORT_RUN failed blocks followed by a verifying block at the unchanged
                // shift are counted as damage without a search. After MAX_CHEAP_SKIPS of these,
                // the walk stops through the break below.
                if (resume < total && resume - b <= SHORT_RUN) {
                    // A short run of bad blocks at the same shift: counted as damage and skipped
                    unexplained += resume - b;
                    if (++cheapSkips <= MAX_CHEAP_SKIPS) {
                        n = resume;
                        continue;
                    }
                } else {
                    // Example: failed block starting at 40960, next verifying block at 61440,
                    // 4096-byte nominal blocks: limit is 24576. With no verifying block ahead the
                    // limit is unbounded.
                    long limit = resume < total ? bi.startOf(resume) - bi.startOf(b) + c.nominalBlockBytes
                            : Long.MAX_VALUE;
                    // One-way walks search only while the shift has not yet absorbed all missing
                    // bytes.
                    if (bothWays || shift < missing) {
                        // Search for a shift change at the failed block and the next few
                        long lastTry = Math.min(b + CONFIRM_BLOCKS, Math.min(resume, total) - 1);
                        while (at <= lastTry && bi.startOf(at + 1) - shift < available) {
                            g = findStep(at, shift, limit);
                            if (g != 0) {
                                break;
                            }
                            at++;
                        }
                    }
                    if (g == 0) {
                        // After MAX_SKIPS searches without a result, the walk stops and keeps the
                        // pieces found so far.
                        if (++futile <= MAX_SKIPS) {
                            if (resume < total) {
                                // Continue at the next verifying block; the skipped ones count as loss
                                unexplained += resume - b;
                                n = resume;
                            } else {
                                // With no verifying block ahead, the walk moves past the blocks
                                // tried for a step, by at least one block.
                                n = Math.max(at, b + 1);
                                unexplained += n - b;
                            }
                            continue;
                        }
                        break;
                    }
                    // The old piece ends where the step was found; the blocks up to firstAfter
                    // become a hole.
                    if (bi.startOf(at) > regionFrom) {
                        spans.add(new Span(regionFrom, bi.startOf(at), shift));
                    }
                    shift += g;
                    // First block that verifies under the new shift
                    long firstAfter;
                    // This scan may reach total, which ends the walk after this piece.
                    for (firstAfter = at; firstAfter < total && !ok(firstAfter, shift); firstAfter++) {
                    }
                    // Blocks straddling the step are expected to fail; only the rest count as loss
                    long straddle = 1 + (g > 0 ? (g + c.nominalBlockBytes - 1) / c.nominalBlockBytes : 0);
                    if (firstAfter - b > straddle) {
                        unexplained += firstAfter - b - straddle;
                    }
                    if (firstAfter >= total) {
                        break;
                    }
                    regionFrom = bi.startOf(firstAfter);
                    n = firstAfter;
                    continue;
                }
                break; // too many skips
            }
            // The last piece runs to the file end, expressed in region coordinates.
            spans.add(new Span(regionFrom, available + shift, shift));
            // A single piece at shift 0 is already covered by the offset-0 hypothesis, so the walk
            // reports no result.
            if (spans.size() < 2 && spans.get(0).shift == 0) {
                return null; // contiguous at zero shift: nothing found
            }
            return new RecoveryAlignment(spans.toArray(new Span[0]), available, c.protectedLength,
                    true, true, true);
        }

        /** Read-verifies block n under the shift; a block reaching outside the file fails. */
        boolean ok(long n, long shift) throws IOException {
            int si = bi.segmentIndex(n);
            RecoveryContainer.Segment s = c.segments[si];
            int b = (int) (n - bi.first[si]);
            int len = s.sourceBlockBytes(b);
            long pos = s.regionOffset + (long) b * s.blockBytes - shift;
            // Unlike checkUnder, this counts a block reaching outside the file as failed, so the
            // walk sees truncation as failure.
            if (pos < 0 || pos + len > available) {
                return false;
            }
            if (buf.length < len) {
                buf = new byte[len];
            }
            region.readFully(pos, buf, 0, len);
            crc.reset();
            crc.update(buf, 0, len);
            return (int) crc.getValue() == c.sourceCrc(s, b);
        }

        /** Block n or one of the next CONFIRM_BLOCKS blocks verifies under the shift. */
        boolean holds(long n, long shift) throws IOException {
            if (ok(n, shift)) {
                return true;
            }
            long total = bi.total();
            for (long k = 1; k <= CONFIRM_BLOCKS && n + k < total; k++) {
                if (ok(n + k, shift)) {
                    return true;
                }
            }
            return false;
        }

        /** Binary search for the last block of the run starting at lo that still holds. */
        long lastGood(long lo, long hi, long shift) throws IOException {
            long best = lo - 1;
            while (lo <= hi) {
                long mid = lo + (hi - lo) / 2;
                if (holds(mid, shift)) {
                    best = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return best;
        }

        /**
         * Next block after b that verifies under the shift: a few near offsets first, then
         * doubling distances. Returns total when none is found.
         */
        long resumeAt(long b, long shift) throws IOException {
            long total = bi.total();
            // The probed offsets are 1, 2, 3, 4, 6, 8, then 16, 32, 64 and onward. Blocks at other
            // offsets are never probed, so the result is the first verifying block among these.
            long[] near = { 1, 2, 3, 4, 6, 8 };
            for (long d : near) {
                if (b + d >= total) {
                    return total;
                }
                if (ok(b + d, shift)) {
                    return b + d;
                }
            }
            for (long d = 16; b + d < total; d *= 2) {
                if (ok(b + d, shift)) {
                    return b + d;
                }
            }
            return total;
        }

        /**
         * Two-way walks re-check a found run at evenly spaced checkpoints, so a break the binary
         * search stepped over is found; returns the last good block up to the first failing one.
         */
        long validateRun(long lo, long last, long shift) throws IOException {
            if (bothWays && last > lo) {
                // The binary search assumes a run holds up to one point and fails after it.
                // Checkpoints at multiples of checkpointStep above lo catch a run that fails in
                // between and then resumes. Example: lo 10, step 16 checks blocks 16, 32 and so on
                // up to last.
                for (long cp = (lo / checkpointStep + 1) * checkpointStep; cp <= last; cp += checkpointStep) {
                    if (!holds(cp, shift)) {
                        return lastGood(lo, cp - 1, shift);
                    }
                }
                return last;
            }
            return last;
        }

        /**
         * Searches the shift change after failed block {@code b}: two-way over the search range,
         * otherwise only cuts within the still missing byte count. Returns the step, or 0.
         */
        long findStep(long b, long shift, long limit) throws IOException {
            long total = bi.total();
            long after = bi.startOf(Math.min(b + 1, total));
            // One-way walks only look for cuts no larger than the bytes the current shift has not
            // yet accounted for. limit bounds both kinds of walk to the gap up to the next
            // verifying block plus one block.
            long room = Math.min(limit, bothWays ? range : Math.max(missing - shift, 0));
            if (bi.firstAtOrAfter(after) >= total) {
                return 0; // no block after the failed one
            }
            if (after - shift >= available) {
                return 0;
            }
            return searchRun(after, shift, room, bothWays, false);
        }

        /**
         * Screens candidate steps chunk by chunk with the rolling CRC, smaller ones first, and
         * returns the first that is confirmed (cuts positive, insertions negative), or 0.
         * With {@code lead} a candidate is confirmed as a lead shift instead of a step.
         */
        long searchRun(long after, long shift, long room, boolean twoWay, boolean lead)
                throws IOException {
            // Candidates are screened in 1 MiB slices of step size so that smaller steps are
            // confirmed first. The probe cap and deadline are checked between slices.
            for (long g0 = 1; g0 <= room; g0 += CHUNK) {
                if (probes >= probeCap || outOfTime()) {
                    return 0;
                }
                reportStep(shift, g0);
                long g1 = Math.min(room, g0 + CHUNK - 1);
                long cut = screenCuts(after, shift, g0, g1);
                long ins = twoWay ? screenInserts(after, shift, g0, g1) : 0;
                while (cut != 0 || ins != 0) {
                    // Within a slice the smaller of the two candidate sizes is confirmed first; a
                    // tie goes to the cut.
                    if (cut != 0 && (ins == 0 || cut <= ins)) {
                        // With lead the candidate is an absolute shift from the region start, so
                        // it is confirmed with verifies rather than against the blocks after a
                        // step.
                        if (lead ? verifies(cut) : tryStep(after, shift, cut)) {
                            reportStep(shift, cut);
                            return cut;
                        }
                        // A rolling-CRC match is only a screen; when confirmation fails, screening
                        // resumes one past the rejected size.
                        cut = cut < g1 ? screenCuts(after, shift, cut + 1, g1) : 0;
                    } else {
                        if (lead ? verifies(-ins) : tryStep(after, shift, -ins)) {
                            reportStep(shift, ins);
                            return -ins;
                        }
                        ins = ins < g1 ? screenInserts(after, shift, ins + 1, g1) : 0;
                    }
                }
            }
            return 0;
        }

        /** Rolling-CRC screen of cut sizes gFrom..gTo against the blocks they would bring forward. */
        long screenCuts(long after, long shift, long gFrom, long gTo) throws IOException {
            long total = bi.total();
            while (gFrom <= gTo) {
                // A cut of g bytes that begins inside the failed block removes region bytes ending
                // before after + g. The first block starting at or after after + g is therefore
                // wholly present and sits g bytes earlier in the file.
                long t = bi.firstAtOrAfter(after + gFrom);
                if (t >= total) {
                    return 0; // no block starts at the positions these cuts predict
                }
                // Every g up to the distance to block t's start has the same first intact block,
                // so one rolling pass over block t covers them all. Example: after 8192, 4096-byte
                // blocks, gFrom 1: block t starts at 12288 and g 1..4096 are screened against it,
                // then g 4097.. against the block at 16384.
                long runEnd = Math.min(gTo, Math.max(gFrom, bi.startOf(t) - after));
                long hit = screenBlock(t, bi.startOf(t) - shift, gFrom, runEnd, -1);
                if (hit != 0) {
                    return hit;
                }
                if (runEnd >= gTo) {
                    return 0;
                }
                gFrom = runEnd + 1;
            }
            return 0;
        }

        /** Rolling-CRC screen of insertion sizes gFrom..gTo against the first block after {@code after}. */
        long screenInserts(long after, long shift, long gFrom, long gTo) throws IOException {
            // An insertion removes no region bytes, so the first block after the failed one is
            // screened at positions moved later by g.
            long t = bi.firstAtOrAfter(after);
            if (t >= bi.total()) {
                return 0;
            }
            return screenBlock(t, bi.startOf(t) - shift, gFrom, gTo, 1);
        }

        /**
         * Rolls block {@code n}'s CRC over the file positions {@code base + g} ({@code dir > 0}) or
         * {@code base - g} ({@code dir < 0}) for g in gFrom..gTo, clamped to the file, reading one
         * batch at a time. Returns the first g whose window matches the block CRC, or 0.
         */
        long screenBlock(long n, long base, long gFrom, long gTo, int dir) throws IOException {
            int si = bi.segmentIndex(n);
            RecoveryContainer.Segment s = c.segments[si];
            int b = (int) (n - bi.first[si]);
            int len = s.sourceBlockBytes(b);
            int want = c.sourceCrc(s, b);
            if (len <= 0) {
                return 0;
            }
            long loG = gFrom, hiG = gTo;
            // Clamps g so every candidate window lies inside [0, available). Forward needs base +
            // g >= 0 and base + g + len <= available; backward needs base - g >= 0 and base - g +
            // len <= available.
            if (dir > 0) {
                loG = Math.max(loG, -base);
                hiG = Math.min(hiG, available - len - base);
            } else {
                loG = Math.max(loG, base + len - available);
                hiG = Math.min(hiG, base);
            }
            if (loG > hiG || hiG < 0) {
                return 0;
            }
            loG = Math.max(loG, gFrom);
            RollingCrc32.Tables tab = rollFor(len);
            for (long g = loG; g <= hiG; ) {
                if (outOfTime()) {
                    return 0;
                }
                // count candidate positions take count - 1 + len bytes
                int count = (int) Math.min(hiG - g + 1, Math.max(1, ROLL_BUF - len) + 1L);
                // Backward batches start reading at the farthest candidate, so the batch covers
                // file positions base - (g + count - 1) up to base - g + len.
                long first = dir > 0 ? base + g : base - (g + count - 1);
                int span = count - 1 + len;
                if (rollBuf.length < span) {
                    rollBuf = new byte[span];
                }
                region.readFully(first, rollBuf, 0, span);
                probes++;
                // For dir < 0 the first window is the one at index count - 1, the smallest g of
                // the batch, and the loop slides toward index 0. Both directions therefore test g
                // in increasing order and return the smallest match.
                RollingCrc32 roll = new RollingCrc32(tab, rollBuf, dir > 0 ? 0 : count - 1);
                for (int k = 0; ; k++) {
                    if (roll.value() == want) {
                        return g + k;
                    }
                    if (k + 1 >= count) {
                        break;
                    }
                    if (dir > 0) {
                        roll.slideForward(rollBuf[k], rollBuf[k + len]);
                    } else {
                        // w is the start index of the current window; sliding back, byte w - 1
                        // enters at the front and byte w + len - 1 leaves at the end.
                        int w = count - 1 - k;
                        roll.slideBackward(rollBuf[w - 1], rollBuf[w + len - 1]);
                    }
                }
                g += count;
            }
            return 0;
        }

        private byte[] rollBuf = new byte[0];
        private RollingCrc32.Tables rollA, rollB;

        /** Rolling tables for a window length; the last two are cached. */
        private RollingCrc32.Tables rollFor(int len) {
            if (rollA != null && rollA.window == len) {
                return rollA;
            }
            if (rollB != null && rollB.window == len) {
                return rollB;
            }
            rollB = rollA;
            rollA = new RollingCrc32.Tables(len);
            return rollA;
        }

        /** Confirms step g: the first CONFIRM_BLOCKS blocks after the step verify under shift + g. */
        boolean tryStep(long after, long shift, long g) throws IOException {
            long total = bi.total();
            // Confirms at the same block the screen used: the first block at or after after + g
            // for a cut, and the first at or after after for an insertion.
            long t = bi.firstAtOrAfter(g > 0 ? after + g : after);
            if (t >= total) {
                return false;
            }
            for (int k = 0; k < CONFIRM_BLOCKS && t + k < total; k++) {
                probes++;
                if (!ok(t + k, shift + g)) {
                    return false;
                }
            }
            return true;
        }

        /** CONFIRM_BLOCKS blocks from the start of the mapped region verify at a shift. */
        boolean verifies(long shift) throws IOException {
            long total = bi.total();
            // A positive shift means the file starts inside the region, so the first block checked
            // is the first one starting at or after that region position.
            long t = bi.firstAtOrAfter(Math.max(shift, 0));
            if (t >= total) {
                return false;
            }
            for (int k = 0; k < CONFIRM_BLOCKS && t + k < total; k++) {
                probes++;
                if (!ok(t + k, shift)) {
                    return false;
                }
            }
            return true;
        }

        /** Searches the shift at the start of the region over the whole range, both ways. */
        long findLead() throws IOException {
            return searchRun(0, 0, range, true, true);
        }

        boolean outOfTime() {
            return bothWays && System.nanoTime() >= deadline;
        }

        /**
         * Reports progress: two-way walks by probes against the probe cap, one-way walks by the
         * searched step against the missing byte count.
         *
         * @throws IOException when the callback cancels
         */
        void reportStep(long shift, long g) throws IOException {
            if (progress == null) {
                return;
            }
            if (!phaseSent) {
                phaseSent = true;
                // The phase is sent once per walk, before its first progress report.
                progress.onScanPhase(bothWays ? ScanProgress.PHASE_DISPLACEMENT : ScanProgress.PHASE_GAPS);
            }
            boolean go = bothWays
                    ? progress.onScan(Math.min(probes, probeCap), probeCap)
                    : progress.onScan(Math.min(Math.max(shift, 0) + g, missing), missing);
            if (!go) {
                throw new IOException("canceled");
            }
        }
    }

    /**
     * Rolling CRC-32 over a fixed-size window that slides forward or backward one byte at a time.
     */
    static final class RollingCrc32 {
        /**
         * This is the reflected CRC-32 polynomial, so T is the table java.util.zip.CRC32 uses,
         * which check() confirms.
         */
        private static final int POLY = 0xEDB88320;
        private static final int[] T = new int[256];
        private static final int[] INV = new int[256];
        static {
            for (int i = 0; i < 256; i++) {
                int crc = i;
                for (int k = 0; k < 8; k++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ POLY : crc >>> 1;
                }
                T[i] = crc;
            }
            for (int i = 0; i < 256; i++) {
                INV[T[i] >>> 24] = i; // the top bytes of T are all distinct, so they index the inverse
            }
        }

        private static int step(int crc, int b) {
            return (crc >>> 8) ^ T[(crc ^ b) & 0xFF];
        }

        /** Window constants: the outgoing-byte table and the contribution of the initial register. */
        static final class Tables {
            final int window;
            final int[] out = new int[256];
            final int zinit;

            Tables(int window) {
                this.window = window;
                // out[b] is byte b's contribution to the register after it and window - 1
                // following zero bytes are stepped in from a zero register. It is the term to
                // remove when b leaves the front.
                for (int b = 0; b < 256; b++) {
                    int c = step(0, b);
                    for (int k = 1; k < window; k++) {
                        c = step(c, 0);
                    }
                    out[b] = c;
                }
                // zinit is the initial register after window steps over zero bytes; it depends
                // only on the window length.
                int z = 0xFFFFFFFF;
                for (int k = 0; k < window; k++) {
                    z = step(z, 0);
                }
                zinit = z;
            }
        }

        private final Tables t;
        private int raw;

        RollingCrc32(Tables t, byte[] data, int from) {
            this.t = t;
            // Starting from zero rather than 0xFFFFFFFF keeps raw linear in the window bytes, so a
            // byte's contribution can be XORed out or in while sliding.
            int r = 0;
            for (int i = 0; i < t.window; i++) {
                r = step(r, data[from + i]);
            }
            raw = r;
        }

        int value() {
            // raw is the register of the window run from zero. XORing zinit adds what the
            // 0xFFFFFFFF start contributes over the same length, and the complement applies the
            // final XOR, giving the value java.util.zip.CRC32 gives.
            return ~(raw ^ t.zinit);
        }

        void slideForward(byte out, byte in) {
            // Removing the front byte's term leaves the register of the last window - 1 bytes,
            // since leading zeros add nothing to a zero register. The new byte is then stepped in
            // at the end.
            raw = step(raw ^ t.out[out & 0xFF], in);
        }

        /**
         * Moves the window one byte back: {@code in} enters at the front, {@code out} leaves at
         * the end. The last step is undone through the inverse table.
         */
        void slideBackward(byte in, byte out) {
            // Undoes the last step(). The previous register shifted right by 8 has a zero top
            // byte, so raw's top byte is the top byte of the T entry that was XORed in, and INV
            // recovers that index. The index is also the low byte of the previous register XORed
            // with the byte that entered, which restores the byte lost by the shift.
            int i = INV[raw >>> 24];
            raw = ((raw ^ T[i]) << 8) | ((i ^ (out & 0xFF)) & 0xFF);
            // By linearity, XORing the incoming byte's full-window contribution places it at the
            // front of the window. The window now holds the first window - 1 bytes of the old one.
            raw ^= t.out[in & 0xFF];
        }

        /** Self-test against java.util.zip.CRC32 over every window position, both directions. */
        static boolean check(byte[] data, int window) {
            // A degenerate window has nothing to test and passes.
            if (window <= 0 || window > data.length) {
                return true;
            }
            Tables tab = new Tables(window);
            CRC32 ref = new CRC32();
            int positions = data.length - window + 1;
            RollingCrc32 fwd = new RollingCrc32(tab, data, 0);
            for (int p = 0; p < positions; p++) {
                ref.reset();
                ref.update(data, p, window);
                if (fwd.value() != (int) ref.getValue()) {
                    return false;
                }
                if (p + 1 < positions) {
                    fwd.slideForward(data[p], data[p + window]);
                }
            }
            RollingCrc32 back = new RollingCrc32(tab, data, positions - 1);
            for (int p = positions - 1; p >= 0; p--) {
                ref.reset();
                ref.update(data, p, window);
                if (back.value() != (int) ref.getValue()) {
                    return false;
                }
                if (p > 0) {
                    back.slideBackward(data[p - 1], data[p + window - 1]);
                }
            }
            return true;
        }
    }

    /** Spot-checks evenly spread blocks; returns {sampled blocks, verified blocks}. */
    private static int[] sample(RegionSource region, RecoveryContainer c, RecoveryAlignment a)
            throws IOException {
        long totalBlocks = 0;
        for (RecoveryContainer.Segment s : c.segments) {
            totalBlocks += s.blockCount;
        }
        if (totalBlocks == 0) {
            return new int[] { 0, 0 };
        }
        // Example: 1000 blocks give step 15 and 67 positions. Unreadable blocks are skipped
        // without being counted, and sampling stops after 64 have been tried.
        long step = Math.max(1, totalBlocks / SAMPLE_BLOCKS);
        CRC32 crc = new CRC32();
        byte[] buf = null;
        int tried = 0;
        int matched = 0;
        for (long n = 0; n < totalBlocks && tried < SAMPLE_BLOCKS; n += step) {
            long left = n;
            RecoveryContainer.Segment seg = null;
            for (RecoveryContainer.Segment s : c.segments) {
                if (left < s.blockCount) {
                    seg = s;
                    break;
                }
                left -= s.blockCount;
            }
            if (seg == null) {
                break;
            }
            int b = (int) left;
            int len = seg.sourceBlockBytes(b);
            long regionPos = seg.regionOffset + (long) b * seg.blockBytes;
            if (!a.readable(regionPos, len)) {
                continue;
            }
            if (buf == null || buf.length < len) {
                buf = new byte[len];
            }
            region.readFully(a.toFile(regionPos), buf, 0, len);
            tried++;
            crc.reset();
            crc.update(buf, 0, len);
            if ((int) crc.getValue() == c.sourceCrc(seg, b)) {
                matched++;
            }
        }
        return new int[] { tried, matched };
    }

    /** Self-test: rolling CRC vs java.util.zip.CRC32 over all windows. */
    static boolean checkRollingCrc(byte[] data, int window) {
        return RollingCrc32.check(data, window);
    }
}
