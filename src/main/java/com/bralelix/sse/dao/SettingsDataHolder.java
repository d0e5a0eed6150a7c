/*
 * Gives one shared Properties object per settings file name, kept in a static map and read from
 * the .sse folder in the user's home folder the first time it is asked for. Reads and writes go to
 * memory, and only save() writes the file back, creating the folder when needed. Every access
 * locks, either on the class when finding a holder or on the holder for its data.
 */
package com.bralelix.sse.dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Persistent settings of one settings file: plain {@link Properties} stored in
 * {@code <user.home>/.sse/<fileName>}, so they survive restarts. One holder exists per file name.
 */
public class SettingsDataHolder {

	/** Folder, inside the user's home folder, that holds the settings files. */
	private static final String SETTINGS_FOLDER = ".sse";

	/**
	 * Guarded by the class lock, which getSettingsDataHolder takes by being static synchronized.
	 */
	private static final Map<String, SettingsDataHolder> HOLDERS = new HashMap<String, SettingsDataHolder>();

	private final File file;
	private final Properties data = new Properties();

	private SettingsDataHolder(File file) {
		this.file = file;
	}

	/**
	 * Returns the holder for a settings file, reading the file the first time.
	 *
	 * @param fileName name of the settings file, e.g. "ssefe.conf"
	 * @param reload   true re-reads the file from disk even if the holder already exists, dropping
	 *                 unsaved changes; false returns the existing holder as it is
	 * @throws IOException when the file exists but cannot be read
	 */
	public static synchronized SettingsDataHolder getSettingsDataHolder(String fileName, boolean reload) throws IOException {
		// With reload false, every caller asking for the same file name gets the same object and
		// sees the others' unsaved changes.
		SettingsDataHolder h = HOLDERS.get(fileName);
		if (h == null) {
			// The file name is joined to <user.home>/.sse with no checks, so the same name always
			// maps to the same file.
			h = new SettingsDataHolder(new File(new File(System.getProperty("user.home"), SETTINGS_FOLDER), fileName));
			h.load();
			// The holder is put in the map only after a successful load, so a read failure leaves
			// no half-loaded holder behind.
			HOLDERS.put(fileName, h);
		} else if (reload) {
			h.load();
		}
		return h;
	}

	private synchronized void load() throws IOException {
		// Cleared first, so a reload also drops keys that are no longer in the file.
		data.clear();
		// An absent file just means nothing has been saved yet.
		if (!file.isFile()) return;
		// The stream is closed even when Properties.load throws.
		try (InputStream in = new FileInputStream(file)) {
			data.load(in);
		}
	}

	/** The stored string, or {@code defaultValue} when the key is absent. */
	public synchronized String getPersistentDataString(String key, String defaultValue) {
		return data.getProperty(key, defaultValue);
	}

	/** The stored boolean, or {@code defaultValue} when the key is absent or not "true"/"false". */
	public synchronized boolean getPersistentDataBoolean(String key, boolean defaultValue) {
		String v = data.getProperty(key);
		// Case is ignored, so "TRUE" gives true; "yes" or "1" gives the default.
		if ("true".equalsIgnoreCase(v)) return true;
		if ("false".equalsIgnoreCase(v)) return false;
		return defaultValue;
	}

	/** The stored integer, or {@code defaultValue} when the key is absent or not a number. */
	public synchronized int getPersistentDataInteger(String key, int defaultValue) {
		String v = data.getProperty(key);
		if (v == null) return defaultValue;
		try {
			// Trimmed first, so " 42 " gives 42, while "4.2" or a value outside int range gives
			// the default.
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Stores {@code String.valueOf(value)} under the key (in memory until {@link #save()}); null removes the key. */
	public synchronized void addOrReplacePersistentDataObject(String key, Object value) {
		// A null value removes the key, so getters return their default for it afterwards.
		if (value == null) data.remove(key);
		else data.setProperty(key, String.valueOf(value));
	}

	/** Writes the settings to their file, creating its folder when needed. */
	public synchronized void save() throws IOException {
		File dir = file.getParentFile();
		// Throws instead of letting the FileOutputStream fail later with a less clear message.
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
		try (OutputStream out = new FileOutputStream(file)) {
			// Writes every key currently held, replacing the whole file.
			data.store(out, null);
		}
	}
}
