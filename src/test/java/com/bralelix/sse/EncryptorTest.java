/*
 * Exercises the encryption engine: text round trips over every cipher code, encoding and KDF, and
 * the WrongPassword message for a wrong password or a changed ciphertext. It also checks that a
 * failed file decryption leaves no output. Scenarios whose mains end with System.exit run in child
 * JVMs through runMain and are judged by their printed output.
 */
package com.bralelix.sse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptorTest {

	@TempDir
	Path tmp;

	@BeforeAll
	static void english() {
		// Pins the locale once for the whole class, before any test compares message texts.
		Encryptor.setLocale(Locale.ENGLISH);
	}

	/** Runs a first-commit main that ends with System.exit; returns its output. */
	private static String runMain(String mainClass, String... args) throws Exception {
		// A child JVM on the test's own classpath keeps System.exit from ending the test run;
		// stdout and stderr are merged so the output appears in every assertion message.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<String>(List.of(java, "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// All output is read first, so the wait starts only after the child closes its stream; 300
		// seconds bounds a hung child.
		assertTrue(p.waitFor(300, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** LZMA and the Kanzi plugin, each decrypted by a fresh instance that sniffs the codec. */
	@Test
	void textRoundTripsThroughBothCodecs() throws Exception {
		String out = runMain("com.bralelix.sse.compress.EngineKanziRoundTrip");
		assertTrue(out.contains("ENGINE ROUND-TRIP OK"), out);
	}

	/**
	 * Every cipher code, both encodings and both KDFs; one instance with other settings decrypts
	 * them all, since cipher, KDF and encoding come from the message.
	 */
	@Test
	void everyCipherCodeRoundTrips() throws Exception {
		// Built once with cipher 0 and reused for every code below.
		Encryptor dec = new Encryptor("pw".toCharArray(), 0, 2, true);
		String text = "Zwölf Boxkämpfer jagen Viktor quer über den großen Sylter Deich. 0123456789";
		for (int code = 0; code <= 8; code++) {
			// code % 2 picks the encoding and code % 3 the boolean, so codes 0..8 cover both
			// values of each; code 3, for example, uses encoding 1 with false.
			Encryptor enc = new Encryptor("pw".toCharArray(), code, 2, code % 3 != 0);
			String ct = enc.encryptString(text, code % 2, 0, true);
			assertEquals(text, dec.decryptString(ct), "cipher " + code);
		}
	}

	@Test
	void wrongPasswordFailsCleanly() throws Exception {
		String ct = new Encryptor("right".toCharArray(), 0, 2, true).encryptString("secret", 1, 0, true);
		GeneralSecurityException e = assertThrows(GeneralSecurityException.class,
				() -> new Encryptor("wrong".toCharArray(), 0, 2, true).decryptString(ct));
		assertEquals(Encryptor.msg("WrongPassword"), e.getMessage());
	}

	@Test
	void changedCiphertextCharacterIsDetected() throws Exception {
		Encryptor enc = new Encryptor("pw".toCharArray(), 0, 2, true);
		String ct = enc.encryptString("attack at dawn, attack at dawn", 1, 0, false);
		// A character in the ciphertext part, past the header.
		int i = ct.length() - 50;
		// Swapping between A and B guarantees the character really changes.
		String changed = ct.substring(0, i) + (ct.charAt(i) == 'A' ? 'B' : 'A') + ct.substring(i + 1);
		GeneralSecurityException e = assertThrows(GeneralSecurityException.class, () -> enc.decryptString(changed));
		// Tampering must report the same message as a wrong password.
		assertEquals(Encryptor.msg("WrongPassword"), e.getMessage());
	}

	/** File and folder, intact and damaged, repaired and refused, with and without overlay. */
	@Test
	void recoveryRoundTrip() throws Exception {
		String out = runMain("com.bralelix.sse.RecoveryRoundTripTest", tmp.toString());
		assertTrue(out.contains("failures 0"), out);
	}

	@Test
	void fileWithWrongPasswordLeavesNoOutput() throws Exception {
		File in = tmp.resolve("note.txt").toFile();
		Files.write(in.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
		File outDir = Files.createDirectory(tmp.resolve("out")).toFile();
		List<Object> logs = new ArrayList<Object>();
		new Encryptor("right".toCharArray(), 4, 9, true).zipAndEncryptFile(in, null, new MessageHandler(), outDir, logs);
		// The first log entry is taken as the encrypted file's path.
		CryptFile enc = new CryptFile(logs.get(0).toString());
		assertEquals(new File(outDir, "note.txt.enc"), enc);

		File decDir = Files.createDirectory(tmp.resolve("dec")).toFile();
		GeneralSecurityException e = assertThrows(GeneralSecurityException.class, () -> new Encryptor(
				"wrong".toCharArray(), 0, 2, true).unzipAndDecryptFile(enc, new MessageHandler(), decDir, logs));
		assertEquals(Encryptor.msg("WrongPassword"), e.getMessage());
		// A failed decryption must leave the target folder empty.
		assertEquals(0, decDir.list().length);

		// The same file then opens with the right password, even though this instance has the
		// other boolean setting.
		new Encryptor("right".toCharArray(), 0, 2, false).unzipAndDecryptFile(enc, new MessageHandler(), decDir, logs);
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(decDir.toPath().resolve("note.txt")));
		// No temporary file may remain beside the encrypted output.
		assertFalse(new File(outDir, "note.txt.enc.tmp").exists());
	}
}
