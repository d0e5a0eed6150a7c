/*
 * Drives SSETextGUI as a user would: settings are set on the event thread, buttons are clicked
 * through later, and await waits for the click's event-thread work. Any MessageDialog that appears
 * fails the wait, unless a test waits for that dialog itself. Modal windows such as the KEM
 * editor, the steganogram editor, the file chooser and the error dialog are found by polling
 * Window.getWindows. Their buttons are matched by the text the GUI's own resource bundles give
 * them. Each test builds a fresh window, and every window is disposed afterwards.
 */
package com.bralelix.sse.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.bralelix.sse.KEMDataModel;
import com.bralelix.sse.components.MessageDialog;
import com.bralelix.sse.components.SteganogramDetailEditor;
import com.bralelix.steganography.stego.EncryptedUrlBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the text window the way a user would; needs a display (run under Xvfb). */
class SSETextGUITest {

	/**
	 * Two minutes per wait, shared by waitUntil and waitForWindow.
	 */
	private static final long TIMEOUT_MS = 120_000;

	@TempDir
	File tmp;

	private SSETextGUI gui;

	@BeforeEach
	void open() throws Exception {
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> gui = new SSETextGUI());
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	@Test
	void encryptsThenDecryptsText() throws Exception {
		// Non-ASCII text checks that every character survives encryption, compression and
		// decryption unchanged.
		String plain = "Meet me at the cafe at 7pm. Grüße, 日本語 ✓";
		edt(() -> {
			gui.textArea.setText(plain);
			gui.passwordField.setText("correct horse");
			gui.cipherCombo.setSelectedIndex(2); // Serpent
			gui.compressionCombo.setSelectedIndex(1); // Kanzi
		});
		click(gui.encryptButton);
		String cipherText = gui.textArea.getText();
		// Plain output is one unbroken Base64 string.
		assertTrue(cipherText.matches("[A-Za-z0-9+/=]+"), cipherText);
		click(gui.decryptButton);
		assertEquals(plain, gui.textArea.getText());
	}

	@Test
	void decryptsSharedLink() throws Exception {
		edt(() -> {
			gui.textArea.setText("see you soon");
			gui.passwordField.setText("pw");
			// OUTPUT_LINK makes encryption produce a link instead of plain Base64.
			gui.outputCombo.setSelectedIndex(SSETextGUI.OUTPUT_LINK);
		});
		click(gui.encryptButton);
		String link = gui.textArea.getText();
		assertTrue(link.startsWith(EncryptedUrlBuilder.PREFIX) && link.endsWith("~"), link);
		// A pasted link often comes with surrounding blanks.
		edt(() -> gui.textArea.setText("  " + link + "\n"));
		click(gui.decryptButton);
		assertEquals("see you soon", gui.textArea.getText());
	}

	@Test
	void wrongPasswordShowsError() throws Exception {
		edt(() -> {
			gui.textArea.setText("secret");
			gui.passwordField.setText("right");
		});
		click(gui.encryptButton);
		String cipherText = gui.textArea.getText();
		edt(() -> gui.passwordField.setText("wrong"));
		// Not awaited yet: the click stays blocked inside the modal error dialog, and waitUntil
		// would fail on seeing it.
		CompletableFuture<Void> done = later(() -> gui.decryptButton.doClick());
		MessageDialog error = waitForWindow(MessageDialog.class);
		// The message is the label whose text starts with "<html>".
		String message = find(error, JLabel.class, l -> l.getText() != null && l.getText().startsWith("<html>")).getText();
		assertTrue(message.toLowerCase(java.util.Locale.ROOT).contains("wrong password"), message);
		edt(error::dispose);
		await(done);
		// A failed decryption leaves the cipher text in the area.
		assertEquals(cipherText, gui.textArea.getText());
	}

	@Test
	void kemBlockGoesIntoText() throws Exception {
		String old = "#🔑# KEM - ML-KEM-512 #🔑#\n\nENCODING: Base64\n\nNOTE:\nold note\nPrivate key: on paper";
		// The area holds a greeting followed by an old KEM block that carries a note.
		edt(() -> gui.textArea.setText("Hello Bob,\n\n" + old));
		CompletableFuture<Void> done = later(() -> menuItem("ssetextgui.menu.KEM").doClick());
		KEMEditorDialog editor = waitForWindow(KEMEditorDialog.class);
		// Each editor button is awaited on its own; done completes only after "done" closes the
		// editor and the menu action returns.
		await(later(() -> button(editor, "ssetextgui.kem.generateKeyPair").doClick()));
		// Clicking the role already chosen must keep the new keys.
		await(later(() -> button(editor, "ssetextgui.kem.roleReceiver").doClick()));
		await(later(() -> button(editor, "ssetextgui.kem.done").doClick()));
		await(done);
		String text = gui.textArea.getText();
		assertTrue(text.startsWith("Hello Bob,\n\n#🔑# KEM - ML-KEM-512 #🔑#\n"), text);
		// Exactly one header remains, so the old block was replaced rather than a second one
		// appended.
		assertEquals(text.indexOf(KEMDataModel.HEADER_PATTERN), text.lastIndexOf(KEMDataModel.HEADER_PATTERN));
		KEMDataModel block = KEMDataModel.parse(text);
		// The old note survives the new key pair.
		assertEquals("old note\nPrivate key: on paper", block.getNote());
		assertTrue(block.isPublicKeyValid() && !block.getPublicKey().isEmpty(), text);
	}

	@Test
	void textSteganogramRoundTrip() throws Exception {
		File carrier = new File(tmp, "carrier.png");
		// Random pixels from a fixed seed give a 256×192 carrier that is the same on every run.
		BufferedImage img = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(7);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, r.nextInt(0x1000000));
		}
		ImageIO.write(img, "png", carrier);
		File jpeg = new File(tmp, "stego.jpg");

		edt(() -> {
			gui.textArea.setText("the eagle lands at dawn");
			gui.passwordField.setText("stego-pw");
		});
		// hideInImage opens modal windows, so it is started via later and the test drives them
		// while done is pending.
		CompletableFuture<Void> done = later(() -> gui.hideInImage(carrier, false));
		SteganogramDetailEditor editor = waitForWindow(SteganogramDetailEditor.class);
		// The button is matched by its label from the engine's resource bundle in the default
		// locale.
		String createText = java.util.ResourceBundle.getBundle("rescore.SSEBaseEngineText")
				.getString("ssecore.SteganogramDialog.CreateSteganogram");
		AbstractButton create = find(editor, AbstractButton.class, b -> createText.equals(b.getText()));
		// Continue is enabled before the first probe; the capacity verdict means the probes are done.
		waitUntil(() -> has(editor, JLabel.class, l -> l.getText() != null && l.getText().contains("\u2714")) && create.isEnabled());
		// The save chooser is found as any showing window other than the main one that holds a
		// JFileChooser.
		later(create::doClick);
		JFileChooser chooser = find(waitForWindow(Window.class,
				w -> !(w instanceof SSETextGUI) && has(w, JFileChooser.class)), JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(jpeg);
			chooser.approveSelection();
		});
		await(done);
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		// FF D8 is the JPEG start-of-image marker, so the steganogram was saved as a JPEG although
		// the carrier is a PNG.
		assertEquals(0xFF, bytes[0] & 0xFF);
		assertEquals(0xD8, bytes[1] & 0xFF);

		edt(() -> gui.textArea.setText(""));
		// Extraction reads back the hidden text with the same password still in the field.
		await(later(() -> gui.extractFromImage(jpeg)));
		assertEquals("the eagle lands at dawn", gui.textArea.getText());
	}

	// ---------------------------------------------------------------- driving helpers

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Queues the action on the event thread; it may block there in a modal dialog. */
	private static CompletableFuture<Void> later(Runnable r) {
		// Completes when r returns on the event thread; if r opens a modal dialog, that happens
		// only after the dialog closes. A throw from r is carried into the future.
		CompletableFuture<Void> f = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			try {
				r.run();
				f.complete(null);
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f;
	}

	/** Clicks and waits until the action, and the work it starts, has finished. */
	private static void click(AbstractButton b) throws Exception {
		await(later(b::doClick));
	}

	/**
	 * get rethrows a failure of the action, wrapped in ExecutionException.
	 */
	private static void await(CompletableFuture<Void> f) throws Exception {
		waitUntil(f::isDone);
		f.get();
	}

	/** Waits for the condition; an unexpected error dialog fails the test with its text. */
	private static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof MessageDialog && w.isShowing()) {
					// Takes the error text from the label starting with "<html>"; fail then
					// throws, ending the wait.
					fail("error shown: " + find(w, JLabel.class, l -> l.getText() != null && l.getText().startsWith("<html>")).getText());
				}
			}
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(50);
		}
	}

	private static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		return waitForWindow(type, w -> true);
	}

	/**
	 * Polls every 50 ms for a showing window of the type that passes the test, and fails after
	 * TIMEOUT_MS.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Window> T waitForWindow(Class<T> type, Predicate<Window> test) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && test.test(w)) return (T) w;
			}
			Thread.sleep(50);
		}
		// fail is generic in its return type, so it can stand as the return value.
		return fail("no " + type.getSimpleName() + " shown");
	}

	private static <T> boolean has(Container c, Class<T> type) {
		return has(c, type, x -> true);
	}

	private static <T> boolean has(Container c, Class<T> type, Predicate<T> test) {
		return find(c, type, test) != null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			// Depth-first: a matching child is returned before its descendants are searched.
			if (type.isInstance(child) && test.test((T) child)) return (T) child;
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	private AbstractButton button(Container c, String key) {
		// Texts come from the res.SSETextGUI bundle in the default locale, so lookups follow the
		// language the labels are shown in.
		String text = java.util.ResourceBundle.getBundle("res.SSETextGUI").getString(key);
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private AbstractButton menuItem(String key) {
		String text = java.util.ResourceBundle.getBundle("res.SSETextGUI").getString(key);
		for (int i = 0; i < gui.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = gui.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				// Only items directly inside each top-level menu are searched; getItem returns
				// null for entries such as separators.
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) return menu.getItem(j);
			}
		}
		return fail("no menu item " + key);
	}
}
