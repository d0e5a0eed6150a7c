/*
 * Drives a real PasswordGeneratorDialog on the Swing event thread. Each test opens it modally over
 * a host frame that is never made visible, reaches its private controls by field name through
 * reflection, clicks them and reads the result and strength labels back. All widget access goes
 * through call or edt, which run on the event thread and rethrow the failure on the test thread.
 * waitFor polls such calls until a window appears or closes.
 */
package com.bralelix.sse.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralelix.sse.pwgen.PasswordGeneratorEngine;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Window tests: they need a display (run under Xvfb). */
class PasswordGeneratorDialogTest {

	@TempDir
	File tmp;

	private JFrame host;
	private PasswordGeneratorDialog dialog;
	/**
	 * Receives the char array the dialog hands to its consumer when "Use" is pressed.
	 */
	private final AtomicReference<char[]> used = new AtomicReference<>();

	@BeforeEach
	void open() throws Exception {
		// Skips rather than fails without a display; host then stays null, which close checks
		// before disposing.
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			host = new JFrame("host");
			dialog = new PasswordGeneratorDialog(host, null, used::set);
		});
		// showDialog blocks while the modal dialog is open, so it is not waited for.
		SwingUtilities.invokeLater(() -> dialog.showDialog());
		// Proceeds only once the dialog is on screen, waiting at most about 10 s (200 polls of 50
		// ms).
		waitFor(() -> dialog.isShowing());
	}

	@AfterEach
	void close() throws Exception {
		if (host != null) SwingUtilities.invokeAndWait(() -> { dialog.dispose(); host.dispose(); });
	}

	@Test
	void generatesWithEveryPresetModeListAndRendering() throws Exception {
		JComboBox<?> presets = field("presetCB");
		// Selects every preset except the last combo item; each selection must produce a password
		// by itself, with no click.
		for (int p = 0; p < presets.getItemCount() - 1; p++) {
			final int preset = p;
			edt(() -> presets.setSelectedIndex(preset));
			assertGenerated("preset " + p);
		}
		// Ticking "advanced" must make the tab pane show; each tab then generates on an explicit
		// click.
		edt(() -> ((JCheckBox) field("advancedCB")).doClick());
		JTabbedPane tabs = field("tabs");
		assertTrue(tabs.isShowing());
		for (int t = 0; t < tabs.getTabCount(); t++) {
			final int tab = t;
			edt(() -> { tabs.setSelectedIndex(tab); ((JButton) field("generateButton")).doClick(); });
			assertGenerated("tab " + t);
		}
		// The wordlist and rendering combos sit on tab 1.
		edt(() -> tabs.setSelectedIndex(1));
		JComboBox<?> lists = field("builtinWordlistCB");
		JComboBox<?> renders = field("scriptRenderCB");
		// ids[row] is the engine's wordlist id for combo row "row", so this array must follow the
		// combo's item order.
		int[] ids = { 0, 4, 5, 3, 6, 1, 2 };
		for (int row = 0; row < lists.getItemCount(); row++) {
			for (int r = 0; r < 3; r++) {
				final int list = row, render = r;
				edt(() -> { lists.setSelectedIndex(list); renders.setSelectedIndex(render); });
				// A list without renderings disables the rendering combo, and then only rendering
				// 0 is tried.
				if (!renders.isEnabled() && r > 0) break;
				String pw = assertGenerated("list row " + row + " render " + r);
				if (PasswordGeneratorEngine.isColumnListWordlist(ids[row])) {
					// Every word comes from the chosen column, so the rendering really switched.
					List<String> column = Arrays.asList(PasswordGeneratorEngine.getBundledWordlist(ids[row], r));
					for (String word : pw.split("-")) assertTrue(column.contains(word), word + " in " + pw);
				}
			}
		}
	}

	@Test
	void useHandsThePasswordToTheConsumer() throws Exception {
		// Whatever the field shows must reach the consumer unchanged as a char array, and the
		// dialog must then be disposed.
		String shown = call(() -> ((JTextField) field("resultTF")).getText());
		edt(() -> ((JButton) field("useButton")).doClick());
		assertArrayEquals(shown.toCharArray(), used.get());
		assertFalse(call(() -> dialog.isDisplayable()));
	}

	@Test
	void loadsCustomWordlistAndRefusesOneWithOneWord() throws Exception {
		File good = new File(tmp, "mine.txt");
		Files.write(good.toPath(), "alpha\nbravo\ncharlie\n".getBytes(StandardCharsets.UTF_8));
		File single = new File(tmp, "single.txt");
		Files.write(single.toPath(), "alpha\n".getBytes(StandardCharsets.UTF_8));
		edt(() -> ((JTabbedPane) field("tabs")).setSelectedIndex(1));

		chooseWordlist(good);
		String label = call(() -> ((JLabel) field("wordlistLabel")).getText());
		// The label must name the file and its word count, here 3.
		assertTrue(label.contains("mine.txt") && label.contains("3"), label);
		edt(() -> ((JButton) field("generateButton")).doClick());
		String pw = call(() -> ((JTextField) field("resultTF")).getText());
		// Passphrase words are joined with "-", so each part must be one of the three loaded
		// words.
		for (String word : pw.split("-")) assertTrue(Arrays.asList("alpha", "bravo", "charlie").contains(word), pw);

		chooseWordlist(single);
		// The refusal is reported in a message dialog; its OK button closes it.
		MessageDialog md = waitForWindow(MessageDialog.class);
		edt(() -> find(md, JButton.class).doClick());
		waitFor(() -> !md.isShowing());
		// Refusing the one-word file also drops the list loaded before it, and the label goes back
		// to a single blank.
		assertNull(field("customWordlist"));
		assertEquals(" ", call(() -> ((JLabel) field("wordlistLabel")).getText()));
	}

	/** Clicks "Load..." and picks the file in the chooser it opens. */
	private void chooseWordlist(File file) throws Exception {
		// Uses invokeLater because the chooser is modal and would hold invokeAndWait until it
		// closed; the lambda wraps the checked exception from field.
		SwingUtilities.invokeLater(() -> { try { ((JButton) field("wordlistLoadButton")).doClick(); } catch (Exception e) { throw new RuntimeException(e); } });
		Window chooserWindow = waitForWindow(javax.swing.JDialog.class, JFileChooser.class);
		JFileChooser chooser = find(chooserWindow, JFileChooser.class);
		edt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
		waitFor(() -> !chooserWindow.isShowing());
		// The load itself runs after the chooser closes, on the event thread.
		edt(() -> { });
	}

	/**
	 * Reads both labels on the event thread; the strength must look like "<decimal number> bits –
	 * <one word>", with an en dash.
	 */
	private String assertGenerated(String what) throws Exception {
		String pw = call(() -> ((JTextField) field("resultTF")).getText());
		String strength = call(() -> ((JLabel) field("strengthLabel")).getText());
		assertFalse(pw.isEmpty(), what);
		assertTrue(strength.matches("[0-9.]+ bits \u2013 \\S+"), what + ": " + strength);
		return pw;
	}

	/**
	 * Reads a private field of the dialog by reflection, so renaming that field breaks these tests
	 * with NoSuchFieldException; the cast to T is unchecked and fails only where the value is
	 * used.
	 */
	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field f = PasswordGeneratorDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(dialog);
	}

	/**
	 * Lets edt bodies throw checked exceptions, which field does.
	 */
	private interface Action {
		void run() throws Exception;
	}

	private static void edt(Action a) throws Exception {
		call(() -> { a.run(); return null; });
	}

	/**
	 * invokeAndWait takes a Runnable, so the Callable's exception is stored and rethrown here as
	 * itself rather than being lost on the event thread.
	 */
	private static <T> T call(Callable<T> c) throws Exception {
		AtomicReference<T> out = new AtomicReference<>();
		AtomicReference<Exception> err = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try { out.set(c.call()); } catch (Exception e) { err.set(e); }
		});
		if (err.get() != null) throw err.get();
		return out.get();
	}

	/**
	 * Polls on the event thread every 50 ms and gives up with an AssertionError after 200 tries,
	 * about 10 s.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (call(condition)) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Only holding[0] is checked; with no holding class, any showing window of the type matches,
	 * and the first in Window.getWindows order wins.
	 */
	private static <W extends Window> W waitForWindow(Class<W> type, Class<?>... holding) throws Exception {
		AtomicReference<W> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && (holding.length == 0 || find(w, holding[0]) != null)) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/**
	 * Depth-first search that returns the first component of the type, testing a child before its
	 * descendants.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) return type.cast(x);
			if (x instanceof Container) {
				T r = find((Container) x, type);
				if (r != null) return r;
			}
		}
		return null;
	}
}
