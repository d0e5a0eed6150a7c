/*
 * Checks that the startup self-diagnostics pass and return normally by running them in a separate
 * JVM and inspecting its merged output and exit code.
 */
package com.bralelix.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The startup gate, called as the launcher calls it, in a child JVM because a failure exits the process. */
class AlgorithmSelfDiagnosticsTest {

	/** Child entry: the launcher's first line, then a marker that shows the gate returned. */
	public static void main(String[] args) {
		AlgorithmSelfDiagnostics.runStartupGateOrExit();
		System.out.println("GATE-RETURNED");
	}

	@Test
	void gatePassesEveryCheckAndReturns() throws Exception {
		// Same Java installation and classpath as the test, headless so no display is needed.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), AlgorithmSelfDiagnosticsTest.class.getName());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		// The summary must show zero failures, no check may print a failure mark, and the native
		// library check must be reported as skipped.
		assertTrue(out.contains(", 0 failed"), out);
		assertFalse(out.contains("[FAIL]"), out);
		assertTrue(out.contains("[skip] native library 'pwncenc' not present"), out);
		// Printed only if runStartupGateOrExit returned instead of exiting.
		assertTrue(out.contains("GATE-RETURNED"), out);
	}
}
