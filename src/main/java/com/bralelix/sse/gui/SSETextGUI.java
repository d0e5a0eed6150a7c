/*
 * Turns the text area's message into ciphertext or back, with the password, cipher, compression
 * codec and output form chosen below it, and hides a text or file in a carrier image or extracts
 * it from a JPEG. Each of these actions reads the password and the choices on the event thread. It
 * then hands a job to runInBackground, which runs the job on a SwingWorker behind a wait dialog,
 * zeroes the password array and passes the result back to the event thread.
 * Encryptor.altCompression and Encryptor.textCompressionCodec are static state that this window
 * sets before the engine runs. lastDir is shared by every file chooser and moves only after a
 * successful pick or write.
 */
package com.bralelix.sse.gui;

import com.bralelix.sse.CipherProvider;
import com.bralelix.sse.Encryptor;
import com.bralelix.sse.Helpers;
import com.bralelix.sse.KEMDataModel;
import com.bralelix.sse.components.FilePayloadInspector;
import com.bralelix.sse.components.MessageDialog;
import com.bralelix.sse.components.PasswordGeneratorDialog;
import com.bralelix.sse.components.PlaceholderPasswordField;
import com.bralelix.sse.components.SteganogramDetailEditor;
import com.bralelix.sse.components.SteganogramEditorResult;
import com.bralelix.sse.components.WaitDialog;
import com.bralelix.sse.compress.KanziCompressionPlugin;
import com.bralelix.sse.dao.SettingsDataHolder;
import com.bralelix.steganography.stego.EncryptedUrlBuilder;
import com.bralelix.steganography.stego.PayloadHelper;
import com.bralelix.steganography.stego.Steganogram;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Text encryptor window: encrypts and decrypts a message with a password and hosts the password
 * generator, the ML-KEM editor and the steganogram tools. It shows itself when constructed.
 */
public class SSETextGUI extends JFrame {

	private static final long serialVersionUID = 1L;

	/** {@link Encryptor#textCompressionCodec} values, in the order the choice lists them. */
	private static final int[] COMPRESSION_CODECS = {1, 2};
	/**
	 * Index-matched with COMPRESSION_CODECS: choosing "Kanzi" (index 1) makes processText send
	 * codec 2, so both arrays must keep the same length and order.
	 */
	private static final String[] COMPRESSION_NAMES = {"LZMA", "Kanzi"};

	/** Output choice indices; the one between them is Base62. */
	static final int OUTPUT_BASE64 = 0;
	/**
	 * These indices follow the order of the strings given to outputCombo in init; index 1 matches
	 * neither constant, so encryptText returns plain Base62 for it.
	 */
	static final int OUTPUT_LINK = 2;

	/** The window's own settings file; the password generator keeps its choices there. */
	private static final String SETTINGS_FILE = "ssete.conf";

	/**
	 * getBundle throws MissingResourceException if either bundle is absent, so construction fails
	 * before any component is built.
	 */
	private final ResourceBundle textBundle = ResourceBundle.getBundle("res.SSETextGUI", Locale.getDefault());
	private final ResourceBundle coreBundle = ResourceBundle.getBundle("rescore.SSEBaseEngineText", Locale.getDefault());
	/**
	 * Null when loading failed; it is only handed on to PasswordGeneratorDialog.
	 */
	private SettingsDataHolder settings;

	/** Folder of the last image chosen or saved, so the next chooser opens there. */
	private File lastDir;

	/**
	 * These components are read when a button is pressed, so a job always uses whatever is
	 * selected at that moment.
	 */
	JTextArea textArea;
	PlaceholderPasswordField passwordField;
	JComboBox<String> cipherCombo;
	JComboBox<String> compressionCombo;
	JComboBox<String> outputCombo;
	JButton encryptButton;
	JButton decryptButton;

	/**
	 * Builds the window and shows it.
	 */
	public SSETextGUI() {
		super();
		setTitle(textBundle.getString("ssetextgui.title"));
		// The Kanzi codec is reached only through this static hook, so it is set before any
		// encryption can run.
		Encryptor.altCompression = new KanziCompressionPlugin();
		try {
			settings = SettingsDataHolder.getSettingsDataHolder(SETTINGS_FILE, true);
		} catch (Throwable t) {
			// Without settings the password generator simply does not remember its choices.
			settings = null;
		}
		init();
	}

	private void init() {
		// Closing this window ends the whole program.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setJMenuBar(createMenuBar());

		textArea = new JTextArea(14, 60);
		// Wrapping at any character rather than at words lets long unbroken ciphertext wrap
		// instead of stretching one line.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(false);
		textArea.setMargin(new Insets(6, 6, 6, 6));
		Helpers.applyUnicodeFontIfCompatible(textArea);
		JScrollPane textScroll = new JScrollPane(textArea);

		JPanel textButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 2));
		textButtons.add(button(textBundle.getString("ssetextgui.text.Copy"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = textArea.getText();
				// An empty text is not copied, so the clipboard keeps its previous content.
				if (!text.isEmpty()) {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
				}
			}
		}));
		textButtons.add(button(textBundle.getString("ssetextgui.text.Paste"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// getData throws when the clipboard holds no text; replaceSelection inserts at
					// the caret or over the selected text.
					String clip = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
					if (clip != null) textArea.replaceSelection(clip);
				} catch (Exception ignored) {
					// Clipboard without text: nothing to paste.
				}
			}
		}));
		textButtons.add(button(textBundle.getString("ssetextgui.label.CleanButton"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the text is cleared; the password and the choices stay.
				textArea.setText("");
			}
		}));

		JPanel center = new JPanel(new BorderLayout());
		center.setBorder(Helpers.emptyBorderRelative(8, 8, 0, 8));
		center.add(textScroll, BorderLayout.CENTER);
		center.add(textButtons, BorderLayout.SOUTH);

		passwordField = new PlaceholderPasswordField(30);
		passwordField.setPlaceholder(textBundle.getString("ssetextgui.label.PasswordHint"));
		passwordField.setClearButtonEnabled(true);
		Helpers.keepLeftToRight(passwordField);

		// processText maps this combo's index through CipherProvider.ENCRYPTION_CODES, so that
		// array must line up with ENCRYPTION_NAMES.
		cipherCombo = new JComboBox<String>(CipherProvider.ENCRYPTION_NAMES);
		compressionCombo = new JComboBox<String>(COMPRESSION_NAMES);
		// The order here defines OUTPUT_BASE64 = 0, Base62 = 1 and OUTPUT_LINK = 2.
		outputCombo = new JComboBox<String>(new String[] {"Base64", "Base62", textBundle.getString("ssetextgui.label.OutputLink")});

		encryptButton = button(textBundle.getString("ssetextgui.button.Encrypt"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				processText(true);
			}
		});
		decryptButton = button(textBundle.getString("ssetextgui.button.Decrypt"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				processText(false);
			}
		});
		encryptButton.setFont(encryptButton.getFont().deriveFont(Font.BOLD));
		decryptButton.setFont(decryptButton.getFont().deriveFont(Font.BOLD));

		JPanel controls = new JPanel(new GridBagLayout());
		controls.setBorder(Helpers.emptyBorderRelative(4, 8, 8, 8));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 4, 3, 4);
		gbc.anchor = GridBagConstraints.LINE_START;

		gbc.gridy = 0;
		controls.add(new JLabel(textBundle.getString("ssetextgui.label.Password")), gbc);
		// The field spans five columns, so the label and the field cover the six cells of row 1,
		// and weightx 1 stretches the field with the window.
		gbc.gridwidth = 5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		controls.add(passwordField, gbc);

		gbc.gridy = 1;
		// Reset so that the labels and combos in row 1 keep their preferred size; gridx stays
		// RELATIVE, so each add goes into the next column.
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		controls.add(new JLabel(textBundle.getString("ssetextgui.label.Cipher")), gbc);
		controls.add(cipherCombo, gbc);
		controls.add(new JLabel(textBundle.getString("ssetextgui.label.Compression")), gbc);
		controls.add(compressionCombo, gbc);
		controls.add(new JLabel(textBundle.getString("ssetextgui.label.Output")), gbc);
		controls.add(outputCombo, gbc);

		// The affirmative action sits where the platform expects it.
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 4));
		if (Helpers.affirmativeButtonOnRight()) {
			actions.add(decryptButton);
			actions.add(encryptButton);
		} else {
			actions.add(encryptButton);
			actions.add(decryptButton);
		}
		gbc.gridy = 2;
		// gridx must return to 0 because the earlier adds placed themselves relatively; a width of
		// 6 spans all of row 1's cells.
		gbc.gridx = 0;
		gbc.gridwidth = 6;
		gbc.anchor = GridBagConstraints.CENTER;
		controls.add(actions, gbc);

		add(center, BorderLayout.CENTER);
		add(controls, BorderLayout.SOUTH);

		try {
			setIconImage(Helpers.loadImageFromResource(SSETextGUI.class, "pte_mainicon", "png"));
		} catch (Exception e) {
			// A missing icon leaves the platform default.
		}

		// pack sizes the frame first, and the minimum size and centring are applied to that size
		// before the window is shown.
		pack();
		Helpers.setScaledMinimumSize(this, 640, 480);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();

		JMenu tools = new JMenu(textBundle.getString("ssetextgui.menu.Tools"));
		tools.add(menuItem(textBundle.getString("ssetextgui.menu.PasswordGenerator"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openPasswordGenerator();
			}
		}));
		tools.add(menuItem(textBundle.getString("ssetextgui.menu.KEM"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openKEMEditor();
			}
		}));
		bar.add(tools);

		JMenu stego = new JMenu(textBundle.getString("ssetextgui.menu.Steganography"));
		stego.add(menuItem(textBundle.getString("ssetextgui.menu.HideText"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any of these formats can be a carrier, but Extract offers only JPEG, since
				// saveSteganogram always writes a .jpg or .jpeg file.
				File carrier = chooseImage(textBundle.getString("ssetextgui.stego.ImageFiles"), "jpg", "jpeg", "png", "bmp", "gif");
				// A null file means the chooser was cancelled.
				if (carrier != null) hideInImage(carrier, false);
			}
		}));
		stego.add(menuItem(textBundle.getString("ssetextgui.menu.HideFile"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File carrier = chooseImage(textBundle.getString("ssetextgui.stego.ImageFiles"), "jpg", "jpeg", "png", "bmp", "gif");
				if (carrier != null) hideInImage(carrier, true);
			}
		}));
		stego.addSeparator();
		stego.add(menuItem(textBundle.getString("ssetextgui.menu.Extract"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File jpeg = chooseImage(textBundle.getString("ssetextgui.stego.JpegFiles"), "jpg", "jpeg");
				if (jpeg != null) extractFromImage(jpeg);
			}
		}));
		bar.add(stego);
		return bar;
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

	// ==================== ENCRYPT / DECRYPT ====================

	/**
	 * Encrypts the text with the chosen cipher, compression and output form, or decrypts it from
	 * any of those forms, a pasted share link included; the result replaces the text.
	 */
	private void processText(final boolean encrypt) {
		// The text and the choices are read here on the event thread, so edits made while the job
		// runs do not change it.
		final String text = textArea.getText();
		// Whitespace-only text is rejected here, while hideInImage rejects only text that is
		// entirely empty.
		if (text.trim().isEmpty()) {
			showError(textBundle.getString("ssetextgui.error.EmptyText"));
			return;
		}
		final char[] password = takePassword();
		if (password == null) return;
		final int alg = CipherProvider.ENCRYPTION_CODES[cipherCombo.getSelectedIndex()];
		final int codec = COMPRESSION_CODECS[compressionCombo.getSelectedIndex()];
		final int output = outputCombo.getSelectedIndex();
		// The same password array goes to the job and to runInBackground, which zeroes it once the
		// job ends; nothing may use it after this call.
		runInBackground(new Callable<String>() {
			public String call() throws Exception {
				// Decrypting ignores alg, codec and output, which only shape an encryption.
				return encrypt ? encryptText(text, password, alg, codec, output) : decryptText(text, password);
			}
		}, password, encrypt ? "ssetextgui.error.Encrypt" : "ssetextgui.error.Decrypt", new ResultHandler<String>() {
			public void handle(String result) {
				textArea.setText(result);
			}
		});
	}

	private static String encryptText(String text, char[] password, int alg, int codec, int output) throws Exception {
		// The codec is a static read at encrypt time, so it is set right before the call.
		Encryptor.textCompressionCodec = codec;
		Encryptor encryptor = new Encryptor(password, alg, 2, true);
		if (output == OUTPUT_BASE64) {
			return encryptor.encryptString(text, Encryptor.ENCODING_BASE64, 0, true);
		}
		// The engine's Base62 is HybridBase62, the form a share link carries.
		String base62 = encryptor.encryptString(text, Encryptor.ENCODING_BASE62, 0, true);
		// With output 1 the Base62 text is returned as it is; with output 2 it is wrapped by
		// buildShareableUrl into a link.
		return output == OUTPUT_LINK ? EncryptedUrlBuilder.buildShareableUrl(base62) : base62;
	}

	private static String decryptText(String text, char[] password) throws Exception {
		// Cipher, KDF, codec and Base64/Base62 are read from the message, so the constructor's
		// choices do not matter here; only a share link needs unwrapping first.
		Encryptor encryptor = new Encryptor(password, 0, 2, true);
		// A link is reduced to its Base62 message; anything else goes to decryptString unchanged.
		String message = EncryptedUrlBuilder.isEncryptedUrl(text) ? EncryptedUrlBuilder.parseToBase62(text) : text;
		return encryptor.decryptString(message);
	}

	/** The password as typed, or null (with an error shown) when the field is empty. */
	private char[] takePassword() {
		char[] password = passwordField.getPassword();
		// Only an empty password is refused; a password of spaces is accepted.
		if (password.length == 0) {
			showError(textBundle.getString("ssetextgui.error.EmptyPassword"));
			return null;
		}
		return password;
	}

	// ==================== TOOLS ====================

	private void openPasswordGenerator() {
		new PasswordGeneratorDialog(this, settings, new PasswordGeneratorDialog.PasswordConsumer() {
			public void usePassword(char[] password) {
				passwordField.setText(new String(password));
				// The generator's array is zeroed once its characters have been copied into the
				// field.
				Arrays.fill(password, '\0');
			}
		}).showDialog();
	}

	/** Opens the ML-KEM editor on the text's KEM block, if any; Done writes the block back. */
	private void openKEMEditor() {
		String text = textArea.getText();
		// existing is null when the text holds no KEM block.
		KEMDataModel existing = KEMDataModel.containsKEMBlock(text) ? KEMDataModel.parse(text) : null;
		KEMEditorDialog dialog = new KEMEditorDialog(this, textBundle, coreBundle, existing);
		dialog.setListener(new KEMEditorDialog.KEMEditorListener() {
			public void onKEMEditorDone(String textBlock) {
				// The block is merged into the text as it stands when Done is pressed, not into
				// the text read when the editor opened.
				textArea.setText(replaceKEMBlock(textArea.getText(), textBlock));
			}
		});
		dialog.showDialog();
	}

	/**
	 * Puts the block into the text. KEMDataModel.parse reads from the header line to the end of
	 * the text, so that whole stretch is the old block; text before it is kept.
	 */
	private static String replaceKEMBlock(String text, String block) {
		// Example: for "note\nHEADER…", the header is at index 5 and lastIndexOf('\n', 5) is 4, so
		// "note\n" is kept and the new block follows. Text before the header on the same line is
		// dropped, since the cut is made at that line's start.
		int header = text.indexOf(KEMDataModel.HEADER_PATTERN);
		if (header >= 0) {
			return text.substring(0, text.lastIndexOf('\n', header) + 1) + block;
		}
		// A blank text is replaced by the block alone.
		if (text.trim().isEmpty()) return block;
		// Trailing whitespace is cut and a blank line is added, so "hi  \n" becomes "hi\n\n"
		// followed by the block.
		return text.replaceAll("\\s+$", "") + "\n\n" + block;
	}

	// ==================== STEGANOGRAPHY ====================

	private File chooseImage(String description, String... ext) {
		File f = Helpers.showOpenFileDialog(this, lastDir, description, ext);
		// lastDir changes only when a file was picked; a cancelled chooser leaves it as it was.
		if (f != null) lastDir = f.getParentFile();
		return f;
	}

	/**
	 * Hides the text (or, in file mode, a file chosen in the editor) in the carrier and saves the
	 * resulting JPEG.
	 */
	void hideInImage(File carrier, boolean fileMode) {
		final String text = textArea.getText();
		// In file mode the file is chosen inside the editor, so the text may be empty.
		if (!fileMode && text.isEmpty()) {
			showError(textBundle.getString("ssetextgui.error.EmptyText"));
			return;
		}
		final char[] password = takePassword();
		if (password == null) return;
		final int alg = CipherProvider.ENCRYPTION_CODES[cipherCombo.getSelectedIndex()];
		final int codec = COMPRESSION_CODECS[compressionCombo.getSelectedIndex()];
		// The editor asks this sizer for the encrypted size of a framed payload, using the same
		// password, cipher and codec that Steganogram.create uses later.
		SteganogramDetailEditor.PayloadEncryptedSizer sizer = new SteganogramDetailEditor.PayloadEncryptedSizer() {
			public int encryptedSize(byte[] framedPayload) throws Exception {
				// The captured password is still intact here, because the editor runs before
				// runInBackground zeroes the array.
				return Steganogram.encryptedSize(framedPayload, password, alg, codec);
			}
		};
		final SteganogramEditorResult result;
		try {
			SteganogramDetailEditor editor = fileMode
					? SteganogramDetailEditor.forFile(this, carrier, null, null, 0, sizer)
					: SteganogramDetailEditor.forText(this, carrier, PayloadHelper.encodeText(text), 0, sizer);
			result = editor.showDialog();
		} catch (Exception e) {
			// Every exit before runInBackground zeroes the password itself, since only the
			// background path zeroes it otherwise.
			Arrays.fill(password, '\0');
			showError("ssetextgui.error.Steganogram", e);
			return;
		}
		// A null result means the editor was dismissed without a steganogram.
		if (result == null) {
			Arrays.fill(password, '\0');
			return;
		}
		// Text mode encodes the text read at the start of this method; file mode takes the name
		// and bytes chosen in the editor.
		final byte[] payload = result.isFileMode()
				? PayloadHelper.encodeFile(result.payloadFilename, result.payloadData)
				: PayloadHelper.encodeText(text);
		runInBackground(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return Steganogram.create(result, payload, password, alg, codec);
			}
		}, password, "ssetextgui.error.Steganogram", new ResultHandler<byte[]>() {
			public void handle(byte[] jpeg) {
				// The handler runs on the event thread, so it can open the save chooser directly.
				saveSteganogram(jpeg);
			}
		});
	}

	private void saveSteganogram(byte[] jpeg) {
		JFileChooser chooser = new JFileChooser(lastDir);
		chooser.setDialogTitle(textBundle.getString("ssetextgui.stego.SaveSteganogram"));
		chooser.setFileFilter(new FileNameExtensionFilter(textBundle.getString("ssetextgui.stego.JpegFiles"), "jpg", "jpeg"));
		chooser.setSelectedFile(new File(lastDir, "steganogram.jpg"));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File target = chooser.getSelectedFile();
		String lower = target.getName().toLowerCase(Locale.ROOT);
		// The check is done in lower case, so "a.JPEG" is kept, while "photo" becomes "photo.jpg"
		// and "x.png" becomes "x.png.jpg".
		if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
			target = new File(target.getParentFile(), target.getName() + ".jpg");
		}
		writeFile(target, jpeg);
	}

	/** Extracts the message hidden in the JPEG: text goes into the text area, a file to the save step. */
	void extractFromImage(final File jpeg) {
		final char[] password = takePassword();
		if (password == null) return;
		runInBackground(new Callable<PayloadHelper.PayloadResult>() {
			public PayloadHelper.PayloadResult call() throws Exception {
				// Extraction and decoding both run on the worker; an exception from either one is
				// shown under the Extract error text.
				return PayloadHelper.decode(Steganogram.extract(jpeg, password));
			}
		}, password, "ssetextgui.error.Extract", new ResultHandler<PayloadHelper.PayloadResult>() {
			public void handle(PayloadHelper.PayloadResult payload) {
				if (payload.isFile) {
					saveEmbeddedFile(payload.filename, payload.fileData);
				} else {
					textArea.setText(payload.text);
				}
			}
		});
	}

	/**
	 * Shows what the embedded file is before saving it: the name as it will be saved, the sniffed
	 * type, the danger, the size and the SHA-256. A strongly dangerous file is confirmed twice.
	 */
	private void saveEmbeddedFile(String filename, final byte[] data) {
		// Only the cleaned name is used from here on: for display, for the extension check and as
		// the default save name.
		final FilePayloadInspector.SafeName safeName = FilePayloadInspector.safeFilenameForDisplay(filename);
		// A null result means the type was not recognized, and the Type row shows the unknown
		// text.
		FilePayloadInspector.Sniffed sniffed = FilePayloadInspector.sniffFileType(data);
		final FilePayloadInspector.Danger danger = FilePayloadInspector.classifyDanger(
				FilePayloadInspector.fileExtension(safeName.safe), sniffed);

		final JDialog dialog = new JDialog(this, textBundle.getString("ssetextgui.stego.SaveFileTitle"), true);
		JPanel info = new JPanel(new GridBagLayout());
		info.setBorder(Helpers.emptyBorderRelative(12, 12, 4, 12));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 4, 3, 4);
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		// Row 0 holds the intro across both columns; addInfoRow increments gridy before adding, so
		// the info rows start at row 1.
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		info.add(new JLabel(textBundle.getString("ssetextgui.stego.SaveFileIntro")), gbc);
		gbc.gridwidth = 1;

		addInfoRow(info, gbc, "ssetextgui.stego.SafeName", selectable(safeName.safe));
		// When the name was changed, an extra row lists the issues found in place of the <1>
		// marker.
		if (safeName.stripped()) {
			addInfoRow(info, gbc, null, new JLabel(textBundle.getString("ssetextgui.stego.NameChanged")
					.replace("<1>", String.join(", ", safeName.issues))));
		}
		addInfoRow(info, gbc, "ssetextgui.stego.Type", new JLabel(sniffed != null ? sniffed.desc : textBundle.getString("ssetextgui.stego.TypeUnknown")));
		// Strong danger takes precedence over the archive case, and the none text is shown only
		// when neither applies.
		String dangerKey = danger.strong ? "ssetextgui.stego.DangerStrong"
				: danger.archive ? "ssetextgui.stego.DangerArchive" : "ssetextgui.stego.DangerNone";
		JLabel dangerLabel = new JLabel(textBundle.getString(dangerKey));
		if (danger.strong) dangerLabel.setForeground(Helpers.adaptFg(java.awt.Color.RED));
		addInfoRow(info, gbc, "ssetextgui.stego.Danger", dangerLabel);
		if (danger.mismatch != null) addInfoRow(info, gbc, null, new JLabel(danger.mismatch));
		addInfoRow(info, gbc, "ssetextgui.stego.Size", new JLabel(FilePayloadInspector.formatByteCount(data.length)));
		String sha = FilePayloadInspector.sha256Hex(data);
		// A null hash is shown as "-".
		addInfoRow(info, gbc, "ssetextgui.stego.Sha256", selectable(sha != null ? sha : "-"));

		JButton save = new JButton(textBundle.getString("ssetextgui.stego.SaveButton"));
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// For a strongly dangerous file, a Yes in this prompt is needed before the chooser
				// opens; the chooser itself is the second confirmation.
				if (danger.strong && JOptionPane.showConfirmDialog(dialog, textBundle.getString("ssetextgui.stego.ConfirmDanger"),
						textBundle.getString("ssetextgui.stego.ConfirmDangerTitle"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}
				JFileChooser chooser = new JFileChooser(lastDir);
				chooser.setDialogTitle(textBundle.getString("ssetextgui.stego.SaveFileTitle"));
				chooser.setSelectedFile(new File(lastDir, safeName.safe));
				// A cancelled chooser leaves the info dialog open, so the file can still be saved
				// or dismissed.
				if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
				// The dialog closes before the write, so a write error is shown after it has gone.
				dialog.dispose();
				writeFile(chooser.getSelectedFile(), data);
			}
		});
		JButton cancel = new JButton(coreBundle.getString("ssecore.FilePayload.Cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 8));
		if (Helpers.affirmativeButtonOnRight()) {
			buttons.add(cancel);
			buttons.add(save);
		} else {
			buttons.add(save);
			buttons.add(cancel);
		}

		dialog.add(info, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		// The dialog is modal, so this call returns only after Save or Cancel disposes it.
		dialog.setVisible(true);
	}

	private void addInfoRow(JPanel panel, GridBagConstraints gbc, String labelKey, java.awt.Component value) {
		// gridy is incremented first, so each call adds a new row; with no labelKey, column 0 of
		// that row stays empty for a continuation line.
		gbc.gridy++;
		gbc.gridx = 0;
		if (labelKey != null) panel.add(new JLabel(textBundle.getString(labelKey)), gbc);
		gbc.gridx = 1;
		panel.add(value, gbc);
	}

	/** A borderless read-only field, so the name and the hash can be copied. */
	private static JTextField selectable(String text) {
		JTextField f = new JTextField(text);
		f.setEditable(false);
		// Without a border or background the field looks like a label, but its text can still be
		// selected.
		f.setBorder(null);
		f.setOpaque(false);
		Helpers.keepLeftToRight(f);
		return f;
	}

	private void writeFile(File target, byte[] data) {
		try {
			// Called with no options, Files.write creates the file or truncates it, so an existing
			// file is replaced.
			Files.write(target.toPath(), data);
			// lastDir moves only after a successful write.
			lastDir = target.getParentFile();
		} catch (Exception e) {
			showError("ssetextgui.error.Save", e);
		}
	}

	// ==================== PLUMBING ====================

	private interface ResultHandler<T> {
		/**
		 * Receives a job's result on the event thread.
		 */
		void handle(T result);
	}

	/**
	 * Runs the job off the event thread behind a wait dialog and wipes the password it used; the
	 * result goes to the handler on the event thread, a failure to an error dialog headed by the
	 * text under errorKey.
	 */
	private <T> void runInBackground(final Callable<T> job, final char[] password, final String errorKey,
			final ResultHandler<T> handler) {
		final WaitDialog waitDialog = new WaitDialog(this, textBundle.getString("ssetextgui.text.Processing") + " ...");
		SwingWorker<T, Void> worker = new SwingWorker<T, Void>() {
			protected T doInBackground() throws Exception {
				try {
					// The job runs on the worker thread, which is why every caller reads Swing
					// state before calling runInBackground.
					return job.call();
				} finally {
					// The finally block zeroes the password whether the job returns or throws.
					Arrays.fill(password, '\0');
				}
			}

			protected void done() {
				// done() runs on the event thread and closes the wait dialog first on both paths,
				// so an error dialog is not left behind it.
				waitDialog.dispose();
				T result;
				try {
					// get wraps the job's exception in an ExecutionException; the cause is
					// unwrapped so the job's own message is shown, and an exception without a
					// cause is shown as it is.
					result = get();
				} catch (Exception e) {
					showError(errorKey, e.getCause() != null ? e.getCause() : e);
					return;
				}
				// The handler is called outside the try, so an exception it throws is not reported
				// as a failure of the job.
				handler.handle(result);
			}
		};
		// The worker starts first; done() disposes the wait dialog, which ends its modal wait.
		worker.execute();
		// done() is queued on the event thread, which is busy in this method, so it can run only
		// once this dialog's modal wait is processing events.
		waitDialog.showDialog();
	}

	/** Shows the text under the key with the failure's message below it. */
	private void showError(String key, Throwable failure) {
		// An exception without a message is named by its class, e.g. "NullPointerException".
		String detail = failure.getLocalizedMessage() != null ? failure.getLocalizedMessage() : failure.getClass().getSimpleName();
		// The message is HTML with a <br/> break, so the detail is escaped and a "<" in it shows
		// as text.
		showError(textBundle.getString(key) + "<br/>" + Helpers.escapeHTML(detail));
	}

	private void showError(String message) {
		// The message is passed on unchanged and may carry the HTML built by the other overload.
		MessageDialog.showError(this, message);
	}
}
