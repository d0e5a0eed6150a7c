/*
 * Static helpers used across the user interface: choosing and installing the light or dark FlatLaf
 * theme, adapting colours and borders to the theme and scale, fixing fonts and text direction,
 * building label HTML, choosing files, classifying command-line arguments, reporting start-up
 * failures and loading carrier images. Theme detection runs short external commands and treats any
 * failure as light. The carrier loader keeps a one-entry cache guarded by carrierCacheLock, so a
 * probe of a size followed by a load of the same size decodes and resizes the image only once.
 */
package com.bralelix.sse;

import com.bralelix.sse.components.RoundedButtonUI;
import com.bralelix.steganography.jpeg.RawImage;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.util.UIScale;
import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.Bidi;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/**
 * Static helpers shared by the windows and dialogs: look and feel, theme-aware colours, text
 * direction, file choosing, resources and start-up error reporting.
 */
public class Helpers {

	/** Folder (on the class path) that {@link #loadImageFromResource} reads images from. */
	private static final String IMAGE_FOLDER = "/res/";

	/** Sample characters from scripts the word lists use (CJK, Arabic); a font must show them all. */
	private static final String UNICODE_SAMPLE = "\u4E2D\u0627\u2714";

	private Helpers() {
	}

	// ---------------------------------------------------------------- look and feel

	/**
	 * Installs the FlatLaf look and feel and the rounded button delegate. Must run before any
	 * window is created.
	 *
	 * @param appearance "light", "dark", or "system" (any other value is treated as "system"): the
	 *                   platform's dark/light preference where it can be read, else light
	 */
	public static void applyModernLookAndFeel(String appearance) {
		// The comparison ignores case, so "DARK" counts; null and any other value go to the OS
		// check.
		boolean dark;
		if ("dark".equalsIgnoreCase(appearance)) dark = true;
		else if ("light".equalsIgnoreCase(appearance)) dark = false;
		else dark = isSystemDark();

		// The theme is set up before the button delegate, so the delegate's ButtonUI entry is the
		// one left in the defaults.
		if (dark) FlatDarkLaf.setup();
		else FlatLightLaf.setup();
		// Installed over FlatLaf: only the ButtonUI key is replaced, the rest of the theme stays.
		// Its colours follow each button's own background, so it suits light and dark alike.
		RoundedButtonUI.install();
	}

	/** Reads the OS dark-mode preference; false when it cannot be read. */
	private static boolean isSystemDark() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		try {
			if (os.startsWith("win")) {
				// A value of 0 for AppsUseLightTheme means apps use the dark theme; reg prints it
				// as 0x0.
				String out = runQuietly("reg", "query",
						"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme");
				return out != null && out.contains("0x0");
			}
			if (isMac()) {
				String out = runQuietly("defaults", "read", "-g", "AppleInterfaceStyle");
				return out != null && out.toLowerCase(Locale.ROOT).contains("dark");
			}
			// A GNOME color-scheme such as 'prefer-dark' is checked first; when it does not say
			// dark, the GTK theme name is checked as a fallback.
			String out = runQuietly("gsettings", "get", "org.gnome.desktop.interface", "color-scheme");
			if (out != null && out.contains("dark")) return true;
			out = runQuietly("gsettings", "get", "org.gnome.desktop.interface", "gtk-theme");
			return out != null && out.toLowerCase(Locale.ROOT).contains("dark");
		} catch (Exception e) {
			// Any exception, for example a command that cannot be started because it is not
			// installed, is read as light.
			return false;
		}
	}

	/** Runs a short command and returns its output, or null on failure or after two seconds. */
	private static String runQuietly(String... cmd) throws Exception {
		// Standard error is merged into the output, so the single stream read below drains
		// everything.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = r.readLine()) != null) sb.append(line).append('\n');
		}
		// The output is read to its end first, so the two-second wait starts only after the
		// command has closed its output.
		if (!p.waitFor(2, TimeUnit.SECONDS)) {
			p.destroy();
			return null;
		}
		// A non-zero exit gives null, which every caller treats as not dark.
		return p.exitValue() == 0 ? sb.toString() : null;
	}

	/** True on macOS. */
	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	/**
	 * Whether the affirmative (OK / Use / Continue) button goes at the right end of a button row.
	 * Windows puts it on the left; macOS and the Linux desktops put it on the right.
	 */
	public static boolean affirmativeButtonOnRight() {
		// Any name not starting with "win", including a missing os.name, puts the button on the
		// right.
		return !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");
	}

	/**
	 * Adapts a foreground colour meant for a light background to the current theme: under a dark
	 * theme it is lightened so it stays readable; otherwise it is returned unchanged.
	 */
	public static Color adaptFg(Color c) {
		// Null passes through, and under a light theme the colour is returned as given. Under a
		// dark theme each channel moves half-way to 255, so red (255, 0, 0) becomes (255, 127,
		// 127), and alpha is kept.
		if (c == null || !FlatLaf.isLafDark()) return c;
		// Half-way towards white keeps the hue recognisable (red stays red) on a dark background.
		return new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2, c.getAlpha());
	}

	/** The theme's background colour for editable text areas. */
	public static Color getThemeTextBackground() {
		// Falls back to the text-field colour and then to white, so the result is never null.
		Color c = UIManager.getColor("TextArea.background");
		if (c == null) c = UIManager.getColor("TextField.background");
		return c != null ? c : Color.WHITE;
	}

	/** An empty border whose pixel sizes are scaled with the user's UI scale factor. */
	public static Border emptyBorderRelative(int top, int left, int bottom, int right) {
		// Each side is scaled separately; at a scale factor of 1.5 a 10-pixel inset becomes 15.
		return new EmptyBorder(UIScale.scale(top), UIScale.scale(left), UIScale.scale(bottom), UIScale.scale(right));
	}

	/** Sets a window's minimum size, given in unscaled pixels, scaled with the user's UI scale factor. */
	public static void setScaledMinimumSize(Window w, int width, int height) {
		w.setMinimumSize(new Dimension(UIScale.scale(width), UIScale.scale(height)));
	}

	// ---------------------------------------------------------------- fonts and text direction

	/**
	 * Gives the component a font, of the same style and size, that can show CJK and Arabic text,
	 * when its own font cannot and such a font is available; otherwise leaves it alone.
	 */
	public static void applyUnicodeFontIfCompatible(JComponent c) {
		Font f = c.getFont();
		// canDisplayUpTo returns -1 when every sample character can be shown, so a font that
		// already covers the sample is kept.
		if (f == null || f.canDisplayUpTo(UNICODE_SAMPLE) == -1) return;
		// The logical Dialog font falls back to other installed fonts for missing glyphs.
		Font candidate = new Font(Font.DIALOG, f.getStyle(), f.getSize());
		if (candidate.canDisplayUpTo(UNICODE_SAMPLE) == -1) {
			c.setFont(candidate);
			return;
		}
		// The first installed font, in the environment's order, that covers all sample characters
		// wins; if none does, the component keeps its font.
		for (Font any : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
			if (any.canDisplayUpTo(UNICODE_SAMPLE) == -1) {
				// deriveFont applies the original style and fractional size, since fonts from
				// getAllFonts come at size 1.
				c.setFont(any.deriveFont(f.getStyle(), f.getSize2D()));
				return;
			}
		}
	}

	/**
	 * Keeps a component left-to-right under right-to-left locales; for text components the text
	 * runs are forced left-to-right too, so typed or pasted Latin text keeps its order.
	 */
	public static void keepLeftToRight(JComponent c) {
		c.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		// Only text components have a document whose run direction can be fixed; other components
		// just get the orientation.
		if (c instanceof JTextComponent) {
			((JTextComponent) c).getDocument().putProperty(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
		}
	}

	/**
	 * Lets the text itself decide its direction: the base direction and alignment follow the first
	 * strongly directional character, re-checked whenever the text changes.
	 */
	public static void useContentTextDirection(final JTextComponent tc) {
		// Without a fixed run direction the document derives bidi levels from the content.
		tc.getDocument().putProperty(TextAttribute.RUN_DIRECTION, null);
		// changedUpdate reports attribute changes, which leave the text unchanged, so it is left
		// empty.
		tc.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { update(); }
			public void removeUpdate(DocumentEvent e) { update(); }
			public void changedUpdate(DocumentEvent e) { }

			// Deferred: changing the orientation inside a document notification is refused by
			// the document ("Attempt to mutate in notification").
			private void update() {
				// The text is read when the deferred task runs, so several quick edits each
				// schedule a check that sees the latest text.
				SwingUtilities.invokeLater(() -> {
					String t = tc.getText();
					// DIRECTION_DEFAULT_LEFT_TO_RIGHT takes the base direction from the first
					// strong character and falls back to left-to-right. So "123" stays
					// left-to-right, and text starting with an Arabic letter turns right-to-left.
					// Empty text is left-to-right without building a Bidi.
					boolean rtl = !t.isEmpty() && !new Bidi(t, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
					tc.setComponentOrientation(rtl ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT);
				});
			}
		});
	}

	// ---------------------------------------------------------------- HTML

	/** Escapes {@code & < > " '} so text shows literally inside HTML. */
	public static String escapeHTML(String s) {
		// Null becomes the empty string instead of failing.
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** Sets an HTML label text; the fragment is given without the {@code <html>} wrapper. */
	public static void setHtmlLabelText(JLabel label, String fragment) {
		// The fragment is inserted as given, so text from outside must pass through escapeHTML
		// first to show literally.
		label.setText("<html>" + fragment + "</html>");
	}

	/**
	 * Turns plain text into label HTML in which each of the given characters (symbols such as
	 * check marks that the label's own font may lack) is rendered in the fallback-capable Dialog
	 * font, so it shows as a glyph instead of a box. The rest of the text is escaped.
	 */
	public static String pinCharsAsHtml(String text, char... pinned) {
		StringBuilder sb = new StringBuilder("<html>");
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			boolean pin = false;
			// A character is pinned if it appears anywhere in pinned; duplicates there change
			// nothing.
			for (char p : pinned) if (p == ch) pin = true;
			String esc = escapeHTML(String.valueOf(ch));
			// Each character is escaped on its own. For the text a<b only the '<' is replaced by
			// its entity, and a pinned check mark gets a font element of its own that names
			// Dialog.
			sb.append(pin ? "<font face=\"Dialog\">" + esc + "</font>" : esc);
		}
		return sb.append("</html>").toString();
	}

	// ---------------------------------------------------------------- files and resources

	/**
	 * Shows a modal file-open dialog.
	 *
	 * @param startDir    folder shown first; null for the user's default
	 * @param description name of the file type in the filter
	 * @param ext         accepted extensions without dot; a single "*" accepts all files
	 * @return the chosen file, or null when cancelled
	 */
	public static File showOpenFileDialog(Frame parent, File startDir, String description, String... ext) {
		JFileChooser chooser = new JFileChooser(startDir);
		// No filter is set when ext is null, empty or a single "*", so the chooser keeps its
		// default all-files view.
		if (ext != null && ext.length > 0 && !(ext.length == 1 && "*".equals(ext[0]))) {
			chooser.setFileFilter(new FileNameExtensionFilter(description, ext));
		}
		// The description also serves as the dialog title.
		chooser.setDialogTitle(description);
		// Cancel, close and error all return null.
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		return chooser.getSelectedFile();
	}

	/**
	 * Loads an image from the class path folder {@code /res/}.
	 *
	 * @throws Exception when the resource is missing or not an image
	 */
	public static Image loadImageFromResource(Class<?> cls, String name, String ext) throws Exception {
		// Name "logo" with ext "png" resolves to /res/logo.png; the leading slash makes the path
		// absolute on the class path instead of relative to cls's package.
		URL url = cls.getResource(IMAGE_FOLDER + name + "." + ext);
		if (url == null) throw new FileNotFoundException(IMAGE_FOLDER + name + "." + ext);
		return ImageIO.read(url);
	}

	/**
	 * Tells whether command-line arguments are files for the file window.
	 *
	 * @return {@code {Integer encrypted, Integer other}}: how many arguments end in ".enc" and how
	 *         many do not (folders count as other), when every argument names an existing file or
	 *         folder
	 * @throws IllegalArgumentException when an argument is not an existing file or folder (an
	 *                                  option, say), or there are no arguments
	 */
	public static Object[] getNumberOfEncAndUnenc(String[] args) throws Exception {
		if (args == null || args.length == 0) throw new IllegalArgumentException("no arguments");
		int enc = 0, unenc = 0;
		for (String a : args) {
			File f = new File(a);
			// Validation stops at the first missing path, so the arguments after it are never
			// counted.
			if (!f.exists()) throw new IllegalArgumentException("not a file: " + a);
			// The extension check ignores case, so "a.ENC" counts as encrypted, but a folder named
			// "x.enc" counts as other; {"a.ENC", "dir"} gives {1, 1}.
			if (f.isFile() && a.toLowerCase(Locale.ROOT).endsWith(".enc")) enc++;
			else unenc++;
		}
		return new Object[] { enc, unenc };
	}

	// ---------------------------------------------------------------- errors

	/**
	 * The first {@code maxLines} lines of the throwable's printed stack trace, joined by
	 * {@code \n}.
	 */
	public static String getShortenedStackTrace(Throwable t, int maxLines) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		// The pattern splits on both \n and \r\n, so line breaks from any platform are handled
		// alike.
		String[] lines = sw.toString().split("\\r?\\n");
		StringBuilder sb = new StringBuilder();
		// A maxLines of 0 or less yields an empty string.
		for (int i = 0; i < lines.length && i < maxLines; i++) {
			if (i > 0) sb.append('\n');
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	/**
	 * Reports an error that stopped the program from starting, then exits with status 1. Always
	 * printed to standard error; also shown in a plain message box when a display is available
	 * (no window of the program is needed).
	 */
	public static void reportFatalStartupError(Throwable t) {
		// Printed first, so the trace is out even if the dialog cannot be shown.
		t.printStackTrace();
		if (!GraphicsEnvironment.isHeadless()) {
			try {
				// The modal dialog blocks until it is dismissed, so the exit below waits for the
				// user; ten lines keep the box small.
				JOptionPane.showMessageDialog(null, getShortenedStackTrace(t, 10), "Error", JOptionPane.ERROR_MESSAGE);
			} catch (Throwable ignored) {
				// The trace is already on standard error.
			}
		}
		System.exit(1);
	}

	/**
	 * The last carrier loaded at a given size. The steganogram editor probes the size it shows and
	 * the save path then loads the very same size, which would repeat a slow upscale otherwise.
	 */
	private static final Object carrierCacheLock = new Object();
	/**
	 * Together with carrierCacheImage this forms a single entry, read and written only under
	 * carrierCacheLock.
	 */
	private static String carrierCacheKey;
	private static RawImage carrierCacheImage;

	private static String carrierCacheKey(File f, int w, int h) {
		// Modification time and length are part of the key, so a file edited at the same path
		// misses the cache. A 2048-byte file asked for at 800x600 has a key ending in 2048, a
		// newline, then 800x600.
		return f.getAbsolutePath() + '\n' + f.lastModified() + '\n' + f.length() + '\n' + w + 'x' + h;
	}

	/** Same as {@link #loadToRawImage(File, int, int, NativeUpscaler.Progress)} without progress. */
	public static RawImage loadToRawImage(File f, int w, int h) throws IOException {
		return loadToRawImage(f, w, h, null);
	}

	/**
	 * Decodes an image file and resizes it to {@code w x h}: Lanczos for shrinking; for enlarging,
	 * the native 4x upscaler when it is available (then Lanczos down to the exact size), else
	 * Lanczos. Transparency is flattened onto white. The result is cached (one entry).
	 *
	 * @param progress may be null; returning true from it cancels
	 * @throws NativeUpscaler.CancelledException when {@code progress} asked to stop
	 * @throws IOException when the file cannot be read as an image
	 */
	public static RawImage loadToRawImage(File f, int w, int h, NativeUpscaler.Progress progress) throws IOException {
		// The lock is not held while decoding, so two callers loading the same key at once may
		// both decode, and the last to finish stores its result.
		String key = carrierCacheKey(f, w, h);
		synchronized (carrierCacheLock) {
			// A hit returns the stored RawImage itself, so callers share one instance.
			if (key.equals(carrierCacheKey)) return carrierCacheImage;
		}
		BufferedImage src = ImageIO.read(f);
		if (src == null) throw new IOException(ResourceBundle.getBundle("rescore.SSEBaseEngineText",
				Locale.getDefault()).getString("ssecore.SteganogramDialog.InvalidImage") + " " + f.getName());
		// Drawing onto an opaque RGB image with a white background colour flattens transparency
		// and gives the resize below one pixel format.
		BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, Color.WHITE, null);
		g.dispose();
		// Enlarging is chosen when either side is below the target, even if the other side must
		// shrink.
		if (w > img.getWidth() || h > img.getHeight()) {
			// Each pass enlarges by four until both sides reach the target. For 500x400 to
			// 1800x1200, one pass gives 2000x1600, which the Lanczos step below brings down to
			// exactly 1800x1200.
			if (NativeUpscaler.isNativeCodeAvailable()) {
				while (img.getWidth() < w || img.getHeight() < h) img = NativeUpscaler.upscale4x(img, progress);
			} else if (progress != null && progress.onProgress(0, 1)) {
				// Lanczos is quick and cannot be interrupted, so a cancel is honoured up front only.
				throw new NativeUpscaler.CancelledException();
			}
		}
		// Skipped when the image already has the exact size, so such a source is never resampled.
		if (w != img.getWidth() || h != img.getHeight()) {
			ResampleOp op = new ResampleOp(w, h);
			op.setFilter(ResampleFilters.getLanczos3Filter());
			img = op.filter(img, null);
		}
		// The image is now exactly w by h, so reading w*h pixels with scan width w covers it
		// fully.
		RawImage raw = new RawImage(w, h, img.getRGB(0, 0, w, h, null, 0, w));
		// Stored only after success, so a cancel or read error leaves the previous entry in place.
		synchronized (carrierCacheLock) {
			carrierCacheKey = key;
			carrierCacheImage = raw;
		}
		return raw;
	}

	/** True when {@link #loadToRawImage} would answer this file and size from its cache. */
	public static boolean isCarrierResizeCached(File f, int w, int h) {
		synchronized (carrierCacheLock) {
			// Builds the same key as loadToRawImage, so the answer turns false once the file's
			// modification time or length changes.
			return carrierCacheKey(f, w, h).equals(carrierCacheKey);
		}
	}

	/** Drops the cached carrier (the editor calls it when closed without a result). */
	public static void clearCarrierResizeCache() {
		synchronized (carrierCacheLock) {
			carrierCacheKey = null;
			carrierCacheImage = null;
		}
	}
}
