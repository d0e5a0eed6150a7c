package com.bralelix.sse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Verifies the native cipher path once, crash-safely.
 *
 * By default the verification runs in a SEPARATE child JVM ({@link NativeCipherProbe#main}): a native crash
 * there kills only the child; the parent detects the failure and reports the native path as unusable.
 *
 * DECISION ORDER (first match wins) — fail-closed (any doubt => not usable):
 *   1. library not loaded                  => false
 *   2. -Dpfte.nc.probe=off                 => false
 *   3. we ARE the child ({@code pfte.nc.childprobe}) or mode=trust
 *                                          => in-process verify
 *   4. parent, default                     => a crash-isolated CHILD verifies; true ONLY if it
 *                                             exits 0
 *
 * Result is cached.
 */
public final class NativeCipherProbe {

    private static final String CHILD_FLAG = "pfte.nc.childprobe";
    private static final String MODE_PROP  = "pfte.nc.probe"; // off | trust | (unset=auto)
    /**
     * Null means not yet decided; it is written only inside synchronized isUsable.
     */
    private static volatile Boolean usable;
    private static volatile String detail = "not checked";

    private NativeCipherProbe() {}

    /** Human-readable reason for the verdict (used for diagnostics/status display). */
    public static String getStatusReport() {
        return detail;
    }

    /** Canonical verdict: is the native cipher usable? Cached. */
    public static synchronized boolean isUsable() {
        // Both true and false are cached, so at most one child JVM is started per process.
        if (usable != null) return usable;
        if (!EncryptorNC.isNativeCodeAvailable()) {
            detail = "native library 'pwncenc' not loaded";
            return usable = Boolean.FALSE;
        }
        String mode = System.getProperty(MODE_PROP, "");
        if ("off".equalsIgnoreCase(mode)) {
            detail = "disabled via -D" + MODE_PROP + "=off";
            return usable = Boolean.FALSE;
        }
        // The child flag makes the child verify in-process instead of spawning another child.
        if (Boolean.getBoolean(CHILD_FLAG) || "trust".equalsIgnoreCase(mode)) {
            boolean ok = runKatInProcess();
            detail = ok ? "verified in-process" : "in-process KAT failed";
            return usable = ok ? Boolean.TRUE : Boolean.FALSE;
        }
        return usable = spawnProbe() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Runs the {@code EncryptorNC.checkCipher} specs against the native cipher, with JdkAesCtr
     * detection suppressed during the run.
     */
    static boolean runKatInProcess() {
        // The previous suppression state is restored in finally, so a caller that already
        // suppressed detection keeps it.
        final boolean prev = JdkAesCtr.isDetectionSuppressed();
        JdkAesCtr.setDetectionSuppressed(true);
        try {
            if (!EncryptorNC.isNativeCodeAvailable()) return false;
            EncryptorNC nc = new EncryptorNC();
            int[][] specs = {
                {0, 16, 32},
                {1, 16, 32},
                {2, 16, 32},
                {3, 8, 32},
                {4, 16, 32},
                {5, 8, 32},
                {6, 8, 56},
                {7, 128, 128},
                {8, 32, 64}
            };
            for (int[] s : specs) {
                // One failing spec makes the whole check fail.
                if (!nc.checkCipher(s[0], s[1], s[2])) return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            JdkAesCtr.setDetectionSuppressed(prev);
        }
    }

    /** Launches this class as the CHILD JVM; the crash boundary. true == it exited 0 (clean KAT pass). */
    private static boolean spawnProbe() {
        Process p = null;
        try {
            String javaHome = System.getProperty("java.home");
            boolean win = System.getProperty("os.name", "").toLowerCase().contains("win");
            String javaBin = javaHome + File.separator + "bin" + File.separator + (win ? "java.exe" : "java");

            List<String> cmd = new ArrayList<String>();
            cmd.add(javaBin);
            cmd.add("-D" + CHILD_FLAG + "=true");
            cmd.add("-XX:-UsePerfData"); // no hsperfdata file for the child
            String libPath = System.getProperty("java.library.path");
            if (libPath != null && libPath.length() > 0) {
                // The child must find the same native library as the parent.
                cmd.add("-Djava.library.path=" + libPath); // load the lib from the parent's library path
            }
            cmd.add("-cp");
            // Same class path so the child can load this class as its main class.
            cmd.add(System.getProperty("java.class.path", "."));
            cmd.add(NativeCipherProbe.class.getName());

            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true); // stderr merged into the drained stdout
            p = pb.start();

            final Process fp = p;                     // effectively-final for the anonymous Runnable
            final StringBuilder out = new StringBuilder();
            // Reading the merged output keeps the child from blocking on a full pipe; the kept
            // text is capped at 4000 chars.
            Thread drain = new Thread(new Runnable() { // small daemon drain: child trace for diagnostics
                public void run() {
                    try {
                        BufferedReader r = new BufferedReader(new InputStreamReader(fp.getInputStream()));
                        String line;
                        while ((line = r.readLine()) != null) {
                            synchronized (out) { if (out.length() < 4000) out.append(line).append('\n'); }
                        }
                    } catch (Throwable ignored) {}
                }
            });
            drain.setDaemon(true);
            drain.start();

            // A hung child counts as failure and is killed.
            if (!p.waitFor(45, TimeUnit.SECONDS)) {
                p.destroyForcibly();                  // never leave a hung child JVM alive
                detail = "native probe TIMED OUT (child JVM > 45s) - using all-Java";
                return false;
            }
            int code = p.exitValue();
            // Bounded wait so output written just before exit is captured for the report.
            try { drain.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            if (code == 0) {
                detail = "verified in a crash-isolated child JVM";
                return true;
            }
            String tail;
            synchronized (out) { tail = out.toString().trim(); }
            // Exit codes above 128 are read as 128 + signal number, e.g. 132 reports signal 4.
            String why = code > 128
                    ? "child JVM killed by signal " + (code - 128) + " (illegal instruction / fault?)"
                    : "child exit code " + code;
            detail = "native probe FAILED: " + why + " - using all-Java"
                    + (tail.isEmpty() ? "" : " [child: " + tail.substring(Math.max(0, tail.length() - 200)) + "]");
            return false;
        } catch (Throwable t) {                       // ProcessBuilder/fork failed — treat as unverified
            // A started child is killed on any error so it cannot outlive the probe; an interrupt
            // stays set for the caller.
            if (p != null) { try { p.destroyForcibly(); } catch (Throwable ignore) {} }
            if (t instanceof InterruptedException) Thread.currentThread().interrupt();
            detail = "native probe could not run (" + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : "") + ") - using all-Java";
            return false;
        }
    }

    /** CHILD-JVM entry: run the in-process KAT, print the result and exit 0/1. */
    public static void main(String[] args) {
        boolean ok = runKatInProcess();
        System.out.println("pwncenc child probe: " + (ok ? "PASS" : "FAIL"));
        System.out.flush();
        // The exit code is the only result the parent reads; the printed line serves diagnostics
        // only.
        System.exit(ok ? 0 : 1);
    }
}
