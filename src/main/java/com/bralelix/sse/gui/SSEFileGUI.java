/*
 * The application's file window. It keeps a list of absolute paths gathered from choosers, drag
 * and drop and forwarded command lines, and turns the Encrypt, Decrypt and Tools actions into
 * jobs. Each action checks its input on the event thread, then gives runJob a FileTask for each
 * file. runJob runs the files in order on a SwingWorker while a Swing Timer copies the shared
 * MessageHandler's messages and percentage into the log and the progress bar. During a job every
 * component registered through starter is disabled, so no second job can be started from the
 * window. bootstrap is the entry point that lets a later start hand its paths to the running
 * window.
 */
package com.bralelix.sse.gui;

import com.bralelix.sse.CipherProvider;
import com.bralelix.sse.CryptFile;
import com.bralelix.sse.Encryptor;
import com.bralelix.sse.Helpers;
import com.bralelix.sse.MessageHandler;
import com.bralelix.sse.SingleInstance;
import com.bralelix.sse.components.MessageDialog;
import com.bralelix.sse.components.PasswordGeneratorDialog;
import com.bralelix.sse.components.PlaceholderPasswordField;
import com.bralelix.sse.dao.SettingsDataHolder;
import com.bralelix.sse.recovery.RecoveryContainer;
import com.bralelix.sse.recovery.RecoveryFiles;
import com.bralelix.sse.recovery.RecoveryParams;
import com.bralelix.sse.recovery.RecoveryScanEstimate;
import com.bralelix.sse.recovery.RecoveryThreads;
import com.bralelix.sse.recovery.RecoveryVerifier;
import com.bralelix.sse.recovery.RecoveryWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.TransferHandler;

/**
 * File encryptor window: encrypts files and folders to {@code .enc} files and back, and creates,
 * verifies and repairs {@code .recovery} files. It shows itself when constructed. All file work
 * runs on a worker thread while the log shows its messages and progress.
 */
public class SSEFileGUI extends JFrame {

	private static final long serialVersionUID = 1L;

	/** ZIP (Deflate) level preselected in the compression choice. */
	private static final int DEFAULT_COMPRESSION = 6;
	/** Level preselected when creating a recovery file. */
	private static final int DEFAULT_RECOVERY_FILE_LEVEL = 10;

	/** The window's settings file; the launcher reads the appearance from it at start. */
	private static final String SETTINGS_FILE = "ssefe.conf";
	/**
	 * Settings key holding one of the APPEARANCES values.
	 */
	private static final String SETTINGS_APPEARANCE = "SETTINGS_APPEARANCE";
	/**
	 * Menu order of the appearance choices; each value also completes the text key of its menu
	 * item.
	 */
	private static final String[] APPEARANCES = {"system", "light", "dark"};

	/** Names the single-instance lockfile shared by every start of the file window. */
	private static final String INSTANCE_KEY = "sse-file-encryptor";

	private final ResourceBundle textBundle = ResourceBundle.getBundle("res.SSEFileGUI", Locale.getDefault());
	/**
	 * Null when the settings file could not be read; every use checks for null first.
	 */
	private SettingsDataHolder settings;

	/** Folder of the last chooser pick, so the next chooser opens there. */
	private File lastDir;

	/**
	 * Holds absolute File objects, each at most once, because addFiles is the only method that
	 * adds to it.
	 */
	final DefaultListModel<File> fileModel = new DefaultListModel<File>();
	PlaceholderPasswordField passwordField;
	PlaceholderPasswordField confirmField;
	JComboBox<String> cipherCombo;
	JComboBox<String> compressionCombo;
	JSpinner recoverySpinner;
	JCheckBox outDirCheck;
	JTextField outDirField;
	/** Folder the .enc files go to when {@link #outDirCheck} is ticked. */
	File outputDir;
	JButton encryptButton;
	JButton decryptButton;
	JTextArea logArea;
	JProgressBar progressBar;
	/** Buttons and menu items that start work; disabled while a job runs. */
	private final List<Component> jobStarters = new ArrayList<Component>();

	/**
	 * Starts the file window for file arguments, or hands them to the window already running.
	 *
	 * @param args files and folders to list
	 * @return false when a running window took the arguments, so this process should end
	 */
	public static boolean bootstrap(String[] args) {
		// The running copy may have another working folder, so relative paths are resolved here.
		String[] paths = new String[args == null ? 0 : args.length];
		// A null args array gives an empty array, which still goes through the single-instance
		// check.
		for (int i = 0; i < paths.length; i++) paths[i] = new File(args[i]).getAbsolutePath();
		SingleInstance gate = new SingleInstance(INSTANCE_KEY);
		// Another window is running and has taken the paths, so this process opens no window.
		if (gate.sendToPrimaryIfRunning(paths)) {
			return false;
		}
		try {
			gate.becomePrimary();
		} catch (Exception e) {
			// Without the listener later starts open their own window; this one still works.
		}
		// The window is built and shown before the handler is set.
		final SSEFileGUI window = new SSEFileGUI(paths);
		gate.setHandler(new Consumer<String[]>() {
			public void accept(final String[] forwarded) {
				// The gate calls from its timer thread; the list belongs to the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						window.addPaths(forwarded);
						// Only the ICONIFIED bit is cleared: ICONIFIED | MAXIMIZED_BOTH becomes
						// MAXIMIZED_BOTH, so a maximised window comes back maximised.
						if ((window.getExtendedState() & Frame.ICONIFIED) != 0) {
							window.setExtendedState(window.getExtendedState() & ~Frame.ICONIFIED);
						}
						window.toFront();
					}
				});
			}
		});
		return true;
	}

	/**
	 * Builds the window and shows it.
	 *
	 * @param args paths to list; arguments that name no existing file or folder are ignored
	 */
	public SSEFileGUI(String[] args) {
		super();
		setTitle(textBundle.getString("ssefilegui.title"));
		try {
			// reload false shares the holder, and any unsaved values, with other users of this
			// file in the process.
			settings = SettingsDataHolder.getSettingsDataHolder(SETTINGS_FILE, false);
		} catch (Throwable t) {
			// Without settings the appearance choice and the generator's choices are not kept.
			settings = null;
		}
		init();
		if (args != null) addPaths(args);
	}

	private void init() {
		// Closing the window ends the process, including a job that is still running.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setJMenuBar(createMenuBar());

		// Set on the scroll pane as well as the list, so files dropped on the empty area below the
		// rows are accepted too.
		TransferHandler fileDrop = new TransferHandler() {
			private static final long serialVersionUID = 1L;

			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			public boolean importData(TransferSupport support) {
				// Checked again, so a transfer without a file list is refused instead of failing
				// the cast below.
				if (!canImport(support)) return false;
				try {
					List<?> dropped = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					List<File> files = new ArrayList<File>();
					for (Object o : dropped) files.add((File) o);
					addFiles(files);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		};

		// Final so the Remove listener can read its selection.
		final JList<File> fileList = new JList<File>(fileModel);
		fileList.setTransferHandler(fileDrop);
		JScrollPane listScroll = new JScrollPane(fileList);
		// An empty list has no row height to size itself by.
		listScroll.setPreferredSize(new Dimension(480, 150));
		listScroll.setTransferHandler(fileDrop);

		JPanel listButtons = new JPanel(new GridLayout(0, 1, 0, 4));
		listButtons.add(starter(button(textBundle.getString("ssefilegui.button.AddFiles"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseAndAdd(false);
			}
		})));
		listButtons.add(starter(button(textBundle.getString("ssefilegui.button.AddFolder"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseAndAdd(true);
			}
		})));
		listButtons.add(starter(button(textBundle.getString("ssefilegui.button.Remove"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] selected = fileList.getSelectedIndices();
				// From the end, so the remaining indices stay valid.
				for (int i = selected.length - 1; i >= 0; i--) fileModel.remove(selected[i]);
			}
		})));
		JPanel listButtonsTop = new JPanel(new BorderLayout());
		listButtonsTop.add(listButtons, BorderLayout.PAGE_START);

		JPanel files = new JPanel(new BorderLayout(6, 6));
		files.setBorder(Helpers.emptyBorderRelative(8, 8, 4, 8));
		files.add(new JLabel(textBundle.getString("ssefilegui.label.Files")), BorderLayout.PAGE_START);
		files.add(listScroll, BorderLayout.CENTER);
		files.add(listButtonsTop, BorderLayout.LINE_END);

		passwordField = new PlaceholderPasswordField(30);
		passwordField.setPlaceholder(textBundle.getString("ssefilegui.label.PasswordHint"));
		passwordField.setClearButtonEnabled(true);
		Helpers.keepLeftToRight(passwordField);
		confirmField = new PlaceholderPasswordField(30);
		confirmField.setPlaceholder(textBundle.getString("ssefilegui.label.ConfirmHint"));
		confirmField.setClearButtonEnabled(true);
		Helpers.keepLeftToRight(confirmField);

		cipherCombo = new JComboBox<String>(CipherProvider.ENCRYPTION_NAMES);
		// Entry i is the text for level i, and encrypt passes the selected index as the level:
		// index 6 means level 6.
		String[] levels = new String[10];
		for (int i = 0; i < levels.length; i++) levels[i] = String.valueOf(i);
		levels[0] += " (" + textBundle.getString("ssefilegui.compression.None") + ")";
		levels[9] += " (" + textBundle.getString("ssefilegui.compression.Best") + ")";
		compressionCombo = new JComboBox<String>(levels);
		compressionCombo.setSelectedIndex(DEFAULT_COMPRESSION);
		// Starts at 0 and is capped at RecoveryParams.MAX_LEVEL; its value goes to
		// setEmbeddedRecovery when encrypting.
		recoverySpinner = new JSpinner(new SpinnerNumberModel(0, 0, RecoveryParams.MAX_LEVEL, 1));

		outDirCheck = new JCheckBox(textBundle.getString("ssefilegui.label.OutputDir"));
		outDirField = new JTextField(textBundle.getString("ssefilegui.label.OutputBeside"), 24);
		// Read-only, so only the folder chooser can set outputDir and the field always shows
		// either that folder or the placeholder text.
		outDirField.setEditable(false);
		outDirCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking the box without a folder asks for one; cancelling unticks it again.
				if (outDirCheck.isSelected() && outputDir == null && !chooseOutputDir()) outDirCheck.setSelected(false);
				showOutputDir();
			}
		});
		JButton chooseOutDir = button(textBundle.getString("ssefilegui.button.Choose"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Picking a folder also ticks the box, so the choice takes effect at once.
				if (chooseOutputDir()) outDirCheck.setSelected(true);
				showOutputDir();
			}
		});

		JButton generateButton = button(textBundle.getString("ssefilegui.button.Generate"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openPasswordGenerator();
			}
		});

		JPanel controls = new JPanel(new GridBagLayout());
		controls.setBorder(Helpers.emptyBorderRelative(4, 8, 4, 8));
		// One constraints object serves every row, so each field changed for one cell has to be
		// reset before the next; addWide does that for its own changes.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 4, 3, 4);
		gbc.anchor = GridBagConstraints.LINE_START;

		// gridx is left RELATIVE, so each add goes to the next column of the current row.
		gbc.gridy = 0;
		controls.add(new JLabel(textBundle.getString("ssefilegui.label.Password")), gbc);
		addWide(controls, passwordField, gbc, 4);
		controls.add(generateButton, gbc);

		gbc.gridy = 1;
		controls.add(new JLabel(textBundle.getString("ssefilegui.label.Confirm")), gbc);
		addWide(controls, confirmField, gbc, 4);

		gbc.gridy = 2;
		controls.add(new JLabel(textBundle.getString("ssefilegui.label.Cipher")), gbc);
		controls.add(cipherCombo, gbc);
		controls.add(new JLabel(textBundle.getString("ssefilegui.label.Compression")), gbc);
		controls.add(compressionCombo, gbc);

		gbc.gridy = 3;
		controls.add(new JLabel(textBundle.getString("ssefilegui.label.Recovery")), gbc);
		JPanel recoveryRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		recoveryRow.add(recoverySpinner);
		recoveryRow.add(new JLabel(" " + textBundle.getString("ssefilegui.label.RecoveryUnit")));
		// The recovery row spans three columns, and the width goes back to 1 so the next row's
		// cells are single again.
		gbc.gridwidth = 3;
		controls.add(recoveryRow, gbc);
		gbc.gridwidth = 1;

		gbc.gridy = 4;
		controls.add(outDirCheck, gbc);
		addWide(controls, outDirField, gbc, 3);
		controls.add(chooseOutDir, gbc);

		encryptButton = starter(button(textBundle.getString("ssefilegui.button.Encrypt"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				encrypt();
			}
		}));
		decryptButton = starter(button(textBundle.getString("ssefilegui.button.Decrypt"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				decrypt();
			}
		}));
		encryptButton.setFont(encryptButton.getFont().deriveFont(Font.BOLD));
		decryptButton.setFont(decryptButton.getFont().deriveFont(Font.BOLD));
		// The affirmative action sits where the platform expects it.
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 4));
		if (Helpers.affirmativeButtonOnRight()) {
			actions.add(decryptButton);
			actions.add(encryptButton);
		} else {
			actions.add(encryptButton);
			actions.add(decryptButton);
		}
		gbc.gridy = 5;
		// Set last, because these changes persist in gbc: column 0 and a span of 6 centre the
		// action buttons under the whole grid.
		gbc.gridx = 0;
		gbc.gridwidth = 6;
		gbc.anchor = GridBagConstraints.CENTER;
		controls.add(actions, gbc);

		JPanel top = new JPanel(new BorderLayout());
		top.add(files, BorderLayout.CENTER);
		top.add(controls, BorderLayout.PAGE_END);

		logArea = new JTextArea(10, 60);
		logArea.setEditable(false);
		logArea.setLineWrap(true);
		logArea.setWrapStyleWord(true);
		logArea.setMargin(new Insets(4, 6, 4, 6));
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		// An empty string hides the percentage while no job runs, since a string-painted bar would
		// otherwise show "0%".
		progressBar.setString("");
		JPanel log = new JPanel(new BorderLayout(4, 4));
		log.setBorder(BorderFactory.createCompoundBorder(Helpers.emptyBorderRelative(4, 8, 8, 8),
				BorderFactory.createTitledBorder(textBundle.getString("ssefilegui.label.Log"))));
		log.add(new JScrollPane(logArea), BorderLayout.CENTER);
		log.add(progressBar, BorderLayout.PAGE_END);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, log);
		// Extra height is shared equally between the controls and the log.
		split.setResizeWeight(0.5);
		split.setBorder(null);
		add(split, BorderLayout.CENTER);

		try {
			setIconImage(Helpers.loadImageFromResource(SSEFileGUI.class, "pfe_mainicon", "png"));
		} catch (Exception e) {
			// A missing icon leaves the platform default.
		}

		pack();
		// Called after pack, so the window starts at its packed size but cannot be shrunk below
		// the scaled minimum.
		Helpers.setScaledMinimumSize(this, 640, 560);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu tools = new JMenu(textBundle.getString("ssefilegui.menu.Tools"));
		// Asks for a file, then for a level; cancelling either step starts nothing.
		tools.add(starter(menuItem(textBundle.getString("ssefilegui.menu.CreateRecovery"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile();
				if (f == null) return;
				Integer level = askRecoveryLevel();
				if (level != null) createRecovery(f, level);
			}
		})));
		tools.add(starter(menuItem(textBundle.getString("ssefilegui.menu.VerifyRecovery"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile();
				if (f != null) checkRecovery(f, false);
			}
		})));
		tools.add(starter(menuItem(textBundle.getString("ssefilegui.menu.RepairRecovery"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile();
				if (f != null) checkRecovery(f, true);
			}
		})));
		tools.addSeparator();
		JMenu appearance = new JMenu(textBundle.getString("ssefilegui.menu.Appearance"));
		// Without settings the menu marks "system"; the comparison ignores case, like the stored
		// value's other readers.
		String current = settings != null ? settings.getPersistentDataString(SETTINGS_APPEARANCE, "system") : "system";
		ButtonGroup group = new ButtonGroup();
		for (final String value : APPEARANCES) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(textBundle.getString("ssefilegui.appearance." + value));
			item.setSelected(value.equalsIgnoreCase(current));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setAppearance(value);
				}
			});
			group.add(item);
			appearance.add(item);
		}
		tools.add(appearance);
		bar.add(tools);
		return bar;
	}

	/** Adds the component over the given columns, taking the row's spare width. */
	private static void addWide(JPanel panel, Component c, GridBagConstraints gbc, int columns) {
		gbc.gridwidth = columns;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panel.add(c, gbc);
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
	}

	private static JButton button(String text, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		return b;
	}

	private static JMenuItem menuItem(String text, ActionListener l) {
		JMenuItem m = new JMenuItem(text);
		m.addActionListener(l);
		return m;
	}

	/**
	 * Registers c with setBusy and returns it, so it can wrap a component where it is created.
	 */
	private <T extends Component> T starter(T c) {
		jobStarters.add(c);
		return c;
	}

	/**
	 * Prefixes the key and replaces <1>, <2> and so on with the arguments: "Encrypting <1>" with
	 * "/a/b" becomes "Encrypting /a/b". A missing key throws MissingResourceException, and a null
	 * argument prints as "null".
	 */
	private String text(String key, Object... args) {
		String s = textBundle.getString("ssefilegui." + key);
		for (int i = 0; i < args.length; i++) s = s.replace("<" + (i + 1) + ">", String.valueOf(args[i]));
		return s;
	}

	// ==================== FILE LIST ====================

	/** Lists the paths that name an existing file or folder, each once. */
	void addPaths(String[] paths) {
		// Existence and duplicates are checked in addFiles, so paths that name nothing are dropped
		// there.
		List<File> files = new ArrayList<File>();
		for (String p : paths) files.add(new File(p));
		addFiles(files);
	}

	/** The listed entries, in list order. */
	private List<File> listedFiles() {
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < fileModel.getSize(); i++) files.add(fileModel.get(i));
		return files;
	}

	private void addFiles(List<File> files) {
		for (File f : files) {
			// Made absolute so a relative and an absolute spelling of the same path are listed
			// once. File equality compares path strings, so "a/../b" and "b" still count as
			// different entries.
			File abs = f.getAbsoluteFile();
			if (abs.exists() && !fileModel.contains(abs)) fileModel.addElement(abs);
		}
	}

	private void chooseAndAdd(boolean folders) {
		// A null lastDir opens the chooser in its default folder.
		JFileChooser chooser = new JFileChooser(lastDir);
		chooser.setFileSelectionMode(folders ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		chooser.setDialogTitle(textBundle.getString(folders ? "ssefilegui.button.AddFolder" : "ssefilegui.button.AddFiles"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File[] chosen = chooser.getSelectedFiles();
		// Some choosers fill only the single selection even in multi-selection mode.
		if (chosen.length == 0 && chooser.getSelectedFile() != null) chosen = new File[] {chooser.getSelectedFile()};
		addFiles(Arrays.asList(chosen));
		// The next chooser opens where the first picked entry lives.
		if (chosen.length > 0) lastDir = chosen[0].getAbsoluteFile().getParentFile();
	}

	private File chooseFile() {
		// The chosen file's folder becomes lastDir, shared with the Add buttons' chooser.
		File f = Helpers.showOpenFileDialog(this, lastDir, textBundle.getString("ssefilegui.recovery.ChooseFile"), "*");
		if (f != null) lastDir = f.getAbsoluteFile().getParentFile();
		return f;
	}

	/** @return true when a folder was chosen */
	private boolean chooseOutputDir() {
		// Opens at the current output folder, or at the last chooser folder when none is set.
		JFileChooser chooser = new JFileChooser(outputDir != null ? outputDir : lastDir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(textBundle.getString("ssefilegui.label.OutputDir"));
		// On cancel outputDir keeps its previous value, which may be null.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) return false;
		outputDir = chooser.getSelectedFile().getAbsoluteFile();
		return true;
	}

	private void showOutputDir() {
		// Shows the folder only when the box is ticked and a folder is known; otherwise it shows
		// the "beside the file" text.
		outDirField.setText(outDirCheck.isSelected() && outputDir != null ? outputDir.getPath()
				: textBundle.getString("ssefilegui.label.OutputBeside"));
	}

	// ==================== ENCRYPT / DECRYPT ====================

	/** Encrypts every listed entry to {@code <name>.enc}, beside it or in the chosen folder. */
	void encrypt() {
		// A snapshot taken on the event thread, because the worker must not touch the list model.
		final List<File> files = listedFiles();
		if (files.isEmpty()) {
			showError(text("error.NoFiles"));
			return;
		}
		// Both arrays are wiped in the finally block on every return path, including the early
		// error returns.
		char[] password = passwordField.getPassword();
		char[] confirmation = confirmField.getPassword();
		try {
			if (password.length == 0) {
				showError(text("error.EmptyPassword"));
				return;
			}
			// A typo in the password would lock the files away for good, so it must be typed twice.
			if (!Arrays.equals(password, confirmation)) {
				showError(text("error.PasswordMismatch"));
				return;
			}
			// The cipher combo lists ENCRYPTION_NAMES, so its index picks the matching entry of
			// ENCRYPTION_CODES; the compression index is the level itself.
			final Encryptor encryptor = new Encryptor(password, CipherProvider.ENCRYPTION_CODES[cipherCombo.getSelectedIndex()],
					compressionCombo.getSelectedIndex(), true);
			encryptor.setEmbeddedRecovery((Integer) recoverySpinner.getValue(), (int) RecoveryParams.DEFAULT_SEGMENT_BYTES_PC);
			// Read now, on the event thread, so changing the box during a job does not affect the
			// files already queued.
			final File outDir = outDirCheck.isSelected() ? outputDir : null;
			runJob(files, new FileTask() {
				public void run(File f, MessageHandler mh) throws Exception {
					mh.addMessage(text("log.Encrypting", f.getPath()));
					// With no output folder chosen, each .enc file goes beside its source.
					encryptor.zipAndEncryptFile(f, null, mh, outDir != null ? outDir : f.getParentFile(), new ArrayList<Object>());
				}
			}, encryptor);
		} finally {
			// The engine keeps its own copy.
			Arrays.fill(password, '\0');
			Arrays.fill(confirmation, '\0');
		}
	}

	/**
	 * Decrypts every listed {@code .enc} file into its own folder, repairing damage from its
	 * embedded recovery data on the way; other entries are skipped.
	 */
	void decrypt() {
		final List<File> encFiles = new ArrayList<File>();
		for (File f : listedFiles()) {
			// Only regular files ending in .enc, in any case, are decrypted; folders and other
			// files are logged right away, which is allowed because no job is running yet.
			if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".enc")) encFiles.add(f);
			else log(text("log.Skipped", f.getPath()));
		}
		if (encFiles.isEmpty()) {
			// An empty list and a list with no .enc files get different messages.
			showError(text(fileModel.isEmpty() ? "error.NoFiles" : "error.NoEncFiles"));
			return;
		}
		// Only the first password field is read; the confirmation field plays no part in
		// decryption.
		char[] password = passwordField.getPassword();
		try {
			if (password.length == 0) {
				showError(text("error.EmptyPassword"));
				return;
			}
			// Cipher, KDF and compression are read from each file, so the constructor's choices
			// do not matter here.
			final Encryptor encryptor = new Encryptor(password, 0, 0, true);
			encryptor.setRecoveryDetection(true);
			runJob(encFiles, new FileTask() {
				public void run(File f, MessageHandler mh) throws Exception {
					mh.addMessage(text("log.Decrypting", f.getPath()));
					// Output always goes to the .enc file's own folder; the output-folder choice
					// is not used.
					encryptor.unzipAndDecryptFile(new CryptFile(f.getAbsolutePath()), mh, f.getParentFile(), new ArrayList<Object>());
				}
			}, encryptor);
		} finally {
			Arrays.fill(password, '\0');
		}
	}

	// ==================== RECOVERY FILES ====================

	/** Asks for the level of a new recovery file; null when cancelled. */
	private Integer askRecoveryLevel() {
		// Starts at DEFAULT_RECOVERY_FILE_LEVEL, within RecoveryParams.MIN_LEVEL..MAX_LEVEL.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(DEFAULT_RECOVERY_FILE_LEVEL, RecoveryParams.MIN_LEVEL, RecoveryParams.MAX_LEVEL, 1));
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.add(new JLabel(text("recovery.LevelPrompt")), BorderLayout.PAGE_START);
		panel.add(spinner, BorderLayout.CENTER);
		int answer = JOptionPane.showConfirmDialog(this, panel, text("recovery.LevelTitle"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// Cancel and closing the dialog both give null, which the caller treats as "do nothing".
		return answer == JOptionPane.OK_OPTION ? (Integer) spinner.getValue() : null;
	}

	/** Writes {@code <file>.recovery} beside the file. */
	void createRecovery(File file, final int level) {
		// A one-file job; no encryptor is passed because nothing needs wiping.
		runJob(Arrays.asList(file.getAbsoluteFile()), new FileTask() {
			public void run(File f, final MessageHandler mh) throws Exception {
				// The length is read once, and progress is measured as source bytes done out of
				// it.
				final long length = f.length();
				long segmentCap = RecoveryParams.DEFAULT_SEGMENT_BYTES_PC;
				RecoveryParams params = RecoveryParams.choose(length, level, segmentCap);
				// The thread count follows the segment size that choose picked for this length and
				// level.
				int threads = RecoveryThreads.forEncoding(params.segmentBytes, level);
				File recovery = RecoveryFiles.recoveryFileFor(f);
				mh.addMessage(text("log.CreatingRecovery", f.getPath(), level, RecoveryThreads.describe(threads, true)));
				long written = RecoveryFiles.create(f, recovery, level, segmentCap, new RecoveryWriter.Progress() {
					public boolean onProgress(long sourceBytesDone, long segmentsDone) {
						// Reports against the length read at the start, so progress is shown as a
						// percentage of the source file.
						mh.setProgress(sourceBytesDone, length);
						return true;
					}
				}, threads);
				mh.addMessage(text("log.RecoveryCreated", recovery.getPath(), written));
			}
		}, null);
	}

	/**
	 * Verifies a file against its recovery file (either may be given) and, when {@code repair} is
	 * set and the file is damaged, repairs it in place, keeping the damaged original.
	 */
	void checkRecovery(File any, final boolean repair) {
		runJob(Arrays.asList(any.getAbsoluteFile()), new FileTask() {
			public void run(File f, final MessageHandler mh) throws Exception {
				// Either the data file or its recovery file may be given; pair resolves both.
				File[] pair = RecoveryFiles.pair(f);
				File data = pair[0];
				File recovery = pair[1];
				// The recovery file is checked first, so its absence gets the localised message
				// naming both files; a missing data file reports only its path.
				if (!recovery.isFile()) throw new FileNotFoundException(text("error.NoRecoveryFile", data.getName(), recovery.getName()));
				if (!data.isFile()) throw new FileNotFoundException(data.getPath());
				RecoveryContainer container = RecoveryFiles.read(recovery);
				int threads = RecoveryThreads.forVerification();
				mh.addMessage(text("log.Verifying", data.getPath(), recovery.getName(), RecoveryThreads.describe(threads, true)));
				// Non-zero only when bytes are missing and a scan must find where the rest moved.
				double seconds = RecoveryScanEstimate.secondsFor(data, container, data.length());
				if (seconds > 0) {
					mh.addMessage(text("log.ScanHint", RecoveryScanEstimate.humanTime(seconds, text("time.Seconds"),
							text("time.Minutes"), text("time.Hours"))));
				}
				RecoveryVerifier.Progress progress = new RecoveryVerifier.Progress() {
					public boolean onProgress(long done, long total) {
						// The same callback serves verification and repair, so the bar starts
						// again from 0 for the repair step.
						mh.setProgress(done, total);
						return true;
					}
				};
				RecoveryVerifier.Report report = RecoveryFiles.verify(data, recovery, progress, threads);
				if (report.isIntact()) {
					mh.addMessage(text("log.Intact", data.getName()));
					// An intact file ends the task here in both verify and repair mode.
					return;
				}
				mh.addMessage(text("log.Damaged", data.getName(), report.damagedBlocks, report.missingBlocks,
						report.damagedRecoveryBlocks));
				// Thrown so runJob logs the failure and includes this file in the closing error
				// dialog.
				if (!report.repairable) throw new IOException(text("log.NotRepairable", data.getName()));
				mh.addMessage(text("log.Repairable"));
				// Verify mode stops after reporting that repair is possible.
				if (!repair) return;
				// Returns the kept damaged copy, whose name goes into the log.
				File damaged = RecoveryFiles.repairInPlace(data, recovery, report, progress,
						RecoveryThreads.forRepair(container.nominalSegmentBytes));
				mh.addMessage(text("log.Repaired", data.getName(), report.damagedBlocks, damaged.getName()));
			}
		}, null);
	}

	// ==================== SETTINGS ====================

	void openPasswordGenerator() {
		// settings may be null here; it is passed on as it is.
		new PasswordGeneratorDialog(this, settings, new PasswordGeneratorDialog.PasswordConsumer() {
			public void usePassword(char[] password) {
				String p = new String(password);
				// Both fields get the password, so encrypt's confirmation check passes for a
				// generated password.
				passwordField.setText(p);
				confirmField.setText(p);
				// The array the generator handed over is cleared once the text is in both fields.
				Arrays.fill(password, '\0');
			}
		}).showDialog();
	}

	/** Saves the appearance for the next start and applies it to the open windows now. */
	private void setAppearance(String value) {
		if (settings != null) {
			settings.addOrReplacePersistentDataObject(SETTINGS_APPEARANCE, value);
			try {
				settings.save();
			} catch (IOException e) {
				// The exception text is escaped because the error dialog renders HTML.
				showError(text("error.Settings") + "<br/>" + Helpers.escapeHTML(String.valueOf(e.getLocalizedMessage())));
			}
		}
		// The look and feel is applied even when saving failed, and every open window, dialogs
		// included, is refreshed to use it.
		Helpers.applyModernLookAndFeel(value);
		for (Window w : Window.getWindows()) SwingUtilities.updateComponentTreeUI(w);
	}

	// ==================== PLUMBING ====================

	/** Work on one entry, run on the worker thread; it reports through {@code mh}. */
	private interface FileTask {
		/**
		 * Runs on the worker thread, so it must report through mh and not touch Swing components.
		 */
		void run(File f, MessageHandler mh) throws Exception;
	}

	private void log(String message) {
		// Must run on the event thread; it is called from decrypt before a job starts and from the
		// poll timer.
		logArea.append(message + "\n");
		// Moves the caret to the end so the log scrolls to the newest line.
		logArea.setCaretPosition(logArea.getDocument().getLength());
	}

	/**
	 * Runs the task for each file on a worker thread. A failing file does not stop the others;
	 * the failures are shown together at the end. The log follows the job's MessageHandler.
	 *
	 * @param encryptor wiped when the job ends; may be null
	 */
	private void runJob(final List<File> files, final FileTask task, final Encryptor encryptor) {
		// A new handler for each job, so messages and progress never mix between jobs.
		final MessageHandler mh = new MessageHandler();
		// Filled on the worker thread and read in done(), which runs after it, so it needs no lock.
		final List<String> failures = new ArrayList<String>();
		final ActionListener showProgress = new ActionListener() {
			// Counts the messages already in the log. getMessages returns the whole list oldest
			// first, so only the new tail is appended: with 3 shown and 5 available, messages 3
			// and 4 are logged.
			private int shown;

			public void actionPerformed(ActionEvent e) {
				List<String> messages = mh.getMessages();
				for (; shown < messages.size(); shown++) log(messages.get(shown));
				int percent = mh.getProgressPercent();
				progressBar.setValue(percent);
				progressBar.setString(percent + " %");
			}
		};
		// A Swing Timer fires on the event thread, so the log and bar updates happen on the right
		// thread.
		final Timer poll = new Timer(150, showProgress);
		// Disabled before the worker starts, so a second job cannot be started from a quick double
		// click.
		setBusy(true);
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			protected Void doInBackground() {
				int ok = 0;
				try {
					for (File f : files) {
						try {
							task.run(f, mh);
							ok++;
						} catch (Exception e) {
							// Exceptions without a message fall back to their class name, for
							// example "NullPointerException".
							String detail = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName();
							mh.addMessage(text("log.Failed", f.getName(), detail));
							failures.add(f.getName() + ": " + detail);
						}
					}
					// A summary of successes and failures is added only when the job had more than
					// one file.
					if (files.size() > 1) mh.addMessage(text("log.Done", ok, files.size() - ok));
				} finally {
					// In finally, so the keys are wiped even when an Error escapes the loop.
					if (encryptor != null) encryptor.wipeMasterKeys();
				}
				return null;
			}

			protected void done() {
				// The timer is stopped before the last read, so no tick runs after the bar has
				// been reset.
				poll.stop();
				// One last read, so messages written after the final tick are shown too.
				showProgress.actionPerformed(null);
				// The bar goes back to its idle look of 0 with no text.
				progressBar.setValue(0);
				progressBar.setString("");
				setBusy(false);
				// Per-file failures were already logged; the dialog appears only when at least one
				// file failed.
				if (failures.isEmpty()) return;
				StringBuilder sb = new StringBuilder(text("error.Failed"));
				// File names and messages are escaped because the dialog renders HTML.
				for (String f : failures) sb.append("<br/>").append(Helpers.escapeHTML(f));
				showError(sb.toString());
			}
		};
		// The timer is started before the worker runs, so progress is shown from the first
		// message.
		poll.start();
		worker.execute();
	}

	private void setBusy(boolean on) {
		// Applies the same enabled state to every registered starter button and menu item.
		for (Component c : jobStarters) c.setEnabled(!on);
	}

	private void showError(String message) {
		// Shows a modal error dialog owned by this window; the message is an HTML fragment.
		MessageDialog.showError(this, message);
	}
}
