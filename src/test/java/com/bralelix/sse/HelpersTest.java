/*
 * Checks that getNumberOfEncAndUnenc sorts path arguments into encrypted and other entries and
 * rejects an option-style argument.
 */
package com.bralelix.sse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpersTest {

	@Test
	void fileArgumentsAreCountedAndOtherArgumentsRejected(@TempDir Path dir) throws Exception {
		File enc = Files.createFile(dir.resolve("a.ENC")).toFile();
		File plain = Files.createFile(dir.resolve("b.txt")).toFile();
		// Expects one encrypted file, matched despite the upper-case extension, and two others:
		// the plain file and the directory.
		assertArrayEquals(new Object[] { 1, 2 },
				Helpers.getNumberOfEncAndUnenc(new String[] { enc.getPath(), plain.getPath(), dir.toString() }));
		assertThrows(IllegalArgumentException.class,
				() -> Helpers.getNumberOfEncAndUnenc(new String[] { plain.getPath(), "--help" }));
	}
}
