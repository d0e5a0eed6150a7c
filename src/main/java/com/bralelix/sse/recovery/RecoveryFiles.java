package com.bralelix.sse.recovery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * File-level operations over the recovery container format: create, verify
 * and repair. Everything works on whole files and streams.
 * <p>
 * The verify entry points auto-detect the alignment of the data file against
 * its container when none is given, and repair writes onto that layout.
 *
 * @see RecoveryContainer
 */
public final class RecoveryFiles {

    public static final String EXTENSION = "recovery";
    public static final String DAMAGED_EXTENSION = "damaged";

    private RecoveryFiles() {
    }

    /** Whether the given file is a recovery companion ({@code *.recovery}). */
    public static boolean isRecoveryFile(File file) {
        // Matches case-insensitively under the root locale, so "A.RECOVERY" also counts and the
        // result does not depend on the default locale.
        return file.getName().toLowerCase(Locale.ROOT).endsWith("." + EXTENSION);
    }

    /** The companion file name for a data file. */
    public static File recoveryFileFor(File original) {
        return new File(original.getParentFile(), original.getName() + "." + EXTENSION);
    }

    /** The data file name a recovery companion protects (strips {@code .recovery}). */
    public static File originalFileFor(File recovery) {
        // Expects a name ending in ".recovery" in any case; the suffix and its dot are cut off,
        // e.g. "a.bin.recovery" gives "a.bin".
        String name = recovery.getName();
        return new File(recovery.getParentFile(),
                name.substring(0, name.length() - EXTENSION.length() - 1));
    }

    /** {@code [original, recovery]} - resolves either half of a pair. */
    public static File[] pair(File any) {
        // Any name ending in ".recovery" is taken as the companion half, so a data file named that
        // way resolves to the other role.
        if (isRecoveryFile(any)) {
            return new File[]{originalFileFor(any), any};
        }
        return new File[]{any, recoveryFileFor(any)};
    }

    // -------------------------------------------------------------------------

    /** Single-threaded create - see {@link #create(File, File, int, long, RecoveryWriter.Progress, int)}. */
    public static long create(File original, File recoveryFile, int levelPercent, long maxSegmentBytes,
                              RecoveryWriter.Progress progress) throws IOException {
        return create(original, recoveryFile, levelPercent, maxSegmentBytes, progress, 1);
    }

    /**
     * Creates the recovery container for {@code original} at {@code recoveryFile}.
     * The container is written to a temporary sibling and renamed on success.
     *
     * @param maxSegmentBytes maximum segment size in bytes (the parameters are
     *                        derived from the file length, the level and this
     *                        cap - see {@link RecoveryParams#choose})
     * @param threads         worker threads passed to the writer
     * @return the container length
     */
    public static long create(File original, File recoveryFile, int levelPercent, long maxSegmentBytes,
                              RecoveryWriter.Progress progress, int threads) throws IOException {
        long length = original.length();
        RecoveryParams params = RecoveryParams.choose(length, levelPercent, maxSegmentBytes);
        // The temporary file sits in the target's directory, so the final rename does not cross
        // file systems.
        File tmp = new File(recoveryFile.getParentFile(), recoveryFile.getName() + ".tmp");
        // on failure the writer is aborted and the temporary file removed
        RecoveryWriter writer = null;
        long containerLength;
        try (BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(tmp), 1 << 20)) {
            // The writer is created inside the try so a failing constructor also removes the
            // temporary file; the writer is then still null and abort is skipped.
            writer = new RecoveryWriter(out, params, false, original.getName(), progress, threads);
            writer.writeFile(original);
            // Errors thrown while the stream flushes on close are caught below as well, so a
            // truncated temporary file is never renamed into place.
            containerLength = writer.finish();
        } catch (IOException | RuntimeException e) {
            if (writer != null) {
                writer.abort();
            }
            tmp.delete();
            throw e;
        }
        // The existing container is deleted first because renameTo may refuse an existing target;
        // past this point the old container is gone, so a failed rename leaves no companion file.
        if (recoveryFile.exists() && !recoveryFile.delete()) {
            tmp.delete();
            throw new IOException("cannot replace " + recoveryFile);
        }
        if (!tmp.renameTo(recoveryFile)) {
            tmp.delete();
            throw new IOException("cannot rename " + tmp + " to " + recoveryFile);
        }
        return containerLength;
    }

    /** Opens and parses a recovery container file. */
    public static RecoveryContainer read(File recoveryFile) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(recoveryFile, "r")) {
            RecoveryContainer parsed = RecoveryContainer.parse(
                    RegionSource.FileRegion.whole(raf), raf.length());
            // parse returns null for input that is not a container; that is turned into an
            // IOException so callers see a single failure type.
            if (parsed == null) {
                throw new IOException("not a recovery file: " + recoveryFile.getName());
            }
            return parsed;
        }
    }

    /**
     * Whether the container matches this data file name (compares the
     * recorded name hash).
     */
    public static boolean matchesName(RecoveryContainer container, String originalName) {
        // Only the name hash is compared: a renamed data file does not match even with identical
        // content, and content is not checked here.
        return Arrays.equals(container.nameHash, RecoveryContainer.nameHash(originalName));
    }

    /** Single-threaded verify - see {@link #verify(File, File, RecoveryVerifier.Progress, int)}. */
    public static RecoveryVerifier.Report verify(File original, File recoveryFile,
                                                 RecoveryVerifier.Progress progress) throws IOException {
        return verify(original, recoveryFile, progress, 1);
    }

    /** Adapts the verifier progress callback to the alignment scan progress. */
    public static RecoveryAlignment.ScanProgress scanProgressOf(RecoveryVerifier.Progress progress) {
        // A null callback gives a null scan progress, so no adapter is created.
        if (progress == null) {
            return null;
        }
        return new RecoveryAlignment.ScanProgress() {
            @Override
            public boolean onScan(long done, long total) {
                // The callback's boolean result is passed through unchanged.
                return progress.onProgress(done, total);
            }
        };
    }

    /**
     * Reports the damage status of {@code original} against its pair,
     * auto-detecting the alignment. The scan progress is reported through
     * {@code progress}.
     *
     * @param threads worker threads for the verification
     * @throws IOException when the pair cannot be read
     */
    public static RecoveryVerifier.Report verify(File original, File recoveryFile,
                                                 RecoveryVerifier.Progress progress, int threads) throws IOException {
        // A null alignment forces detection, and the scan reports through the same callback as the
        // verification.
        return verify(original, recoveryFile, null, progress, threads, scanProgressOf(progress));
    }

    /**
     * Verifies against an explicit alignment, or auto-detects one when
     * {@code alignment} is null - see {@link #alignmentFor}.
     */
    public static RecoveryVerifier.Report verify(File original, File recoveryFile,
                                                 RecoveryAlignment alignment, RecoveryVerifier.Progress progress,
                                                 int threads) throws IOException {
        // With a null scan progress, any needed detection runs without reporting.
        return verify(original, recoveryFile, alignment, progress, threads, null);
    }

    /**
     * As
     * {@link #verify(File, File, RecoveryAlignment, RecoveryVerifier.Progress, int)},
     * but reports the alignment scan to {@code scanProgress} when detection
     * is needed.
     */
    public static RecoveryVerifier.Report verify(File original, File recoveryFile,
                                                 RecoveryAlignment alignment, RecoveryVerifier.Progress progress,
                                                 int threads, RecoveryAlignment.ScanProgress scanProgress) throws IOException {
        // The container is parsed first, so a file that is not a container fails before the data
        // file is opened.
        RecoveryContainer c = read(recoveryFile);
        try (RandomAccessFile data = new RandomAccessFile(original, "r");
             RandomAccessFile rec = new RandomAccessFile(recoveryFile, "r")) {
            RegionSource region = RegionSource.FileRegion.whole(data, original);
            RegionSource container = RegionSource.FileRegion.whole(rec, recoveryFile);
            // A null alignment means detect then verify; otherwise the given layout is trusted as
            // is.
            return (alignment == null)
                    ? RecoveryAlignment.verifyAligned(c, region, container, 0, false, progress, threads,
                    scanProgress)
                    : RecoveryVerifier.verify(c, region, container, 0, alignment, progress, threads);
        }
    }

    /**
     * Detects the alignment of {@code original} against its container - the
     * layout {@link #verify} and {@link #repair} target.
     */
    public static RecoveryAlignment alignmentFor(File original, RecoveryContainer c) throws IOException {
        return alignmentFor(original, c, null);
    }

    /** As {@link #alignmentFor(File, RecoveryContainer)} with scan progress. */
    public static RecoveryAlignment alignmentFor(File original, RecoveryContainer c,
                                                 RecoveryAlignment.ScanProgress scanProgress) throws IOException {
        return alignmentFor(original, c, scanProgress, false);
    }

    /**
     * As {@link #alignmentFor(File, RecoveryContainer, RecoveryAlignment.ScanProgress)}
     * with an explicit {@code thorough} scan flag.
     * See {@link RecoveryAlignment#detect(RegionSource, long, RecoveryContainer,
     * RecoveryAlignment.ScanProgress, boolean)}.
     */
    public static RecoveryAlignment alignmentFor(File original, RecoveryContainer c,
                                                 RecoveryAlignment.ScanProgress scanProgress, boolean thorough) throws IOException {
        try (RandomAccessFile data = new RandomAccessFile(original, "r")) {
            RegionSource region = RegionSource.FileRegion.whole(data, original);
            // The whole data file length is the scan range.
            return RecoveryAlignment.detect(region, region.length(), c, scanProgress, thorough);
        }
    }

    // -------------------------------------------------------------------------

    /** Single-threaded repair - see {@link #repair(File, File, File, RecoveryVerifier.Report, RecoveryVerifier.Progress, int)}. */
    public static int repair(File original, File recoveryFile, File repairedOut,
                             RecoveryVerifier.Report report, RecoveryVerifier.Progress progress) throws IOException {
        return repair(original, recoveryFile, repairedOut, report, progress, 1);
    }

    /**
     * Repairs {@code original} into {@code repairedOut} (a copy of the
     * original laid out by the report's alignment, with damaged blocks
     * replaced). Never modifies the original; damaged blocks in the
     * container are healed in the recovery file itself.
     *
     * @param threads worker threads for the repair
     * @return the value returned by {@link RecoveryVerifier#repair}
     */
    public static int repair(File original, File recoveryFile, File repairedOut,
                             RecoveryVerifier.Report report, RecoveryVerifier.Progress progress,
                             int threads) throws IOException {
        // The report must describe this same pair: its alignment and protected length shape the
        // output.
        // The aligned copy is written first, and the repair then overwrites only damaged blocks in
        // it, so untouched blocks keep the copied content.
        writeAlignedCopy(original, repairedOut, report.alignment, report.container.protectedLength);
        try (RandomAccessFile data = new RandomAccessFile(original, "r");
             RandomAccessFile rec = new RandomAccessFile(recoveryFile, "rw");
             RandomAccessFile out = new RandomAccessFile(repairedOut, "rw")) {
            // Positions are absolute offsets in the repaired output file.
            RecoveryVerifier.BlockSink sink = (pos, block, off, len) -> {
                out.seek(pos);
                out.write(block, off, len);
            };
            // Positions are absolute offsets in the recovery file.
            RecoveryVerifier.BlockSink heal = (pos, block, off, len) -> {
                rec.seek(pos);
                rec.write(block, off, len);
            };
            return RecoveryVerifier.repair(report, RegionSource.FileRegion.whole(data, original),
                    RegionSource.FileRegion.whole(rec, recoveryFile), 0, sink, heal, progress, threads);
        }
    }

    /**
     * Repairs the file in place: the repaired copy is verified and then
     * renamed over the original, with the damaged original kept as
     * {@code <name>.damaged}.
     *
     * @return the kept damaged original
     * @throws IOException if the verification of the repaired copy fails
     *                     (the original stays untouched) or a rename fails
     */
    public static File repairInPlace(File original, File recoveryFile,
                                     RecoveryVerifier.Report report, RecoveryVerifier.Progress progress) throws IOException {
        return repairInPlace(original, recoveryFile, report, progress, 1);
    }

    /** As {@link #repairInPlace(File, File, RecoveryVerifier.Report, RecoveryVerifier.Progress)}
     * with worker threads (see {@link #repair(File, File, File, RecoveryVerifier.Report, RecoveryVerifier.Progress, int)}). */
    public static File repairInPlace(File original, File recoveryFile,
                                     RecoveryVerifier.Report report, RecoveryVerifier.Progress progress,
                                     int threads) throws IOException {

        // The temporary copy is placed next to the original, so the later rename stays in one
        // directory.
        File tmp = new File(original.getParentFile(), original.getName() + ".repaired.tmp");
        try {
            repair(original, recoveryFile, tmp, report, progress, threads);
            // The copy is verified with auto-detected alignment against the recovery file, which
            // the repair may just have healed.
            if (!verify(tmp, recoveryFile, null, threads).isIntact()) {
                throw new IOException("the repaired copy failed verification - nothing was replaced");
            }
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            throw e;
        }
        File damaged = new File(original.getParentFile(), original.getName() + "." + DAMAGED_EXTENSION);
        // A ".damaged" file left from an earlier run is replaced.
        if (damaged.exists() && !damaged.delete()) {
            tmp.delete();
            throw new IOException("cannot replace " + damaged.getName());
        }
        // The original is moved aside before the copy takes its name, so it is never deleted, only
        // renamed.
        if (!original.renameTo(damaged)) {
            tmp.delete();
            throw new IOException("cannot rename the damaged file to " + damaged.getName());
        }
        // At this point the original name is free and the damaged file already sits under
        // ".damaged".
        if (!tmp.renameTo(original)) {
            // both files are kept; tell where the verified repaired copy is
            throw new IOException("cannot move the repaired file to " + original.getName()
                    + " (it is at " + tmp.getName() + ")");
        }
        return damaged;
    }

    /** Copies a file. */
    static void copyFile(File from, File to) throws IOException {
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Writes a copy of {@code from} at the layout {@code alignment}
     * describes, {@code outLength} bytes long: span content is moved by the
     * span's shift, and content past the alignment's available length moves
     * by the tail shift. The contiguous unshifted case is a plain copy.
     */
    public static void writeAlignedCopy(File from, File to, RecoveryAlignment alignment,
                                        long outLength) throws IOException {
        // The plain copy is used only when no byte moves and the output is not shorter than the
        // input; a shorter output needs the clipped path below.
        if (alignment.isContiguous() && alignment.leadShift() == 0
                && outLength >= from.length()) {
            copyFile(from, to);
            if (outLength > from.length()) {
                try (RandomAccessFile out = new RandomAccessFile(to, "rw")) {
                    // Pads the copy up to the protected length.
                    out.setLength(outLength);
                }
            }
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(from, "r");
             RandomAccessFile out = new RandomAccessFile(to, "rw")) {
            // Setting the length first sizes the output, truncating a longer existing file, so
            // writes at any shifted position fall inside it.
            out.setLength(outLength);
            byte[] buf = new byte[1 << 20];
            long inLength = in.length();
            for (RecoveryAlignment.Span s : alignment.spans) {
                // clip to the input, the covered area and the output
                long first = Math.max(s.regionFrom - s.shift, 0);
                long last = Math.min(Math.min(s.regionTo - s.shift,
                        Math.min(inLength, alignment.available)), outLength - s.shift);
                // A run with last <= first copies nothing.
                copyRun(in, out, first, last, s.shift, buf);
            }
            // Bytes past available are not covered by any span; they move by the tail shift and
            // are clipped so they end inside the output.
            if (inLength > alignment.available) {
                copyRun(in, out, alignment.available,
                        Math.min(inLength, outLength - alignment.tailShift()),
                        alignment.tailShift(), buf);
            }
        }
    }

    /**
     * Streaming counterpart of {@link #writeAlignedCopy(File, File,
     * RecoveryAlignment, long)} for inputs that are read once in order.
     * The output is first extended to {@code outLength}, then filled.
     */
    public static void writeAlignedCopy(InputStream in, File to, RecoveryAlignment alignment,
                                        long outLength) throws IOException {
        RandomAccessFile out = new RandomAccessFile(to, "rw");
        try {
            out.setLength(outLength);
            byte[] buf = new byte[1 << 16];
            long pos = 0;
            // The stream cannot move back: a span starting before the current position starts at
            // that position instead.
            for (RecoveryAlignment.Span sp : alignment.spans) {
                pos = skipTo(in, pos, Math.max(sp.fileFrom(), 0));
                // Output clipping happens per write inside copyStreamRun, not here.
                pos = copyStreamRun(in, out, pos, Math.min(sp.regionTo - sp.shift,
                        alignment.available), sp.shift, outLength, buf);
            }
            pos = skipTo(in, pos, alignment.available);
            // Everything left up to end of stream moves by the tail shift.
            copyStreamRun(in, out, pos, Long.MAX_VALUE, alignment.tailShift(), outLength, buf);
        } finally {
            out.close();
        }
    }

    /** Skips forward on a stream (InputStream.skip may decline); returns the new position. */
    private static long skipTo(InputStream in, long pos, long target) throws IOException {
        while (pos < target) {
            long n = in.skip(target - pos);
            if (n <= 0) {
                // skip may return 0 without being at the end, so a one-byte read tells end of
                // stream apart from a declined skip.
                if (in.read() < 0) {
                    return pos;       // EOF
                }
                // Counts the single byte that read consumed.
                n += 1;
            }
            pos += n;
        }
        return pos;
    }

    /** Copies one stream run to pos+shift, clipped to the output length. */
    private static long copyStreamRun(InputStream in, RandomAccessFile out, long pos, long to,
                                      long shift, long outLength, byte[] buf) throws IOException {
        while (pos < to) {
            // Reads stop at the run end, so the bytes after it are left for the next span.
            int want = (int) Math.min(buf.length, to - pos);
            int n = in.read(buf, 0, want);
            if (n <= 0) {
                return pos;           // EOF
            }
            long target = pos + shift;
            // Bytes that land before 0 or at or past outLength are read and dropped, so the stream
            // position still advances.
            if (target >= 0 && target < outLength) {
                // Example: with target at outLength - 100 and n = 65536, only 100 bytes are
                // written.
                int written = (int) Math.min(n, outLength - target);
                out.seek(target);
                out.write(buf, 0, written);
            }
            pos += n;
        }
        return pos;
    }

    /** Copies one run from→to+shift through the buffer. */
    private static void copyRun(RandomAccessFile in, RandomAccessFile out, long from, long to,
                                long shift, byte[] buf) throws IOException {
        for (long pos = from; pos < to; ) {
            // readFully throws at end of input; callers clip "to" to the input length.
            int n = (int) Math.min(buf.length, to - pos);
            in.seek(pos);
            in.readFully(buf, 0, n);
            out.seek(pos + shift);
            out.write(buf, 0, n);
            pos += n;
        }
    }

}
