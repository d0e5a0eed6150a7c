/*
 * Points user.home at a temporary folder and saves three typed settings to
 * .sse/test-roundtrip.conf under it. It then changes one value without saving and reads the
 * settings back through a second holder. Only saved values come back, and an absent key yields the
 * given default.
 */
package com.bralelix.sse.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsDataHolderTest {

	@Test
	void savedSettingsComeBackFromDiskAndUnsavedOnesDoNot(@TempDir Path home) throws Exception {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			SettingsDataHolder sdh = SettingsDataHolder.getSettingsDataHolder("test-roundtrip.conf", false);
			sdh.addOrReplacePersistentDataObject("SETTINGS_APPEARANCE", "dark");
			sdh.addOrReplacePersistentDataObject("pwgen.length", 24);
			sdh.addOrReplacePersistentDataObject("pwgen.lower", false);
			sdh.save();
			assertTrue(new File(home.toFile(), ".sse/test-roundtrip.conf").isFile());

			// A change that is never saved must be gone after reloading the file.
			sdh.addOrReplacePersistentDataObject("pwgen.length", 99);
			// The second call, with true, must return values from disk, since 24 comes back and
			// not the unsaved 99.
			SettingsDataHolder again = SettingsDataHolder.getSettingsDataHolder("test-roundtrip.conf", true);
			assertEquals("dark", again.getPersistentDataString("SETTINGS_APPEARANCE", "system"));
			assertEquals(24, again.getPersistentDataInteger("pwgen.length", 16));
			assertEquals(false, again.getPersistentDataBoolean("pwgen.lower", true));
			assertEquals(7, again.getPersistentDataInteger("pwgen.absent", 7));
		} finally {
			// Restored in finally so later tests don't resolve their home to this deleted temp
			// folder.
			System.setProperty("user.home", oldHome);
		}
	}
}
