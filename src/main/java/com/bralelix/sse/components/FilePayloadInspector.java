package com.bralelix.sse.components;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Pure, dependency-free analysis helpers for the "Save embedded file" flow:
 * filename sanitisation, magic-number sniffing, extension-vs-content danger
 * classification and SHA-256.
 * <p>
 * The goal is simply: tell the user what is inside a decrypted payload before they
 * save it.
 */
public final class FilePayloadInspector {

	private FilePayloadInspector() {
	}

	/* ------------------------------------------------------------------ */
	/*  Extension classification                                          */
	/* ------------------------------------------------------------------ */

	/**
	 * Lower-cased file extension (without the dot), or "" when the name has no
	 * extension or ends with a dot.
	 */
	public static String fileExtension(String name) {
		if (name == null) {return "";}
		// Only the last dot counts, so "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc"; a
		// trailing dot as in "file." gives "".
		int idx = name.lastIndexOf('.');
		if (idx < 0 || idx == name.length() - 1) {return "";}
		// A fixed locale keeps case folding identical on every system, so "EXE" always becomes
		// "exe" and matches the lower-case extension lists.
		return name.substring(idx + 1).toLowerCase(Locale.US);
	}

	/** Human-friendly byte count: "812 B", "1.40 MB", "2.31 GB". Locale-independent. */
	public static String formatByteCount(long n) {
		// Values below 1024, including negatives, print as raw bytes. For example, 1536 gives 1.5
		// KB, printed as "1.50 KB".
		if (n < 1024) {return n + " B";}
		String[] units = {"KB", "MB", "GB", "TB"};
		int i = -1;
		double v = n;
		do {
			v /= 1024.0;
			i++;
		} while (v >= 1024.0 && i < units.length - 1);
		// Values under 10 get two decimals and the rest one, so 1468006 prints as "1.40 MB" and 15
		// MB as "15.0 MB".
		return String.format(Locale.US, v < 10.0 ? "%.2f %s" : "%.1f %s", v, units[i]);
	}

	/* ------------------------------------------------------------------ */
	/*  Filename sanitisation                                             */
	/* ------------------------------------------------------------------ */

	/**
	 * Result of {@link #safeFilenameForDisplay(String)}: the cleaned name plus the
	 * list of suspicious elements that were stripped (for user warnings).
	 */
	public static final class SafeName {
		public final String safe;
		public final List<String> issues;

		SafeName(String safe, List<String> issues) {
			this.safe = safe;
			this.issues = issues;
		}

		public boolean stripped() {return !issues.isEmpty();}
	}

	// Bidi / invisible formatting controls that can visually disguise a filename
	// (e.g. rendering "safe.pdf" but actually "safe" + RLO + "fdp." etc.).
	private static final int[] BIDI_CONTROLS = {0x202A, 0x202B, 0x202C, 0x202D, 0x202E, 0x2066, 0x2067, 0x2068, 0x2069, 0x200E, 0x200F};
	private static final int[] ZERO_WIDTH = {0x200B, 0x200C, 0x200D, 0xFEFF, 0x2060, 0x180E};

	/**
	 * Sanitise an untrusted filename for safe display in the file-save dialog.
	 * Strips bidi overrides / zero-width / control / path chars and records what it
	 * found.
	 */
	public static SafeName safeFilenameForDisplay(String name) {
		List<String> issues = new ArrayList<>();
		if (name == null || name.isEmpty()) {
			// Returns a placeholder with no issues, so stripped() is false. This differs from the
			// "decrypted.bin" fallback used when every character was removed.
			return new SafeName("(empty)", issues);
		}

		StringBuilder out = new StringBuilder();
		// The index advances by code point, so a surrogate pair is kept or dropped as a whole and
		// never split.
		for (int i = 0; i < name.length(); ) {
			int cp = name.codePointAt(i);
			int len = Character.charCount(cp);
			if (isIn(cp, BIDI_CONTROLS)) {
				issues.add("bidi-override U+" + hex(cp));
			} else if (isIn(cp, ZERO_WIDTH)) {
				issues.add("zero-width U+" + hex(cp));
			} else if (cp < 0x20 || cp == 0x7F) {
				issues.add("control U+" + hex(cp));
			} else if (cp == '/' || cp == '\\' || cp == 0) {
				issues.add("path separator");
			} else {
				out.appendCodePoint(cp);
			}
			i += len;
		}

		String s = out.toString();
		// Drop leading dots so the file does not become a hidden dotfile.
		while (s.length() > 0 && s.charAt(0) == '.') {s = s.substring(1);}
		// Used when every character was stripped or the name was only dots.
		if (s.isEmpty()) {s = "decrypted.bin";}

		// The limit counts UTF-16 chars, not encoded bytes; a surrogate pair is never split.
		if (s.length() > 255) {
			issues.add("truncated to 255 chars (was " + s.length() + ")");
			s = s.substring(0, Character.isHighSurrogate(s.charAt(254)) ? 254 : 255);
		}
		return new SafeName(s, issues);
	}

	private static boolean isIn(int cp, int[] set) {
		for (int v : set) {if (v == cp) {return true;}}
		return false;
	}

	private static String hex(int cp) {return Integer.toHexString(cp).toUpperCase(Locale.US);}

	/* ------------------------------------------------------------------ */
	/*  Magic-number content sniffing                                     */
	/* ------------------------------------------------------------------ */

	/** What the leading bytes of the payload look like. {@code kind} is one of:
	 * {@code executable}, {@code archive}, {@code image}, {@code document},
	 * {@code text}. {@link #sniffFileType} returns null when nothing matched. */
	public static final class Sniffed {
		public final String desc;
		public final String kind;

		Sniffed(String desc, String kind) {
			this.desc = desc;
			this.kind = kind;
		}
	}

	/** Identify common file formats from the first bytes. Returns null when the data
	 * is too short or nothing recognisable is found. */
	public static Sniffed sniffFileType(byte[] b) {
		// Inputs shorter than 4 bytes are never classified, not even as text.
		if (b == null || b.length < 4) {return null;}
		// native executables
		if (eq(b, 0, 0x4D, 0x5A)) {return new Sniffed("Windows PE executable (.exe / .dll)", "executable");}
		if (eq(b, 0, 0x7F, 0x45, 0x4C, 0x46)) {return new Sniffed("Linux ELF executable", "executable");}
		// Mach-O and fat headers are matched in both byte orders.
		if (eq(b, 0, 0xCA, 0xFE, 0xBA, 0xBE) || eq(b, 0, 0xBE, 0xBA, 0xFE, 0xCA)
				|| eq(b, 0, 0xCF, 0xFA, 0xED, 0xFE) || eq(b, 0, 0xCE, 0xFA, 0xED, 0xFE)
				|| eq(b, 0, 0xFE, 0xED, 0xFA, 0xCE) || eq(b, 0, 0xFE, 0xED, 0xFA, 0xCF))
			{return new Sniffed("macOS Mach-O executable", "executable");}

		// archives / containers
		if (eq(b, 0, 0x50, 0x4B, 0x03, 0x04) || eq(b, 0, 0x50, 0x4B, 0x05, 0x06) || eq(b, 0, 0x50, 0x4B, 0x07, 0x08))
			{return new Sniffed("ZIP-family container (ZIP, JAR, DOCX, APK, ...)", "archive");}
		if (eq(b, 0, 0x52, 0x61, 0x72, 0x21)) {return new Sniffed("RAR archive", "archive");}
		if (eq(b, 0, 0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C)) {return new Sniffed("7-Zip archive", "archive");}
		if (eq(b, 0, 0x1F, 0x8B)) {return new Sniffed("gzip stream", "archive");}

		// common "safe" media / documents
		if (eq(b, 0, 0xFF, 0xD8, 0xFF)) {return new Sniffed("JPEG image", "image");}
		if (eq(b, 0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) {return new Sniffed("PNG image", "image");}
		if (eq(b, 0, 0x47, 0x49, 0x46, 0x38)) {return new Sniffed("GIF image", "image");}
		if (eq(b, 0, 0x25, 0x50, 0x44, 0x46)) {return new Sniffed("PDF document", "document");}

		// plain text: high ratio of printable / whitespace bytes in the head
		int n = Math.min(b.length, 256);
		int printable = 0;
		for (int i = 0; i < n; i++) {
			int v = b[i] & 0xFF;
			if (v == 9 || v == 10 || v == 13 || (v >= 0x20 && v < 0x7F)) {printable++;}
		}
		if (n > 0 && (double) printable / n > 0.95) {return new Sniffed("Plain text / printable", "text");}
		return null;
	}

	private static boolean eq(byte[] b, int off, int... sig) {
		// A signature longer than the buffer returns false instead of reading past the end.
		if (off + sig.length > b.length) {return false;}
		for (int i = 0; i < sig.length; i++) {
			// Java bytes are signed, so both sides are masked to 0..255 before comparing.
			if ((b[off + i] & 0xFF) != (sig[i] & 0xFF)) {return false;}
		}
		return true;
	}

	/* ------------------------------------------------------------------ */
	/*  Danger classification                                             */
	/* ------------------------------------------------------------------ */

	/** Outcome of {@link #classifyDanger}: whether the dialog should force a warning. */
	public static final class Danger {
		/** {@code strong} = executable/script/installer extension or executable content
		 *  disguised behind an image/text extension. */
		public final boolean strong;
		public final boolean archive;
		/** Human-readable mismatch line (e.g. extension vs actual content), or null. */
		public final String mismatch;

		Danger(boolean strong, boolean archive, String mismatch) {
			this.strong = strong;
			this.archive = archive;
			this.mismatch = mismatch;
		}
	}

	private static final List<String> STRONGLY_DANGEROUS_EXTENSIONS = Arrays.asList(
			"exe", "msi", "msix", "appx", "scr", "com", "cpl",
			"bat", "cmd", "pif",
			"vbs", "vbe", "jse", "ws", "wsf", "wsh",
			"ps1", "psm1", "psd1",
			"hta",
			"app", "command", "tool", "pkg", "mpkg", "dmg", "kext", "scpt",
			"sh", "bash", "zsh", "fish", "csh", "ksh", "run",
			"elf", "deb", "rpm", "snap", "appimage",
			"jar", "class", "wasm",
			"docm", "xlsm", "pptm", "xlm", "xlsb",
			"url", "lnk", "desktop", "webloc");

	private static final List<String> ARCHIVE_EXTENSIONS = Arrays.asList(
			"zip", "rar", "7z", "tar", "gz", "bz2", "xz", "iso", "img",
			"doc", "xls", "ppt", "rtf", "html", "htm", "svg", "xhtml");

	private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp", "tif", "tiff");
	private static final List<String> TEXT_EXTS = Arrays.asList("txt", "md", "csv", "json", "xml", "yml", "yaml", "log");

	/**
	 * Decide how dangerous opening the payload would be. A "strong" signal is either an
	 * executable-flavored extension or executable content behind an image/text
	 * extension (e.g. a PE file saved as "photo.jpg"). Archive content behind an
	 * image/text extension is flagged as an archive.
	 */
	public static Danger classifyDanger(String ext, Sniffed sniffed) {
		// ext is expected lower-case and without the dot, as fileExtension returns it.
		boolean strong = STRONGLY_DANGEROUS_EXTENSIONS.contains(ext);
		// A strong extension suppresses the archive flag.
		boolean archive = !strong && ARCHIVE_EXTENSIONS.contains(ext);
		String mismatch = null;

		if (sniffed != null) {
			// A content mismatch is reported only behind image or text extensions. Executable
			// content behind any other extension, or none, yields no mismatch line.
			boolean looksSafe = IMAGE_EXTS.contains(ext) || TEXT_EXTS.contains(ext);
			if ("executable".equals(sniffed.kind) && looksSafe) {
				mismatch = mismatchText(ext, sniffed);
				// At most one of strong and archive ends up true: image and text extensions are in
				// neither extension list.
				strong = true;
			} else if ("archive".equals(sniffed.kind) && looksSafe) {
				mismatch = mismatchText(ext, sniffed);
				archive = true;
			}
		}
		return new Danger(strong, archive, mismatch);
	}

	private static String mismatchText(String ext, Sniffed s) {
		return "Extension is \"" + (ext.isEmpty() ? "(none)" : ext) + "\" but the content is "
				+ s.desc.toLowerCase(Locale.US) + ".";
	}

	/* ------------------------------------------------------------------ */
	/*  Integrity fingerprint                                             */
	/* ------------------------------------------------------------------ */

	/** Lower-case hex SHA-256 of the data, or null if unavailable. */
	public static String sha256Hex(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// null is hashed as empty input, so null and an empty array give the same digest.
			byte[] h = md.digest(data == null ? new byte[0] : data);
			StringBuilder sb = new StringBuilder(h.length * 2);
			for (byte x : h) {
				// High nibble first, two digits per byte, giving 64 characters.
				sb.append(Character.forDigit((x >> 4) & 0xF, 16));
				sb.append(Character.forDigit(x & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
