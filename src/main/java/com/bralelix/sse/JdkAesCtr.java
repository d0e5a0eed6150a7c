package com.bralelix.sse;

import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.modes.SICBlockCipher;

/**
 * Optional fast AES-CTR keystream path using the JDK provider (AES/ECB/NoPadding
 * engine generating the counter keystream), with BouncyCastle as the fallback.
 *
 * <h3>Availability</h3>
 * The JDK path is considered "available" only if:
 * <ol>
 *   <li>It is not force-disabled via {@link #setOverride(Boolean) setOverride(FALSE)}; AND</li>
 *   <li>A one-time self-test (fixed pattern key and data, one vector with a plain
 *       counter and one whose low 64 counter bits wrap, compared against a
 *       BouncyCastle keystream XOR reference) passed on this JVM; AND</li>
 *   <li>The benchmark established that JDK is at least
 *       {@code MIN_SPEEDUP_OVER_BC}x faster than the BouncyCastle CTR
 *       cipher on this CPU (skipped by {@code setOverride(TRUE)}).</li>
 * </ol>
 *
 * <h3>Counter</h3>
 * The 16-byte nonce is used as the initial counter block and incremented as a
 * big-endian 128-bit value after each block.
 */
public final class JdkAesCtr {

    private JdkAesCtr() {
    }

    private static final int BS = 16;       /* AES block size in bytes                      */
    /**
     * 8192 x 16 = 131,072 bytes per buffer.
     */
    private static final int WIN_BLOCKS = 8192; /* 128 KiB keystream scratch window             */
    /**
     * For example, BouncyCastle at 400 MB/s needs the JDK at 1,000 MB/s or more.
     */
    private static final double MIN_SPEEDUP_OVER_BC = 2.5;

    /* null = decide automatically (benchmark), TRUE = force-on (if self-test passes), FALSE = force-off */
    private static volatile Boolean override = null;

    /* startup scan toggle: when true AND detection has not already run, isAvailable() returns false without running the self-test or benchmark */
    private static volatile boolean detectionSuppressed = false;

    /** lazy init latch */
    private static volatile boolean initialized = false;
    /**
     * Written before initialized in ensureInit, so a reader that sees initialized true also sees
     * these results.
     */
    private static volatile boolean selfTestPassed = false;
    private static volatile boolean hwAccelerated = false;
    private static volatile double measuredJdkMBps = 0.0;
    private static volatile double measuredBcMBps  = 0.0;

    /**
     * Whether the JDK fast path should be used right now.
     *
     * <p>Runs the self-test and single-threaded benchmark on first call, unless
     * detection is suppressed.
     *
     * @return true if the JDK path is not disabled, the self-test passed, and either
     *    the override forces it on or the benchmark shows a clear speed win over BouncyCastle
     */
    public static boolean isAvailable() {
        // Read once so every check below uses the same value. FALSE is tested first, so a
        // forced-off path never runs the self-test or benchmark.
        Boolean o = override;
        if (Boolean.FALSE.equals(o)) {
            return false;
        }
        /* while detection is suppressed, never bench on entry */
        if (detectionSuppressed && !initialized) {
            return false;
        }
        if (!initialized) {
            ensureInit();
        }
        // TRUE ignores only the benchmark verdict; ensureInit still ran the benchmark.
        if (Boolean.TRUE.equals(o)) {
            return selfTestPassed;
        }
        return selfTestPassed && hwAccelerated;
    }

    /**
     * Startup scan toggle: while suppressed (and detection has not already run), {@link #isAvailable()}
     * returns false without running the self-test or benchmark.
     *
     * @param suppressed True to skip the heavy init until explicitly undone.
     */
    public static void setDetectionSuppressed(boolean suppressed) {
        detectionSuppressed = suppressed;
    }

    /** @return True while detection is suppressed. */
    public static boolean isDetectionSuppressed() {
        return detectionSuppressed;
    }

    /**
     * Explicit override of the runtime decision.
     *
     * <ul>
     *   <li>{@code null}  – automatic (default): self-test + benchmark decide.</li>
     *   <li>{@code TRUE}  – force-on: ignore the benchmark result, activate whenever
     *                       the self-test passed.</li>
     *   <li>{@code FALSE} – force-off: always use BouncyCastle.</li>
     * </ul>
     *
     * @param v the override (or {@code null} to clear).
     */
    public static void setOverride(Boolean v) {
        override = v;
    }

    /**
     * Single human-readable line describing the active AES-CTR backend, for tool-status logging.
     * Triggers init (benchmark) on first call unless detection is suppressed.
     *
     * @return the backend description
     */
    public static String getBackendReport() {
        if (detectionSuppressed && !initialized) {
            return "AES backend: detection skipped - the native cipher engine (pwncenc) owns the CTR path, "
                    + "so the Java path is unused; the JDK-vs-BouncyCastle benchmark is deferred until "
                    + "something actually needs it";
        }
        // Unlike isAvailable, this runs init even when the override is FALSE, so the report can
        // show measured numbers.
        if (!initialized) {
            ensureInit();
        }
        boolean using = isAvailable();
        // Both rates stay 0 when the self-test fails or the benchmark throws; the guard keeps the
        // ratio from printing as NaN or Infinity.
        String nums = (measuredBcMBps > 0)
                ? String.format(Locale.US, " [JDK %.0f MB/s vs BouncyCastle %.0f MB/s = %.1fx; enable threshold %.1fx]",
                measuredJdkMBps, measuredBcMBps, measuredJdkMBps / measuredBcMBps, MIN_SPEEDUP_OVER_BC)
                : String.format(Locale.US, " [enable threshold %.1fx]", MIN_SPEEDUP_OVER_BC);
        if (using) {
            return "AES backend: JDK javax.crypto, AES-NI hardware-accelerated (ECB-keystream) -> using JDK" + nums;
        }
        // Checked before the override, so a failed self-test is reported even when the path is
        // forced off.
        if (!selfTestPassed) {
            return "AES backend: JDK keystream self-test did not match -> using BouncyCastle (JDK path disabled for safety)";
        }
        if (Boolean.FALSE.equals(override)) {
            return "AES backend: JDK path manually disabled -> using BouncyCastle" + nums;
        }
        return "AES backend: no AES-NI speed advantage on this CPU -> using BouncyCastle" + nums;
    }

    /**
     * CTR-XOR {@code data} in place with the JDK fast path.
     *
     * <p>Callers should check {@link #isAvailable()} first. Any failure of the
     * JDK cipher is rethrown as {@link IllegalStateException}.
     *
     * @param nonce 16-byte initial counter block
     * @param key   raw AES key (16 / 24 / 32 bytes)
     * @param data  in/out buffer; replaced in place with input XOR keystream
     */
    public static void ctrXorInPlace(byte[] nonce, byte[] key, byte[] data) {
        try {
            ctrXor(nonce, key, data);
        } catch (Exception e) {
            throw new IllegalStateException("JDK AES-CTR fast path failed", e);
        }
    }

    /** Single fused ECB-keystream + XOR pass; tail clamp handled correctly. */
    private static void ctrXor(byte[] nonce, byte[] key, byte[] data) throws Exception {
        int len = data.length;
        if (len == 0) {
            return;
        }
        // A new Cipher per call means no cipher state is shared between calls.
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

        // Works on a copy so the caller's nonce is never advanced. A shorter nonce is zero-padded
        // to 16 bytes, and a longer one is cut.
        byte[] ctr = Arrays.copyOf(nonce, BS);
        int totalBlocks = (len + BS - 1) / BS;
        // Small inputs allocate only what they need, e.g. 4,117 bytes is 258 blocks and 4,128-byte
        // buffers.
        int winBlocks = Math.min(WIN_BLOCKS, totalBlocks);
        byte[] counterBuf = new byte[winBlocks * BS];
        byte[] keystream = new byte[winBlocks * BS];

        for (int off = 0; off < len; off += winBlocks * BS) {
            int rem = len - off;
            int blocks = Math.min(winBlocks, (rem + BS - 1) / BS);
            int winBytes = blocks * BS;

            int p = 0;
            // ctr carries over between windows, so the keystream continues exactly where the
            // previous window stopped.
            for (int j = 0; j < blocks; j++) {
                System.arraycopy(ctr, 0, counterBuf, p, BS);
                p += BS;
                incrementBE(ctr);
            }
            // ECB over a whole number of blocks returns every byte at once. A short result would
            // misalign keystream and data, so it throws instead.
            int produced = ecb.update(counterBuf, 0, winBytes, keystream, 0);
            if (produced != winBytes) {
                throw new IllegalStateException("ECB produced " + produced + "/" + winBytes);
            }
            // Clamps the last partial block. For 4,117 bytes only 5 bytes of the final block are
            // used and the rest is discarded.
            int n = Math.min(winBytes, rem);
            for (int i = 0; i < n; i++) {
                data[off + i] ^= keystream[i];
            }
        }
    }

    /**
     * 128-bit big-endian increment: the carry moves left while a byte wraps to zero, and all 0xFF
     * wraps to all zero.
     */
    private static void incrementBE(byte[] c) {
        for (int i = c.length - 1; i >= 0; i--) {
            if (++c[i] != 0) {
                break;
            }
        }
    }

    // -------------------- one-time decision --------------------

    private static synchronized void ensureInit() {
        // Rechecked under the lock, so concurrent first calls run detection only once.
        if (initialized) {
            return;
        }
        boolean st = false;
        boolean hw = false;
        try {
            st = runSelfTest();
            if (st) {
                // Benchmarks only after a matching self-test; the measured rates stay 0 otherwise.
                double[] mbps = benchmarkJdkVsBc();
                measuredJdkMBps = mbps[0];
                measuredBcMBps  = mbps[1];
                // bc > 0 keeps a failed benchmark, which returns {0, 0}, from enabling the path.
                hw = (mbps[1] > 0) && (mbps[0] >= MIN_SPEEDUP_OVER_BC * mbps[1]);
            }
        } catch (Throwable t) {
            // Any Throwable disables the JDK path. initialized is still set, so detection is never
            // retried.
            st = false;
            hw = false;
        }
        selfTestPassed = st;
        hwAccelerated  = hw;
        initialized    = true;
    }

    /** Deterministic correctness check vs the BouncyCastle CTR path, two counter modes. */
    private static boolean runSelfTest() throws Exception {
        byte[] key = pattern(32, 7);
        byte[] nonce = pattern(16, 1);
        // 4,117 is not a multiple of 16, so the partial-tail clamp is checked as well.
        if (!selfTestVector(nonce, key, 4117)) {
            return false;
        }
        byte[] carry = pattern(16, 0);
        for (int i = 8; i < 16; i++) {
            carry[i] = (byte) 0xFF; /* low 64 bits all ones -> the counter carries into the upper half after the first block */
        }
        // 640 bytes is 40 blocks, and every block after the first uses a counter whose upper half
        // has been carried into.
        if (!selfTestVector(carry, key, 640)) {
            return false;
        }
        return true;
    }

    private static boolean selfTestVector(byte[] nonce, byte[] key, int len) throws Exception {
        byte[] data = pattern(len, 5);
        // Cloned because ctrXor works in place, and data must stay the plaintext for the
        // reference.
        byte[] mine = data.clone();
        ctrXor(nonce, key, mine);
        byte[] reference = bcKeystreamXor(nonce, key, data);
        return Arrays.equals(mine, reference);
    }

    /** Reference CTR keystream XOR (BouncyCastle). */
    private static byte[] bcKeystreamXor(byte[] nonce, byte[] key, byte[] data) {
        SICBlockCipher cipher = CipherProvider.getCTRCipher(true,nonce,key,0);
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /**
     * Single-threaded warm JDK vs BouncyCastle throughput over a 4 MiB buffer.
     * @return {@code [jdkMBps, bcMBps]} (best-of N).
     */
    private static double[] benchmarkJdkVsBc() {
        try {
            final int sz = 4 * 1024 * 1024;
            byte[] key = new byte[32];
            byte[] nonce = new byte[16];
            byte[] data = new byte[sz];

            // Both paths XOR the same buffer in place on every pass. Its contents change, but only
            // timing is measured.
            double jdk = measurePath(true,  nonce, key, data, sz);
            double bc  = measurePath(false, nonce, key, data, sz);
            return new double[]{jdk, bc};
        } catch (Throwable t) {
            return new double[]{0.0, 0.0};
        }
    }

    private static double measurePath(boolean jdkPath, byte[] nonce, byte[] key, byte[] data, int sz) throws Exception {
        // An 80 ms warm-up runs first so that JIT compilation is not timed.
        long warmEnd = System.nanoTime() + 80_000_000L;
        while (System.nanoTime() < warmEnd) {
            onePass(jdkPath, nonce, key, data);
        }
        double best = 0.0;
        // Best of 6 runs of 2 passes, 8 MiB each; 8 MiB in 10 ms gives 800 MB/s.
        for (int run = 0; run < 6; run++) {
            int reps = 2;
            long t0 = System.nanoTime();
            for (int r = 0; r < reps; r++) {
                onePass(jdkPath, nonce, key, data);
            }
            long dt = System.nanoTime() - t0;
            double mbps = (sz * (double) reps) / (1024.0 * 1024.0) / (dt / 1_000_000_000.0);
            if (mbps > best) {
                best = mbps;
            }
        }
        return best;
    }

    private static void onePass(boolean jdkPath, byte[] nonce, byte[] key, byte[] data) throws Exception {
        if (jdkPath) {
            ctrXor(nonce, key, data);
        } else {
            // A new cipher per pass matches ctrXor's new Cipher per call, so both timings include
            // setup.
            SICBlockCipher cipher = CipherProvider.getCTRCipher(true,nonce,key,0);
            cipher.processBytes(data, 0, data.length, data, 0);
        }
    }

    private static byte[] pattern(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // 131 is odd, so any 256 consecutive bytes are distinct; pattern(4, 7) is 7, 138, 13,
            // 144.
            b[i] = (byte) (i * 131 + seed);
        }
        return b;
    }
}
