package com.bralelix.sse.recovery;

import com.bralelix.sse.recovery.wirehair.Wirehair;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Auto-chosen worker-thread count for recovery operations, bounded by CPU
 * cores and by a physical memory budget.
 * <p> The memory figures are read reflectively via the optional
 * {@code com.sun.management} extension; anything unreadable means
 * "unknown". When {@link Wirehair#parallelCapable()} is false a single
 * thread is used.
 */
public final class RecoveryThreads {

    /** Hard cap on the CPU-derived thread count. */
    public static final int MAX_THREADS = 6;

    /** Multiples of one segment's bytes assumed per thread. */
    static final double ENC_WORKING_SET = 2.4;
    static final double DEC_WORKING_SET = 4.2;

    private RecoveryThreads() {
    }

    /** CPU-only cap: leaves one core free, never below 1. */
    public static int cpuCap() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 4 cores give 3, 1 core gives 1, 16 cores give 6.
        return Math.max(1, Math.min(MAX_THREADS, cores - 1));
    }

    /** {@code {totalPhysicalBytes, freePhysicalBytes}}, or null when unknown. */
    public static long[] physicalMemory() {
        try {
            // Reflection keeps this class loadable where the com.sun.management extension is
            // absent.
            Class<?> managementFactory = Class.forName("java.lang.management.ManagementFactory");
            Object operatingSystem = managementFactory.getMethod("getOperatingSystemMXBean").invoke(null);
            Class<?> iface = Class.forName("com.sun.management.OperatingSystemMXBean");
            if (!iface.isInstance(operatingSystem)) {
                return null;
            }
            // The newer accessor name is tried first, the older one as fallback.
            long total = call(iface, operatingSystem, "getTotalMemorySize", "getTotalPhysicalMemorySize");
            long free = call(iface, operatingSystem, "getFreeMemorySize", "getFreePhysicalMemorySize");
            if (total <= 0) {
                return null;
            }
            // A negative free figure is clamped to 0.
            return new long[]{total, Math.max(0, free)};
        } catch (Throwable t) {
            // reflective probe of an optional extension: any failure,
            // including linkage errors, means "unknown"
            return null;
        }
    }

    private static long call(Class<?> iface, Object target, String... names) {
        for (String name : names) {
            try {
                Method m = iface.getMethod(name);
                Object v = m.invoke(target);
                if (!(v instanceof Number)) continue;
                return ((Number) v).longValue();
            } catch (Throwable e) {
                // try the next accessor name
            }
        }
        // -1 when no accessor yields a number; for the total that leads to null.
        return -1;
    }

    /**
     * Memory budget for all workers, or 0 when the memory is unknown:
     * the lower of half the total memory and the larger of 80% of the free
     * memory and a quarter of the total.
     */
    public static long memoryBudget() {
        long[] memory = physicalMemory();
        if (memory == null) {
            return 0;
        }
        long total = memory[0];
        long free = memory[1];
        // Example: 16 GiB total and 2 GiB free give min(8, max(1.6, 4)) = 4 GiB.
        return Math.min(total / 2, Math.max((long) (free * 0.8), total / 4));
    }

    /** Worker threads for encoding segments of this size and level. */
    public static int forEncoding(long segmentBytes, int levelPercent) {
        if (!Wirehair.parallelCapable()) {
            return 1;
        }
        return fromBudget(encodingBytesPerThread(segmentBytes, levelPercent));
    }

    /** Worker threads for repairing segments of this size. */
    public static int forRepair(long segmentBytes) {
        if (!Wirehair.parallelCapable()) {
            return 1;
        }
        return fromBudget(repairBytesPerThread(segmentBytes));
    }

    /** Worker threads for verification (CPU cap only). */
    public static int forVerification() {
        return Wirehair.parallelCapable() ? cpuCap() : 1;
    }

    /** Assumed encode working set of one thread at this segment/level (bytes). */
    public static long encodingBytesPerThread(long segmentBytes, int levelPercent) {
        // Example: a 256 MiB segment at level 10 assumes 256 * 2.5 = 640 MiB.
        return (long) (segmentBytes * (ENC_WORKING_SET + levelPercent / 100.0));
    }

    /** Assumed repair working set of one thread for this segment (bytes). */
    public static long repairBytesPerThread(long segmentBytes) {
        // Example: a 256 MiB segment assumes about 1075 MiB.
        return (long) (segmentBytes * DEC_WORKING_SET);
    }

    /** Budget division, clamped to the CPU bound (>=1). */
    private static int fromBudget(long perThread) {
        long budget = memoryBudget();
        if (budget <= 0 || perThread <= 0) {
            return 1;   // memory unknown: run alone
        }
        // Example: a 4 GiB budget over 640 MiB per thread gives 6, then clamped to the CPU cap.
        long count = budget / perThread;
        // At least one thread runs even when one working set exceeds the budget.
        return (int) Math.max(1, Math.min(cpuCap(), count));
    }

    /** Human-readable summary for logs: count plus the inputs behind
     *  it when auto-chosen. */
    public static String describe(int threads, boolean automatic) {
        long[] memory = physicalMemory();
        StringBuilder sb = new StringBuilder().append(threads).append(threads == 1 ? " thread" : " threads");
        if (automatic) {
            sb.append(" (auto: ").append(Runtime.getRuntime().availableProcessors()).append(" cores");
            if (memory != null) {
                // Locale.US keeps the decimal point independent of the default locale.
                sb.append(String.format(Locale.US, ", %.1f GB RAM, %.1f GB free",
                        memory[0] / 1073741824.0, memory[1] / 1073741824.0));
            }
            if (!Wirehair.parallelCapable()) {
                sb.append(", parallel path unavailable");
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
