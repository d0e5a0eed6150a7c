package com.bralelix.sse.recovery;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Embedded recovery container: parity + descriptor stored at the end of the
 * protected file, optionally followed by {@code trailerBytes} of trailing data.
 */
public final class RecoveryEmbedded {

    public static final int ENC_MAC_BYTES = 32;

    private RecoveryEmbedded() {
    }

    /**
     * Reads the embedded container (the container end is shifted by
     * {@code trailerBytes} from the end of the file). Returns null when the
     * tail carries no container magic; throws on a corrupt one.
     */
    public static RecoveryContainer read(File file, int trailerBytes) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The container ends trailerBytes before the file end. Those trailing bytes are not
            // part of it.
            long end = raf.length() - trailerBytes;
            if (end < RecoveryContainer.HEAD_BYTES + RecoveryContainer.TRAIL_BYTES) {
                return null;
            }
            // The 8-byte magic probe avoids a full parse on files that carry no container.
            byte[] tail = new byte[8];
            raf.seek(end - 8);
            raf.readFully(tail);
            if (!RecoveryContainer.tailHasMagic(tail, 0, 8)) {
                return null;
            }
            RecoveryContainer c = RecoveryContainer.parse(
                    RegionSource.FileRegion.whole(raf), end);
            // A valid container without FLAG_EMBEDDED is rejected as a layout mismatch instead of
            // being returned.
            if (c != null && !c.isEmbedded()) {
                throw new IOException("embedded recovery data does not match the file layout");
            }
            return c;
        }
    }

    /** Cheap presence probe (magic only). */
    public static boolean hasEmbedded(File file, int trailerBytes) {
        // Any I/O failure counts as absent. Only the magic is checked, so true does not mean that
        // read will succeed.
        try {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                long end = raf.length() - trailerBytes;
                if (end < RecoveryContainer.HEAD_BYTES + RecoveryContainer.TRAIL_BYTES) {
                    return false;
                }
                byte[] tail = new byte[8];
                raf.seek(end - 8);
                raf.readFully(tail);
                return RecoveryContainer.tailHasMagic(tail, 0, 8);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Verifies the embedded parity in place (delegates to {@link RecoveryAlignment#verifyAligned}). */
    public static RecoveryVerifier.Report verify(File file, RecoveryContainer c,
                                                 int trailerBytes,
                                                 RecoveryVerifier.Progress progress) throws IOException {
        // Single-threaded default.
        return verify(file, c, trailerBytes, progress, 1);
    }

    /** {@link #verify(File, RecoveryContainer, int, RecoveryVerifier.Progress)} with a worker-thread count. */
    public static RecoveryVerifier.Report verify(File file, RecoveryContainer c,
                                                 int trailerBytes,
                                                 RecoveryVerifier.Progress progress,
                                                 int threads) throws IOException {
        return verify(file, c, trailerBytes, progress, threads, RecoveryFiles.scanProgressOf(progress));
    }

    /** {@link #verify(File, RecoveryContainer, int, RecoveryVerifier.Progress, int)} with a scan-phase progress sink. */
    public static RecoveryVerifier.Report verify(File file, RecoveryContainer c,
                                                 int trailerBytes,
                                                 RecoveryVerifier.Progress progress,
                                                 int threads,
                                                 RecoveryAlignment.ScanProgress scanProgress) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // ContainerStart comes from the actual file length, so it need not equal
            // protectedLength when bytes before the container were lost or added.
            long containerEnd = raf.length() - trailerBytes;
            long containerStart = containerEnd - c.containerLength;
            // region: the data before the container; all: everything up to the container end
            RegionSource region = new RegionSource.FileRegion(raf, file, 0, containerStart, false);
            RegionSource all = new RegionSource.FileRegion(raf, file, 0, containerEnd, false);
            return RecoveryAlignment.verifyAligned(c, region, all, containerStart, true, progress, threads, scanProgress);
        }
    }

    /** In-place repair with a .damaged copy (see {@link #repairToCopy}). */
    public static File repairInPlace(File file, RecoveryContainer c,
                                     RecoveryVerifier.Report report,
                                     int trailerBytes,
                                     RecoveryVerifier.Progress progress) throws IOException {
        return repairInPlace(file, c, report, trailerBytes, progress, 1);
    }

    /** {@link #repairInPlace(File, RecoveryContainer, RecoveryVerifier.Report, int, RecoveryVerifier.Progress)} with a worker-thread count. */
    public static File repairInPlace(File file, RecoveryContainer c,
                                     RecoveryVerifier.Report report,
                                     int trailerBytes,
                                     RecoveryVerifier.Progress progress,
                                     int threads) throws IOException {
        // The repair goes to a temp sibling. The original is touched only after that copy verifies
        // intact.
        File tmp = new File(file.getParentFile(), file.getName() + ".repaired.tmp");
        try {
            repairToCopy(file, tmp, c, report, trailerBytes, progress, threads);
            // Null progress: the check of the copy reports nothing.
            if (!verify(tmp, c, trailerBytes, null, threads).isIntact()) {
                throw new IOException("the repaired copy failed verification - nothing was replaced");
            }
        } catch (IOException | RuntimeException e) {
            // Any failure up to here leaves the original untouched and removes the partial copy.
            tmp.delete();
            throw e;
        }
        File damaged = new File(file.getParentFile(), file.getName() + ".damaged");
        // An old .damaged file is removed first, since File.renameTo onto an existing file does
        // not behave the same on every platform.
        if (damaged.exists() && !damaged.delete()) {
            tmp.delete();
            throw new IOException("cannot replace " + damaged.getName());
        }
        if (!file.renameTo(damaged)) {
            tmp.delete();
            throw new IOException("cannot rename the damaged file to " + damaged.getName());
        }
        // By now the original is already renamed to .damaged. The temp file is kept on failure so
        // the repaired data is not lost.
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot move the repaired file to " + file.getName()
                    + " (it is at " + tmp.getName() + ")");
        }
        // Returns the renamed original, not the repaired file.
        return damaged;
    }

    /**
     * Writes an intact copy of a damaged embedded file to {@code copy}: the
     * alignment is applied IN the copy, then every corruption is repaired from
     * the embedded parity. The caller renames/verifies.
     *
     * @return the number of repaired blocks
     */
    public static int repairToCopy(File file, File copy, RecoveryContainer c,
                                   RecoveryVerifier.Report report,
                                   int trailerBytes,
                                   RecoveryVerifier.Progress progress) throws IOException {
        return repairToCopy(file, copy, c, report, trailerBytes, progress, 1);
    }

    /** {@link #repairToCopy(File, File, RecoveryContainer, RecoveryVerifier.Report, int, RecoveryVerifier.Progress)} with a worker-thread count. */
    public static int repairToCopy(File file, File copy, RecoveryContainer c,
                                   RecoveryVerifier.Report report,
                                   int trailerBytes,
                                   RecoveryVerifier.Progress progress,
                                   int threads) throws IOException {
        // Geometry comes from the damaged file. Blocks are read from it and written into the
        // aligned copy.
        long containerEnd = file.length() - trailerBytes;
        long containerStart = containerEnd - c.containerLength;
        // target length: protected data + container + trailing bytes
        RecoveryFiles.writeAlignedCopy(file, copy, report.alignment,
                c.protectedLength + c.containerLength + trailerBytes);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             RandomAccessFile out = new RandomAccessFile(copy, "rw")) {
            RegionSource region = new RegionSource.FileRegion(raf, file, 0, containerStart, false);
            RegionSource all = new RegionSource.FileRegion(raf, file, 0, containerEnd, false);
            // Writes at absolute positions in the copy. The same sink receives both kinds of
            // repaired blocks.
            RecoveryVerifier.BlockSink sink = (pos, d, off, len) -> {
                out.seek(pos);
                out.write(d, off, len);
            };
            return RecoveryVerifier.repair(report, region, all, containerStart,
                    c.protectedLength, sink, sink, progress, threads);
        }
    }
}
