/*
 * Drives SSEFileGUI end to end on the Swing event thread. Tests fill the file list and password
 * fields, click encrypt or decrypt, wait until the buttons are enabled again, then check the files
 * on disk, the log text and any MessageDialog shown. One static temp home holds the settings file
 * for all tests, while each test keeps its data in its own temp folder. Windows that open modally
 * are started via invokeLater so the test thread stays free to poll them.
 */
package com.bralelix.sse.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralelix.sse.components.MessageDialog;
import com.bralelix.sse.components.PasswordGeneratorDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Window tests: they need a display (run under Xvfb). */
class SSEFileGUITest {

	@TempDir
	File tmp;

	/** Holds ssefe.conf, which the password generator writes when it closes. */
	@TempDir
	static File home;
	/**
	 * user.home as it was before this class ran; restored after all tests.
	 */
	private static String savedHome;

	private SSEFileGUI gui;

	@BeforeAll
	static void ownSettingsFolder() {
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
	}

	@AfterAll
	static void restoreSettingsFolder() {
		System.setProperty("user.home", savedHome);
	}

	@BeforeEach
	void needsDisplay() {
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	/** Every window goes, a dialog a failed test left open included, so none outlives the test. */
	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	@Test
	void encryptsAndDecryptsAFileAndAFolderThroughAChosenFolder() throws Exception {
		File file = write(new File(tmp, "a.bin"), 30000);
		File folder = new File(tmp, "dir");
		write(new File(folder, "sub/b.txt"), 100);
		write(new File(folder, "c.txt"), 5);
		File out = new File(tmp, "out");
		out.mkdir();
		// "--not-a-file" names no existing path and is left out, so only the file and the folder
		// enter the list.
		open(file.getPath(), folder.getPath(), "--not-a-file");
		assertEquals(2, gui.fileModel.size());
		edt(() -> {
			gui.passwordField.setText("pw");
			gui.confirmField.setText("pw");
			gui.cipherCombo.setSelectedIndex(5); // Threefish-1024
			// outputDir is set directly and switched on by outDirCheck, so both outputs land in
			// out instead of beside their sources.
			gui.outputDir = out;
			gui.outDirCheck.setSelected(true);
		});
		run(gui.encryptButton);
		// A file gets ".enc" appended; the folder becomes the single file dir.enc, which decrypts
		// back to a folder with its subfolder.
		File encFile = new File(out, "a.bin.enc");
		File encFolder = new File(out, "dir.enc");
		assertTrue(encFile.isFile() && encFolder.isFile(), gui.logArea.getText());

		edt(() -> {
			gui.fileModel.clear();
			// The plain a.bin is in the decrypt list too, and run still requires that no error
			// dialog appears.
			gui.addPaths(new String[] {encFile.getPath(), encFolder.getPath(), file.getPath()});
			// Decryption succeeds with the confirmation empty, so it is not compared there.
			gui.confirmField.setText("");
		});
		run(gui.decryptButton);
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(out, "a.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(folder, "sub/b.txt").toPath()),
				Files.readAllBytes(new File(out, "dir/sub/b.txt").toPath()));
		assertTrue(new File(out, "dir/c.txt").isFile());
		assertTrue(gui.logArea.getText().contains("a.bin"), gui.logArea.getText());
	}

	@Test
	void refusesAConfirmationThatDiffers() throws Exception {
		File file = write(new File(tmp, "a.bin"), 10);
		open(file.getPath());
		edt(() -> {
			gui.passwordField.setText("pw");
			gui.confirmField.setText("pX");
		});
		assertTrue(clickForError(gui.encryptButton).contains("differ"));
		// With no output folder set, output goes beside the source, so a missing a.bin.enc there
		// means nothing was written.
		assertFalse(new File(tmp, "a.bin.enc").exists());
	}

	@Test
	void generatorsUseFillsBothPasswordFields() throws Exception {
		open();
		// The generator dialog is modal, so it is opened via invokeLater and found by polling.
		SwingUtilities.invokeLater(() -> gui.openPasswordGenerator());
		waitFor(() -> generator() != null);
		java.lang.reflect.Field use = PasswordGeneratorDialog.class.getDeclaredField("useButton");
		use.setAccessible(true);
		edt(((JButton) use.get(generator()))::doClick);
		waitFor(() -> generator() == null);
		// Read only after the generator has closed and handed its password back to the window.
		String password = new String(gui.passwordField.getPassword());
		assertFalse(password.isEmpty());
		assertEquals(password, new String(gui.confirmField.getPassword()));
	}

	@Test
	void wrongPasswordShowsTheErrorAndWritesNothing() throws Exception {
		File file = write(new File(tmp, "a.bin"), 1000);
		open(file.getPath());
		edt(() -> {
			gui.passwordField.setText("right");
			gui.confirmField.setText("right");
		});
		run(gui.encryptButton);
		// Deleting the source lets the final check tell whether the failed decryption wrote a.bin.
		assertTrue(file.delete());
		edt(() -> {
			gui.fileModel.clear();
			gui.addPaths(new String[] {new File(tmp, "a.bin.enc").getPath()});
			gui.passwordField.setText("wrong");
		});
		// clickForError times out unless a MessageDialog shows up.
		assertTrue(clickForError(gui.decryptButton).contains("Wrong password"));
		assertFalse(file.exists());
	}

	@Test
	void repairsADamagedEncFromItsEmbeddedRecovery() throws Exception {
		File file = write(new File(tmp, "a.bin"), 40000);
		byte[] original = Files.readAllBytes(file.toPath());
		open(file.getPath());
		edt(() -> {
			gui.passwordField.setText("pw");
			gui.confirmField.setText("pw");
			// A recovery setting of 10 makes the .enc carry recovery data that can undo the
			// flipped byte.
			gui.recoverySpinner.setValue(10);
		});
		run(gui.encryptButton);
		File enc = new File(tmp, "a.bin.enc");
		// Corrupts a single byte near the start of the .enc.
		flipByte(enc, 3);
		assertTrue(file.delete());
		edt(() -> {
			gui.fileModel.clear();
			gui.addPaths(new String[] {enc.getPath()});
		});
		run(gui.decryptButton);
		assertTrue(gui.logArea.getText().contains("repaired"), gui.logArea.getText());
		assertArrayEquals(original, Files.readAllBytes(file.toPath()));
		// The damaged input is kept with ".damaged" appended, next to the repaired output, which
		// matches the original bytes.
		assertTrue(new File(tmp, "a.bin.enc.damaged").isFile());
	}

	@Test
	void createsVerifiesAndRepairsARecoveryFile() throws Exception {
		File file = write(new File(tmp, "data.bin"), 50000);
		byte[] original = Files.readAllBytes(file.toPath());
		open();
		// Each call is followed by waitIdle, which assumes the call disables the buttons until its
		// job ends; the recovery file is named after the data file plus ".recovery".
		edt(() -> gui.createRecovery(file, 10));
		waitIdle();
		File recovery = new File(tmp, "data.bin.recovery");
		assertTrue(recovery.isFile(), gui.logArea.getText());

		flipByte(file, 20000);
		// With false, the check only reports: the log says the file can be repaired, and no
		// .damaged copy is made.
		edt(() -> gui.checkRecovery(recovery, false));
		waitIdle();
		assertTrue(gui.logArea.getText().contains("can be repaired"), gui.logArea.getText());
		assertFalse(new File(tmp, "data.bin.damaged").exists());

		// Given the data file rather than the .recovery file, the check with true still repairs it
		// in place and keeps the damaged bytes in data.bin.damaged.
		edt(() -> gui.checkRecovery(file, true));
		waitIdle();
		assertArrayEquals(original, Files.readAllBytes(file.toPath()));
		assertTrue(new File(tmp, "data.bin.damaged").isFile(), gui.logArea.getText());
	}

	@Test
	void aSecondStartHandsItsFilesToTheRunningWindow() throws Exception {
		File a = write(new File(tmp, "a.txt"), 10);
		File b = write(new File(tmp, "b.txt"), 10);
		// The lockfile goes to java.io.tmpdir as read when the gate is made, so both starts share
		// this test's folder and no other running copy.
		String savedTmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getPath());
		try {
			// bootstrap runs on the event thread and must return true for this first start.
			edt(() -> assertTrue(SSEFileGUI.bootstrap(new String[] {a.getPath()})));
		} finally {
			System.setProperty("java.io.tmpdir", savedTmp);
		}
		// bootstrap does not return its window, so the window is picked out among the showing
		// ones.
		for (Window w : Window.getWindows()) {
			if (w instanceof SSEFileGUI && w.isShowing()) gui = (SSEFileGUI) w;
		}
		assertEquals(1, gui.fileModel.size());

		// The second start reads its appearance from the same test home, not the user's.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + tmp.getPath(),
				"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "com.bralelix.sse.launcher.MainLauncher",
				a.getPath(), b.getPath()).redirectErrorStream(true).start();
		// The child JVM reuses this JVM's java binary and class path, so it runs the same code.
		// Its output is read to the end before waiting, so a full pipe cannot stall it, and the
		// output becomes the failure message on a non-zero exit.
		String output = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), output);
		// a was already listed, so only b is added: the list grows from 1 to 2, with b at index 1
		// as an absolute file.
		waitFor(() -> gui.fileModel.size() == 2);
		assertEquals(b.getAbsoluteFile(), gui.fileModel.get(1));
	}

	// ---- helpers

	private void open(String... args) throws Exception {
		SwingUtilities.invokeAndWait(() -> gui = new SSEFileGUI(args));
	}

	/**
	 * Random is seeded with the size, so a file of a given size always has the same bytes; parent
	 * folders are created first.
	 */
	private static File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * XOR with 0x5A always changes the byte, for example 0x00 becomes 0x5A.
	 */
	private static void flipByte(File f, long pos) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(pos);
			int b = raf.read();
			raf.seek(pos);
			raf.write(b ^ 0x5A);
		}
	}

	/** Clicks a button that starts a job and waits for the job to end without an error. */
	private void run(JButton button) throws Exception {
		edt(button::doClick);
		waitIdle();
		// A MessageDialog still showing counts as a failure, with the log as the message.
		assertTrue(findError() == null, gui.logArea.getText());
	}

	/** Waits until the job has ended: the window enables its buttons again when it has. */
	private void waitIdle() throws Exception {
		// Relies on the click having disabled encryptButton before doClick returned through
		// invokeAndWait; otherwise this wait ends at once.
		waitFor(() -> gui.encryptButton.isEnabled());
		// Lets done() finish showing the last messages.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Clicks a button whose action ends in an error dialog; returns the dialog text and closes it. */
	private String clickForError(JButton button) throws Exception {
		// The dialog is modal, so the click is not waited for.
		SwingUtilities.invokeLater(button::doClick);
		waitFor(() -> findError() != null);
		MessageDialog dialog = findError();
		// The first label with text, found depth-first, is taken as the message.
		String text = labelText(dialog.getContentPane());
		SwingUtilities.invokeAndWait(dialog::dispose);
		return text;
	}

	/**
	 * The first showing generator dialog, or null once it has closed.
	 */
	private static PasswordGeneratorDialog generator() {
		for (Window w : Window.getWindows()) {
			if (w instanceof PasswordGeneratorDialog && w.isShowing()) return (PasswordGeneratorDialog) w;
		}
		return null;
	}

	private static MessageDialog findError() {
		for (Window w : Window.getWindows()) {
			if (w instanceof MessageDialog && w.isShowing()) return (MessageDialog) w;
		}
		return null;
	}

	private static String labelText(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null) return ((JLabel) child).getText();
			if (child instanceof Container) {
				String t = labelText((Container) child);
				if (t != null) return t;
			}
		}
		return null;
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Unlike the event-thread helpers, this evaluates the condition on the test thread, every 50
	 * ms for up to 60 s.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
