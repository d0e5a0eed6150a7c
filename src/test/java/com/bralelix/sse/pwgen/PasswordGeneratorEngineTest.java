/*
 * Checks PasswordGeneratorEngine without a GUI. It covers the size and uniqueness of the bundled
 * wordlists, and that generate reports the same entropy as estimateEntropyBits. It also checks
 * that character minimums and no-repeats hold, that an impossible spec is refused, and how a
 * wordlist file is parsed.
 */
package com.bralelix.sse.pwgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordGeneratorEngineTest {

	@TempDir
	File tmp;

	/** The entropy is log2 of the list size, so a repeated entry would overstate it. */
	@Test
	void bundledListsHaveDistinctEntriesInEveryColumn() {
		// Each of the three full lists must have 7776 entries with no duplicate.
		for (String[] list : new String[][] { PasswordGeneratorEngine.getBundledWordlist(),
				PasswordGeneratorEngine.getBundledWordlistDE(), PasswordGeneratorEngine.getBundledWordlistFR() }) {
			assertEquals(7776, list.length);
			assertEquals(7776, new HashSet<>(Arrays.asList(list)).size());
		}
		// Lists 1, 2, 3 and 6 have three renderings each; every rendering must have the same size,
		// between 1000 and 2000, with no duplicates.
		for (int wl : new int[] { 1, 2, 3, 6 }) {
			int size = PasswordGeneratorEngine.getBundledWordlist(wl, 0).length;
			assertTrue(size >= 1000 && size <= 2000, "list " + wl + ": " + size);
			for (int render = 0; render < 3; render++) {
				String[] column = PasswordGeneratorEngine.getBundledWordlist(wl, render);
				assertEquals(size, column.length);
				assertEquals(size, new HashSet<>(Arrays.asList(column)).size(), "list " + wl + " render " + render);
			}
		}
	}

	@Test
	void everyModeReportsItsEstimate() {
		for (int mode = 0; mode < 5; mode++) {
			PasswordGenSpec spec = new PasswordGenSpec();
			spec.mode = mode;
			// The same pattern is set for every mode, but only mode 4's output is checked against
			// it.
			spec.pattern = "Cv\\-h{4}";
			GeneratedPassword gp = PasswordGeneratorEngine.generate(spec, new byte[] { 7 });
			assertEquals(PasswordGeneratorEngine.estimateEntropyBits(spec), gp.getEntropyBits(), 1e-9, "mode " + mode);
			if (mode == 4) {
				// C gives a capital from the consonant set, v a vowel, \- a literal hyphen and
				// h{4} four lowercase hex digits, so an output looks like "Ba-3f0c".
				assertTrue(new String(gp.getPassword()).matches("[BCDFGHJKLMNPRSTVWXZ][aeiou]-[0-9a-f]{4}"));
			}
		}
	}

	@Test
	void characterMinimumsAreMetAndAnImpossibleSumIsRefused() {
		PasswordGenSpec spec = new PasswordGenSpec();
		// Six places hold two digits, two specials and at least one lower-case and one upper-case
		// letter, the mix every password below must show.
		spec.length = 6;
		spec.minDigits = 2;
		spec.minSpecials = 2;
		for (int i = 0; i < 50; i++) {
			String pw = new String(PasswordGeneratorEngine.generate(spec, null).getPassword());
			assertTrue(pw.replaceAll("[^0-9]", "").length() >= 2 && pw.replaceAll("[A-Za-z0-9]", "").length() >= 2
					&& pw.matches(".*[a-z].*") && pw.matches(".*[A-Z].*"), pw);
		}
		spec.minDigits = 4;
		// Four digits plus two specials take all six places and leave none for letters, and the
		// spec is refused.
		assertThrows(IllegalArgumentException.class, () -> PasswordGeneratorEngine.generate(spec, null));

		// No repeats at a length where whole random redraws almost never come out distinct.
		spec.minDigits = 2;
		spec.length = 60;
		spec.noRepeats = true;
		assertEquals(60, new String(PasswordGeneratorEngine.generate(spec, null).getPassword()).chars().distinct().count());
	}

	@Test
	void wordlistFileTakesDicewareLinesAndNeedsTwoWords() throws Exception {
		File good = new File(tmp, "good.txt");
		// The leading number and tab are dropped from "11111\tapple", "cherry pie" gives "cherry",
		// and the comment, the blank line and the second "banana" yield nothing.
		Files.write(good.toPath(), "# comment\n11111\tapple\nbanana\nbanana\n\ncherry pie\n".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(new String[] { "apple", "banana", "cherry" }, PasswordGeneratorEngine.loadWordlistFile(good));

		File single = new File(tmp, "single.txt");
		Files.write(single.toPath(), "only\nonly\n".getBytes(StandardCharsets.UTF_8));
		// Two lines of the same word count as one distinct word, which is refused.
		assertThrows(IllegalArgumentException.class, () -> PasswordGeneratorEngine.loadWordlistFile(single));

		PasswordGenSpec spec = new PasswordGenSpec();
		spec.mode = PasswordGenSpec.MODE_PASSPHRASE;
		spec.customWordlist = new String[] { "only" };
		// generate also refuses a custom list with a single word.
		assertThrows(IllegalArgumentException.class, () -> PasswordGeneratorEngine.generate(spec, null));
	}
}
