package com.bralelix.sse.recovery;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 * Estimates how long the offset scan ({@link RecoveryAlignment#detect})
 * takes, for user-facing hints before an operation starts.
 * <p>
 * {@link #screenRate} times a rolling-CRC screen over chunks of the file;
 * {@link #probeRate} times full-block reads with CRC at positions spread
 * across the whole file.
 */
public final class RecoveryScanEstimate {

    /** Number of block reads per probe measurement. */
    private static final int TRIALS = 2000;

    private RecoveryScanEstimate() {
    }

    /**
     * Estimated seconds for a scan over {@code available} bytes of
     * {@code data}; {@code 0} when no estimate can be made.
     */
    public static double secondsFor(File data, RecoveryContainer c, long available) {
        return seconds(data, c, RecoveryAlignment.scanChecks(c, available));
    }

    /** As {@link #seconds(File, RecoveryContainer, long, int)} with phase 0. */
    public static double seconds(File data, RecoveryContainer c, long checks) {
        return seconds(data, c, checks, 0);
    }

    /**
     * Estimated seconds for a scan doing {@code total} checks at the
     * measured screen rate. Phase 1 counts half the checks and is capped at
     * 20 seconds; {@code 0} when no estimate can be made.
     */
    public static double seconds(File data, RecoveryContainer c, long total, int phase) {
        if (data == null || c == null || total <= 0) return 0;
        double rate = screenRate(data, c.nominalBlockBytes);
        if (rate <= 0) return 0;
        // Any phase other than 1, including 0, counts all checks.
        if (phase != 1) return total / rate;
        return Math.min(total / 2.0 / rate, 20.0);   // capped
    }

    /**
     * Rolling-CRC screen rate (positions/s) measured over four chunks read
     * from the file. {@code 0} when the file is too small, unreadable or
     * {@code blockBytes <= 0}.
     */
    public static double screenRate(File data, int blockBytes) {
        if (data == null || blockBytes <= 0) return 0;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(data, "r");
            long size = file.length();
            // At least one slide position is needed beyond one block.
            if (size < blockBytes + 1) return 0;
            // Chunks are at most 1 MiB and never larger than the file.
            int chunk = (int) Math.min(1 << 20, size);
            if (chunk <= blockBytes) return 0;
            byte[] buf = new byte[chunk];
            RecoveryAlignment.RollingCrc32.Tables tables =
                    new RecoveryAlignment.RollingCrc32.Tables(blockBytes);
            long slid = 0;
            int sink = 0;   // keeps the roll loop from being optimized out
            // The timing includes the reads, so the rate reflects I/O as well as CRC work.
            long startNanos = System.nanoTime();
            // spread over several windows of the file
            for (int i = 0; i < 4; i++) {
                // Chunks start at 0, 1/3, 2/3 and the end of the readable range; when the file
                // fits in one chunk, all four reread offset 0.
                long offset = (size - chunk) * i / 3;
                file.seek(offset);
                file.readFully(buf, 0, chunk);
                RecoveryAlignment.RollingCrc32 roller =
                        new RecoveryAlignment.RollingCrc32(tables, buf, 0);
                // One chunk yields chunk - blockBytes slides, e.g. 1048576 - 4096 = 1044480.
                for (int k = 0; k + blockBytes < chunk; k++) {
                    sink ^= roller.value();
                    roller.slideForward(buf[k], buf[k + blockBytes]);
                }
                slid += (chunk - blockBytes);
            }
            double seconds = (System.nanoTime() - startNanos) / 1e9;
            // Reading sink makes the loop result used; the possible one-count change is
            // negligible.
            if (sink == 42) slid++;
            return seconds <= 0 ? 0 : slid / seconds;
        } catch (Throwable t) {
            return 0;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Seek+read+CRC rate (checks/s) over {@code data}, spread across the
     * whole file. {@code 0} when none can be made.
     *
     * @param blockBytes read width per check
     */
    public static double probeRate(File data, int blockBytes) {
        if (data == null || blockBytes <= 0) return 0;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(data, "r");
            long size = file.length();
            if (size < blockBytes) return 0;
            byte[] buf = new byte[blockBytes];
            CRC32 crc = new CRC32();
            long span = size - blockBytes;
            long startNanos = System.nanoTime();
            for (int i = 0; i < TRIALS; i++) {
                // golden-ratio stride spreads the reads over the file
                long offset = span == 0 ? 0 : (long) (span * ((i * 2654435761L & 0xFFF) / 4096.0));
                file.seek(offset);
                file.readFully(buf, 0, blockBytes);
                crc.reset();
                crc.update(buf, 0, blockBytes);
            }
            double seconds = (System.nanoTime() - startNanos) / 1e9;
            return seconds <= 0 ? 0 : TRIALS / seconds;
        } catch (Throwable t) {
            return 0;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Human-readable duration with caller-provided unit suffixes.
     */
    public static String humanTime(double seconds, String secondsUnit, String minutesUnit, String hoursUnit) {
        // Under 90 seconds shows seconds with a minimum of 1, e.g. 0.2 gives "1 s".
        if (seconds < 90) return Math.round(seconds < 1 ? 1 : seconds) + " " + secondsUnit;
        // Example: 3000 seconds gives "50 min".
        if (seconds < 90 * 60) return Math.round(seconds / 60) + " " + minutesUnit;
        // Rounded to whole minutes first, so 59.5 minutes past the hour carry into the hours.
        // Example: 5430 seconds gives "1 h 31 min" (90.5 minutes round up to 91).
        return (Math.round(seconds / 60) / 60) + " " + hoursUnit + " "
                + Math.round(seconds / 60) % 60 + " " + minutesUnit;
    }

    /** {@link #humanTime(double, String, String, String)} with English units. */
    public static String humanTime(double seconds) {
        return humanTime(seconds, "s", "min", "h");
    }
}
