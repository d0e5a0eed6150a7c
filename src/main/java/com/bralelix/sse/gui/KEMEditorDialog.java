/*
 * Provides a modal editor for ML-KEM data: the user picks a variant and a text encoding, then
 * either generates a key pair and decapsulates as receiver, or encapsulates against a public key
 * as sender. Results are shown as encoded text in the fields. On Done, the fields are gathered
 * into the KEMDataModel and its text block goes to the listener. The model holds the current
 * encoding and variant, which the input filter, the length labels and the crypto actions all read.
 * The updatingFields flag lets code-driven writes skip input filtering and per-keystroke label
 * refreshes, and recvPrivateKeyActual holds the real private key while its text area shows it or a
 * mask. The constructor must build the components in init before populateFromData fills them, and
 * setListener must be called before showDialog.
 */
package com.bralelix.sse.gui;

import com.bralelix.sse.Helpers;
import com.bralelix.sse.KEMCipherProvider;
import com.bralelix.sse.KEMDataModel;
import com.bralelix.sse.components.MessageDialog;
import com.bralelix.sse.components.WaitDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * KEMEditorDialog is a GUI form for Key Encapsulation Mechanism operations.
 * Supports ML-KEM-512/768/1024 for both Receiver and Sender roles.
 */
public class KEMEditorDialog extends JDialog {

	/**
	 * Row counts passed to createFieldPanel, which sets each text area's rows and derives the
	 * fixed scroll height from them; the note area uses FIELD_ROWS_NOTE in createNotePanel.
	 */
	private static final int FIELD_ROWS = 3;
	private static final int FIELD_ROWS_SMALL = 2;
	private static final int FIELD_ROWS_NOTE = 4;

	/**
	 * updateLengthLabel uses COLOR_VALID when the whitespace-free length equals the expected
	 * length and COLOR_INVALID for any other non-zero length. Zero length is gray. Every colour
	 * goes through Helpers.adaptFg before use.
	 */
	private static final Color COLOR_VALID = new Color(0, 128, 0);
	private static final Color COLOR_INVALID = new Color(200, 120, 0);
	private static final Color COLOR_SHARED_SECRET = new Color(180, 0, 0);
	private static final Color COLOR_HINT = new Color(110, 110, 110);

	private Frame parentFrame;
	private ResourceBundle textBundle;
	private ResourceBundle coreBundle;
	private KEMEditorListener listener;
	/**
	 * Model edited in place: it holds the encoding and variant read by the filter, the conversions
	 * and the crypto actions, and collectDataFromFields writes every field into it. When the
	 * caller passes existing data, that same object is changed.
	 */
	private KEMDataModel kemData;

	// Configuration
	private JComboBox<String> variantCombo;
	/**
	 * These radios reach switchEncoding only through user clicks. setSelected in populateFromData
	 * and in the failure path fires no action event, so those calls do not start another
	 * conversion.
	 */
	private JRadioButton encodingBase64;
	private JRadioButton encodingHex;

	// Role
	private JRadioButton roleReceiver;
	private JRadioButton roleSender;
	/**
	 * Holds exactly one of receiverPanel or senderPanel at a time. The role listener checks which
	 * panel's parent is this container to learn which role is shown. Both panels live for the
	 * whole dialog, so the hidden role's fields keep their text.
	 */
	private JPanel roleContainer;
	private JPanel receiverPanel;
	private JPanel senderPanel;

	private JScrollPane mainScrollPane;

	// Receiver fields
	private JTextArea recvPublicKeyArea;
	private JTextArea recvPrivateKeyArea;
	private JTextArea recvEncapsulatedArea;
	private JTextArea recvSharedSecretArea;
	private JLabel recvPublicKeyLength;
	private JLabel recvPrivateKeyLength;
	private JLabel recvEncapsulatedLength;
	private JLabel recvSharedSecretLength;
	/**
	 * Real private key text. recvPrivateKeyArea shows only this text or a bullet mask, so length
	 * checks, conversion, decapsulation and Done all read this string and never the area's text.
	 */
	private String recvPrivateKeyActual = "";
	/**
	 * Flipped by the Show/Hide button; updatePrivateKeyDisplay reads it to choose between the full
	 * key and bullets.
	 */
	private boolean recvPrivateKeyVisible = false;

	// Sender fields
	private JTextArea sendPublicKeyArea;
	private JTextArea sendEncapsulatedArea;
	private JTextArea sendSharedSecretArea;
	private JLabel sendPublicKeyLength;
	private JLabel sendEncapsulatedLength;
	private JLabel sendSharedSecretLength;

	// Note
	private JTextArea noteArea;

	// Flag to prevent document listener loops during programmatic updates
	private boolean updatingFields = false;

	/**
	 * Constructor.
	 *
	 * @param parent parent Frame
	 * @param textBundle text resource bundle
	 * @param coreBundle core resource bundle
	 * @param existingData existing KEM data to populate fields (null for new)
	 */
	public KEMEditorDialog(Frame parent, ResourceBundle textBundle, ResourceBundle coreBundle, KEMDataModel existingData) {
		// The third argument makes the dialog modal, so setVisible(true) in showDialog blocks
		// until the dialog is disposed by Done, Cancel or closing the window.
		super(parent, textBundle.getString("ssetextgui.kem.title"), true);
		this.parentFrame = parent;
		this.textBundle = textBundle;
		this.coreBundle = coreBundle;
		// Without existing data, a new model with its own defaults supplies the variant, encoding
		// and empty fields that populateFromData writes out.
		this.kemData = existingData != null ? existingData : new KEMDataModel();

		// init must come first because populateFromData writes into the combo, radios and text
		// areas that init creates.
		init();
		populateFromData();
	}

	/**
	 * Set listener for done callback.
	 */
	public void setListener(KEMEditorListener listener) {
		// Must be set before showDialog, because the modal dialog blocks there. If no listener is
		// set, Done still writes into the model and closes, but no one receives the text block.
		this.listener = listener;
	}

	/**
	 * Listener interface for editor completion.
	 */
	public interface KEMEditorListener {	
		/**
		 * Receives kemData.toTextBlock() after the dialog is disposed by Done. It is not called on
		 * Cancel or when the window is closed.
		 */
		void onKEMEditorDone(String textBlock);	
	}

	/**
	 * Show the dialog.
	 */
	public void showDialog() {
		// pack computes the preferred sizes first; Helpers then sets a minimum size, and setSize
		// replaces the packed size with 680 by 750 before the dialog is centred on the parent.
		pack();
		Helpers.setScaledMinimumSize(this, 620, 600);
		setSize(new Dimension(680, 750));
		setLocationRelativeTo(parentFrame);
		setVisible(true);
	}

	/**
	 * Initialize the dialog.
	 */
	private void init() {
		// Closing the window only disposes it, like Cancel: nothing is collected and the listener
		// is not called.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(true);

		setLayout(new BorderLayout());

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(new EmptyBorder(8, 12, 8, 12));

		// === TOP: Configuration ===
		mainPanel.add(createConfigurationPanel());
		mainPanel.add(createVerticalSpacer(6));

		// === ROLE SELECTOR ===
		mainPanel.add(createRolePanel());
		mainPanel.add(createVerticalSpacer(6));

		// === ROLE-SPECIFIC CONTENT ===
		receiverPanel = createReceiverPanel();
		senderPanel = createSenderPanel();
		// The receiver panel is shown first to match roleReceiver, which is created selected.
		roleContainer = new JPanel(new BorderLayout());
		roleContainer.add(receiverPanel, BorderLayout.CENTER);
		mainPanel.add(roleContainer);

		mainPanel.add(createVerticalSpacer(6));

		// === NOTE ===
		mainPanel.add(createNotePanel());

		// Wrap mainPanel in a scroll pane
		JPanel scrollContent = new JPanel(new BorderLayout());
		// Placing mainPanel at NORTH keeps it at its preferred height, so a tall viewport does not
		// stretch the BoxLayout rows.
		scrollContent.add(mainPanel, BorderLayout.NORTH);

		mainScrollPane = new JScrollPane(scrollContent);
		mainScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Text areas wrap lines, so with no horizontal scrolling their width follows the viewport.
		mainScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mainScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(mainScrollPane, BorderLayout.CENTER);

		// === BOTTOM: Buttons ===
		add(createButtonPanel(), BorderLayout.SOUTH);
	}

	/**
	 * Create the configuration panel (Variant + Encoding).
	 */
	private JPanel createConfigurationPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		// The border title reuses the variant label text with its colon removed.
		panel.setBorder(BorderFactory.createTitledBorder(
				textBundle.getString("ssetextgui.kem.variant").replace(":", "")));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 6, 4, 6);
		gbc.anchor = GridBagConstraints.LINE_START;

		// Row 0: Variant
		gbc.gridx = 0;
		gbc.gridy = 0;
		panel.add(new JLabel(textBundle.getString("ssetextgui.kem.variant")), gbc);

		variantCombo = new JComboBox<String>(new String[]{
				KEMDataModel.getVariantDisplayName(KEMDataModel.VARIANT_ML_KEM_512),
				KEMDataModel.getVariantDisplayName(KEMDataModel.VARIANT_ML_KEM_768),
				KEMDataModel.getVariantDisplayName(KEMDataModel.VARIANT_ML_KEM_1024)
		});
		// The listener is attached only after this call, so setting the initial index cannot reach
		// updateAllLengthIndicators before the length labels exist. The model's variant value is
		// used directly as the combo index.
		variantCombo.setSelectedIndex(kemData.getVariant());
		variantCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stores the combo index as the variant, then refreshes the expected lengths.
				// Field contents are not changed.
				kemData.setVariant(variantCombo.getSelectedIndex());
				updateAllLengthIndicators();
			}
		});
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		panel.add(variantCombo, gbc);

		// Row 1: Encoding
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		panel.add(new JLabel(textBundle.getString("ssetextgui.kem.encoding")), gbc);

		JPanel encodingPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
		// Encoding 0 = Base64, 1 = HEX
		encodingBase64 = new JRadioButton("Base64", kemData.getEncoding() == KEMDataModel.ENCODING_BASE64);
		encodingHex = new JRadioButton("HEX", kemData.getEncoding() == KEMDataModel.ENCODING_HEX);
		ButtonGroup encodingGroup = new ButtonGroup();
		encodingGroup.add(encodingBase64);
		encodingGroup.add(encodingHex);
		encodingPanel.add(encodingBase64);
		encodingPanel.add(encodingHex);

		ActionListener encodingListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One listener serves both radios and passes the selected encoding to
				// switchEncoding, which returns early when it equals the model's encoding.
				int newEncoding = encodingBase64.isSelected()
						? KEMDataModel.ENCODING_BASE64
								: KEMDataModel.ENCODING_HEX;
						switchEncoding(newEncoding);
			}
		};
		encodingBase64.addActionListener(encodingListener);
		encodingHex.addActionListener(encodingListener);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		panel.add(encodingPanel, gbc);

		return panel;
	}

	/**
	 * Create the role selector panel.
	 */
	private JPanel createRolePanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
		panel.setBorder(BorderFactory.createTitledBorder(
				textBundle.getString("ssetextgui.kem.role").replace(":", "")));

		roleReceiver = new JRadioButton(textBundle.getString("ssetextgui.kem.roleReceiver"), true);
		roleSender = new JRadioButton(textBundle.getString("ssetextgui.kem.roleSender"), false);
		ButtonGroup roleGroup = new ButtonGroup();
		roleGroup.add(roleReceiver);
		roleGroup.add(roleSender);

		ActionListener roleListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A click on the role already shown switches nothing, so nothing is copied over it.
				if ((roleReceiver.isSelected() ? receiverPanel : senderPanel).getParent() == roleContainer) return;
				// Sync fields between roles before switching
				syncRoleData();

				// Switch panel
				roleContainer.removeAll();
				// By the time this listener runs, the button group has already changed the
				// selection. So isSelected names the new role, and syncRoleData above copied
				// values from the panel being left.
				if (roleReceiver.isSelected()) {
					roleContainer.add(receiverPanel, BorderLayout.CENTER);
				}
				else {
					roleContainer.add(senderPanel, BorderLayout.CENTER);
				}

				// Refresh scroll pane content
				mainScrollPane.getViewport().getView().revalidate();
				mainScrollPane.revalidate();
				mainScrollPane.repaint();

				// Update length indicators
				updateAllLengthIndicators();
			}
		};
		roleReceiver.addActionListener(roleListener);
		roleSender.addActionListener(roleListener);

		panel.add(roleReceiver);
		panel.add(roleSender);

		return panel;
	}

	/**
	 * Create the receiver role panel.
	 */
	private JPanel createReceiverPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(
				textBundle.getString("ssetextgui.kem.roleReceiver")));

		// Generate Key Pair button
		JButton generateBtn = new JButton(textBundle.getString("ssetextgui.kem.generateKeyPair"));
		styleActionButton(generateBtn);
		generateBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doGenerateKeyPair();
			}
		});
		JPanel genBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 4));
		genBtnPanel.add(generateBtn);
		// BoxLayout would stretch this row vertically. The cap is the button height plus 8, which
		// is the FlowLayout gap of 4 above and 4 below.
		genBtnPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, generateBtn.getPreferredSize().height + 8));
		panel.add(genBtnPanel);

		// Public Key
		recvPublicKeyArea = createMonospaceTextArea();
		recvPublicKeyLength = new JLabel();
		panel.add(createFieldPanel(textBundle.getString("ssetextgui.kem.publicKey"),
				textBundle.getString("ssetextgui.kem.hintPublicKey"),
				FIELD_ROWS, recvPublicKeyArea,
				recvPublicKeyLength, true, true, false));

		// Private Key
		recvPrivateKeyArea = createMonospaceTextArea();
		// The private key area takes no typing or focus. It changes only through generation,
		// Paste, Clear, the toggle and conversion, and each of these writes recvPrivateKeyActual
		// and then calls updatePrivateKeyDisplay. The last argument below adds the Show/Hide
		// toggle, and copy is off.
		recvPrivateKeyArea.setEditable(false);
		recvPrivateKeyArea.setFocusable(false);
		recvPrivateKeyLength = new JLabel();
		panel.add(createFieldPanel(textBundle.getString("ssetextgui.kem.privateKey"),
				textBundle.getString("ssetextgui.kem.hintPrivateKey"),
				FIELD_ROWS, recvPrivateKeyArea,
				recvPrivateKeyLength, false, true, true));

		// Encapsulated Secret
		recvEncapsulatedArea = createMonospaceTextArea();
		recvEncapsulatedLength = new JLabel();
		panel.add(createFieldPanel(textBundle.getString("ssetextgui.kem.encapsulatedSecret"),
				textBundle.getString("ssetextgui.kem.hintEncapsulated"),
				FIELD_ROWS, recvEncapsulatedArea,
				recvEncapsulatedLength, true, true, false));

		// Decapsulate button
		JButton decapsulateBtn = new JButton(textBundle.getString("ssetextgui.kem.decapsulate"));
		styleActionButton(decapsulateBtn);
		decapsulateBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDecapsulate();
			}
		});
		JPanel decBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 4));
		decBtnPanel.add(decapsulateBtn);
		decBtnPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, decapsulateBtn.getPreferredSize().height + 8));
		panel.add(decBtnPanel);

		// Shared Secret result
		recvSharedSecretArea = createMonospaceTextArea();
		// Read-only: only decapsulation, role syncing, encoding conversion and population write
		// this result.
		recvSharedSecretArea.setEditable(false);
		recvSharedSecretArea.setForeground(Helpers.adaptFg(COLOR_SHARED_SECRET));
		recvSharedSecretLength = new JLabel();
		panel.add(createFieldPanel(textBundle.getString("ssetextgui.kem.sharedSecret"),
				textBundle.getString("ssetextgui.kem.hintSharedSecret"),
				FIELD_ROWS_SMALL, recvSharedSecretArea,
				recvSharedSecretLength, true, false, false));

		// Document listeners for length updates
		installDocumentListeners(recvPublicKeyArea, recvPrivateKeyArea,
				recvEncapsulatedArea, recvSharedSecretArea);

		return panel;
	}

	/**
	 * Create the sender role panel.
	 */
	private JPanel createSenderPanel() {
		// The inner panel sits at NORTH of a BorderLayout so its fields stay at the top instead of
		// spreading over extra height.
		JPanel outer = new JPanel(new BorderLayout());
		outer.setBorder(BorderFactory.createTitledBorder(
				textBundle.getString("ssetextgui.kem.roleSender")));

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Recipient Public Key
		sendPublicKeyArea = createMonospaceTextArea();
		sendPublicKeyLength = new JLabel();
		// This field offers Paste but no Copy; its hint is a literal string, not a bundle entry.
		panel.add(createFieldPanel(textBundle.getString("ssetextgui.kem.recipientPublicKey"),
				"paste receiver's public key",
				FIELD_ROWS, sendPublicKeyArea,
				sendPublicKeyLength, false, true, false));

		// Encapsulate button
		JButton encapsulateBtn = new JButton(textBundle.getString("ssetextgui.kem.encapsulate"));
		styleActionButton(encapsulateBtn);
		encapsulateBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doEncapsulate();
			}
		});
		JPanel encBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 4));
		encBtnPanel.add(encapsulateBtn);
		encBtnPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, encapsulateBtn.getPreferredSize().height + 8));
		panel.add(encBtnPanel);

		// Shared Secret (primary result)
		sendSharedSecretArea = createMonospaceTextArea();
		sendSharedSecretArea.setEditable(false);
		sendSharedSecretArea.setForeground(Helpers.adaptFg(COLOR_SHARED_SECRET));
		sendSharedSecretLength = new JLabel();
		panel.add(createFieldPanel(textBundle.getString("ssetextgui.kem.sharedSecret"),
				"use as encryption password",
				FIELD_ROWS_SMALL, sendSharedSecretArea,
				sendSharedSecretLength, true, false, false));

		// Encapsulated Secret (to send to receiver)
		sendEncapsulatedArea = createMonospaceTextArea();
		sendEncapsulatedArea.setEditable(false);
		sendEncapsulatedLength = new JLabel();
		panel.add(createFieldPanel(textBundle.getString("ssetextgui.kem.encapsulatedSecret"),
				"send this to the receiver",
				FIELD_ROWS, sendEncapsulatedArea,
				sendEncapsulatedLength, true, false, false));

		// Document listeners for length updates
		installDocumentListeners(sendPublicKeyArea, sendEncapsulatedArea, sendSharedSecretArea);

		outer.add(panel, BorderLayout.NORTH);

		return outer;
	}

	/**
	 * Create the note panel.
	 */
	private JPanel createNotePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(
				textBundle.getString("ssetextgui.kem.note")));

		// The note area is not built by createMonospaceTextArea, so it gets no encoding filter and
		// accepts any text.
		noteArea = new JTextArea(FIELD_ROWS_NOTE, 40);
		Helpers.useContentTextDirection(noteArea);
		noteArea.setLineWrap(true);
		noteArea.setWrapStyleWord(true);
		noteArea.setMargin(new Insets(4, 4, 4, 4));
		// For example, with a 15-pixel line height and insets of 4 above and below: 4 × 15 + 8 + 4
		// = 72 pixels, and the panel cap below adds 30 for the titled border, giving 102.
		int noteHeight = FIELD_ROWS_NOTE * noteArea.getFontMetrics(noteArea.getFont()).getHeight()
				+ noteArea.getInsets().top + noteArea.getInsets().bottom + 4;
		JScrollPane scroll = new JScrollPane(noteArea);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.setPreferredSize(new Dimension(0, noteHeight));
		panel.add(scroll, BorderLayout.CENTER);
		int panelHeight = noteHeight + 30;
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelHeight));

		return panel;
	}

	/**
	 * Create the button panel (Done / Cancel).
	 */
	private JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 8));
		// A one-pixel line along the top separates the buttons from the scrolling content.
		panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

		JButton cancelBtn = new JButton(coreBundle.getString("ssecore.text.Cancel"));
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel collects nothing, but variant and encoding changes were already written
				// into kemData by their listeners.
				dispose();
			}
		});

		JButton doneBtn = new JButton(textBundle.getString("ssetextgui.kem.done"));
		doneBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDone();
			}
		});

		panel.add(cancelBtn);
		panel.add(doneBtn);

		return panel;
	}

	/**
	 * Create a labeled field panel with header, text area, and button strip.
	 *
	 * @param title     field name label
	 * @param hint      short description shown in parentheses next to title (may be null)
	 * @param rows      number of visible text rows
	 * @param textArea  the text area (pre-created for listener access)
	 * @param lengthLabel the length indicator label (pre-created)
	 * @param showCopy  show Copy button
	 * @param showPaste show Paste button
	 * @param showToggle show Show/Hide toggle (for private keys)
	 */
	private JPanel createFieldPanel(String title, String hint, int rows, final JTextArea textArea,
			JLabel lengthLabel, boolean showCopy, boolean showPaste, boolean showToggle) {
		JPanel panel = new JPanel(new BorderLayout(4, 2));
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));

		// Overrides the default row count set in createMonospaceTextArea, so later height
		// calculations use the caller's rows.
		textArea.setRows(rows);

		// Header row: Title + hint + length + buttons
		JPanel headerPanel = new JPanel(new BorderLayout());

		// Title and hint
		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		titlePanel.add(titleLabel);
		// A null or empty hint adds no label at all.
		if (hint != null && !hint.isEmpty()) {
			JLabel hintLabel = new JLabel("  (" + hint + ")");
			hintLabel.setFont(hintLabel.getFont().deriveFont(Font.PLAIN, 11f));
			hintLabel.setForeground(Helpers.adaptFg(COLOR_HINT));
			titlePanel.add(hintLabel);
		}
		headerPanel.add(titlePanel, BorderLayout.BEFORE_LINE_BEGINS);

		// Right side: length + buttons
		JPanel headerRight = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
		headerRight.add(lengthLabel);
		headerRight.add(new JLabel("  "));

		if (showCopy) {
			JButton copyBtn = createSmallButton(textBundle.getString("ssetextgui.text.Copy"));
			copyBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Copies trimmed text. An empty field leaves the clipboard unchanged.
					String text = textArea.getText().trim();
					if (!text.isEmpty()) {
						Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
						cb.setContents(new StringSelection(text), null);
					}
				}
			});
			headerRight.add(copyBtn);
		}

		if (showPaste) {
			JButton pasteBtn = createSmallButton(textBundle.getString("ssetextgui.text.Paste"));
			pasteBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
						// If the clipboard holds no text, getData throws, the exception is
						// swallowed below, and the paste does nothing.
						String clip = (String) cb.getData(DataFlavor.stringFlavor);
						if (clip != null && !clip.trim().isEmpty()) {
							// Identity check: only the private key field routes the paste into
							// recvPrivateKeyActual, so the real key is stored and not the mask.
							if (textArea == recvPrivateKeyArea) {
								// Private key is kept separately from its masked display
								recvPrivateKeyActual = filterForEncoding(clip.trim());
								updatePrivateKeyDisplay();
							}
							else {
								// Pasting replaces the whole field rather than inserting at the
								// caret. The text is filtered here and again by the document
								// filter, which leaves it unchanged.
								textArea.setText(filterForEncoding(clip.trim()));
							}
						}
					} catch (Exception ignored) {}
				}
			});
			headerRight.add(pasteBtn);
		}

		if (showToggle) {
			final String showLabel = textBundle.getString("ssetextgui.kem.show");
			final String hideLabel = textBundle.getString("ssetextgui.kem.hide");
			final JButton toggleBtn = createSmallButton(showLabel);
			toggleBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only the private key field is created with a toggle, so this shared flag
					// belongs to that field.
					recvPrivateKeyVisible = !recvPrivateKeyVisible;
					toggleBtn.setText(recvPrivateKeyVisible ? hideLabel : showLabel);
					updatePrivateKeyDisplay();
				}
			});
			headerRight.add(toggleBtn);
		}

		JButton clearBtn = createSmallButton(textBundle.getString("ssetextgui.label.CleanButton"));
		clearBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing the private key must reset the stored key; clearing only the area would
				// leave the key in place behind the mask.
				if (textArea == recvPrivateKeyArea) {
					recvPrivateKeyActual = "";
					updatePrivateKeyDisplay();
				}
				else {
					textArea.setText("");
				}
			}
		});
		headerRight.add(clearBtn);

		headerPanel.add(headerRight, BorderLayout.AFTER_LINE_ENDS);
		panel.add(headerPanel, BorderLayout.NORTH);

		// Text area in scroll pane with max height based on visible rows
		int lineHeight = textArea.getFontMetrics(textArea.getFont()).getHeight();
		int scrollHeight = rows * lineHeight + textArea.getInsets().top + textArea.getInsets().bottom + 4;
		JScrollPane scroll = new JScrollPane(textArea);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.setPreferredSize(new Dimension(0, scrollHeight));
		scroll.setMinimumSize(new Dimension(0, scrollHeight));
		scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, scrollHeight));
		panel.add(scroll, BorderLayout.CENTER);

		// Limit panel height to header + scroll area (prevent stretching)
		int headerHeight = headerPanel.getPreferredSize().height;
		// The 12 extra pixels cover the 4-pixel empty border at top and bottom plus the 2-pixel
		// vertical gap of the BorderLayout, with some slack.
		int panelHeight = headerHeight + scrollHeight + 12;
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelHeight));

		return panel;
	}

	/**
	 * Create a small action button.
	 */
	private JButton createSmallButton(String text) {
		JButton btn = new JButton(text);
		// Small buttons use a 10-point font and narrow margins so several fit in the header row.
		btn.setFont(btn.getFont().deriveFont(Font.PLAIN, 10f));
		btn.setMargin(new Insets(1, 4, 1, 4));
		return btn;
	}

	/**
	 * Create a monospaced text area with input filtering based on current encoding format.
	 * Base64: allows A-Z a-z 0-9 + / = plus newlines and spaces.
	 * HEX: allows 0-9 a-f A-F plus newlines and spaces.
	 */
	private JTextArea createMonospaceTextArea() {
		JTextArea area = new JTextArea(FIELD_ROWS, 40);
		area.setFont(new Font("monospaced", Font.PLAIN, 12));
		area.setLineWrap(true);
		// Encoded keys have no spaces to break at, so wrapping at any character keeps long lines
		// inside the width.
		area.setWrapStyleWord(false);
		area.setMargin(new Insets(4, 4, 4, 4));
		Helpers.keepLeftToRight(area);

		// Filter input based on encoding format (skip when updatingFields is true,
		// which means the text was set by a machine-initiated conversion)
		((AbstractDocument) area.getDocument()).setDocumentFilter(new DocumentFilter() {

			@Override
			public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
					throws BadLocationException {
				// When updatingFields is set, text passes unfiltered so code-driven writes (bullet
				// masks, conversions, populated values) are not stripped. noteArea may still be
				// null if text arrives before createNotePanel runs, hence the null test.
				if (updatingFields || noteArea != null && fb.getDocument() == noteArea.getDocument()) {
					super.insertString(fb, offset, string, attr);
				}
				else {
					// Typed or inserted text is reduced to the current alphabet; in Base64 mode
					// "ab-c d" becomes "abc d".
					super.insertString(fb, offset, filterForEncoding(string), attr);
				}
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
					throws BadLocationException {
				// setText and typing over a selection arrive here as replace, so the same bypass
				// and filtering rules apply.
				if (updatingFields || noteArea != null && fb.getDocument() == noteArea.getDocument()) {
					super.replace(fb, offset, length, text, attrs);
				}
				else {
					super.replace(fb, offset, length, filterForEncoding(text), attrs);
				}
			}

		});

		return area;
	}

	/**
	 * Filter input to only allow characters valid for the current encoding format.
	 * Newlines and spaces are always allowed.
	 */
	private String filterForEncoding(String text) {
		// Null becomes an empty string, so callers can append or set the result directly.
		if (text == null) {
			return "";
		}
		// The encoding is read at call time. During switchEncoding the model keeps the old
		// encoding until every field is converted, which is why conversions bypass this filter.
		int enc = kemData.getEncoding();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Always allow newlines and spaces
			if (c == '\n' || c == '\r' || c == ' ') {
				sb.append(c);
				continue;
			}
			// In HEX mode "0x1F" becomes "01F", because 'x' is outside the hex alphabet.
			if (enc == KEMDataModel.ENCODING_HEX) {
				if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
					sb.append(c);
				}
			}
			else {
				// Base64: A-Z a-z 0-9 + / =
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
						|| c == '+' || c == '/' || c == '=') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Install a document listener on multiple text areas to update length indicators.
	 */
	private void installDocumentListeners(JTextArea... areas) {
		// One listener is shared by all the given areas, and every kind of document change funnels
		// into onFieldChange.
		DocumentListener dl = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { onFieldChange(); }
			public void removeUpdate(DocumentEvent e) { onFieldChange(); }
			public void changedUpdate(DocumentEvent e) { onFieldChange(); }
		};
		for (JTextArea area : areas) {
			area.getDocument().addDocumentListener(dl);
		}
	}

	/**
	 * Called when any KEM text field changes.
	 */
	private void onFieldChange() {
		// During code-driven writes the flag suppresses a refresh per change; the writer calls
		// updateAllLengthIndicators once when done.
		if (!updatingFields) {
			updateAllLengthIndicators();
		}
	}

	/**
	 * Update the private key display based on visibility toggle.
	 */
	private void updatePrivateKeyDisplay() {
		// The flag is saved and restored so nested calls from switchEncoding, populateFromData or
		// key generation leave it set, while standalone calls from Paste, Clear or the toggle
		// restore false and refresh the labels. Setting it also lets the bullets pass the document
		// filter, which would otherwise drop every one.
		boolean wasUpdating = updatingFields;
		updatingFields = true;
		if (recvPrivateKeyVisible) {
			recvPrivateKeyArea.setText(recvPrivateKeyActual);
			recvPrivateKeyArea.setBackground(Helpers.getThemeTextBackground());
			recvPrivateKeyArea.setForeground(Helpers.adaptFg(Color.BLACK));
			recvPrivateKeyArea.setFocusable(true);
			// A null cursor makes the area use its parent's cursor again once the key is visible.
			recvPrivateKeyArea.setCursor(null);
		}
		else {
			// Show bullet characters as placeholder
			if (!recvPrivateKeyActual.isEmpty()) {
				// The mask length is the whitespace-free key length, capped at 40. A 12-character
				// key shows 12 bullets, and any longer key shows 40, so the mask hides long keys'
				// exact length.
				int bulletCount = Math.min(recvPrivateKeyActual.replaceAll("\\s+", "").length(), 40);
				char[] bullets = new char[bulletCount];
				Arrays.fill(bullets, '\u2022');
				recvPrivateKeyArea.setText(new String(bullets));
			}
			else {
				recvPrivateKeyArea.setText("");
			}
			recvPrivateKeyArea.setBackground(Helpers.getThemeTextBackground());
			recvPrivateKeyArea.setForeground(Helpers.adaptFg(Color.GRAY));
			recvPrivateKeyArea.setFocusable(false);
			recvPrivateKeyArea.setCursor(Cursor.getDefaultCursor());
		}
		updatingFields = wasUpdating;
		if (!updatingFields) {
			updateAllLengthIndicators();
		}
	}

	/**
	 * Update length indicators for all fields of both roles.
	 */
	private void updateAllLengthIndicators() {
		// The variant is taken from the combo, which matches kemData because the combo listener
		// copies the index into it.
		int variant = variantCombo.getSelectedIndex();
		int encoding = kemData.getEncoding();
		// Raw byte sizes per ML-KEM variant
		int pubExpected = KEMDataModel.expectedEncodedLength(
				KEMDataModel.getVariantDisplayName(variant).equals("ML-KEM-512") ? 800 :
					KEMDataModel.getVariantDisplayName(variant).equals("ML-KEM-768") ? 1184 : 1568, encoding);
		int privExpected = KEMDataModel.expectedEncodedLength(
				KEMDataModel.getVariantDisplayName(variant).equals("ML-KEM-512") ? 1632 :
					KEMDataModel.getVariantDisplayName(variant).equals("ML-KEM-768") ? 2400 : 3168, encoding);
		int encapExpected = KEMDataModel.expectedEncodedLength(
				KEMDataModel.getVariantDisplayName(variant).equals("ML-KEM-512") ? 768 :
					KEMDataModel.getVariantDisplayName(variant).equals("ML-KEM-768") ? 1088 : 1568, encoding);
		int sharedExpected = KEMDataModel.expectedEncodedLength(32, encoding);

		// Receiver panel
		updateLengthLabel(recvPublicKeyLength, recvPublicKeyArea, pubExpected);
		// The private key is measured from the stored key, not from the area, which may hold only
		// bullets.
		updateLengthLabel(recvPrivateKeyLength, recvPrivateKeyActual, privExpected);
		updateLengthLabel(recvEncapsulatedLength, recvEncapsulatedArea, encapExpected);
		updateLengthLabel(recvSharedSecretLength, recvSharedSecretArea, sharedExpected);

		// Sender panel
		updateLengthLabel(sendPublicKeyLength, sendPublicKeyArea, pubExpected);
		updateLengthLabel(sendEncapsulatedLength, sendEncapsulatedArea, encapExpected);
		updateLengthLabel(sendSharedSecretLength, sendSharedSecretArea, sharedExpected);
	}

	/**
	 * Style a button as a prominent action button (green background, white text).
	 */
	private static void styleActionButton(JButton button) {
			Color bg = new Color(46, 139, 87);
			Color fg = Color.WHITE;
		// On macOS the button gets the square client-property type and no painted border;
		// elsewhere the border stays painted.
		if (Helpers.isMac()) {
			button.putClientProperty("JButton.buttonType", "square");
		}
	    button.setOpaque(true);
	    button.setBorderPainted(!Helpers.isMac());
	    button.setFocusPainted(false);
	    button.setBackground(bg);
	    button.setForeground(fg);
	}

	/**
	 * Update a single length label for a text area.
	 */
	private void updateLengthLabel(JLabel label, JTextArea area, int expected) {
		updateLengthLabel(label, area.getText(), expected);
	}

	/**
	 * Update a single length label for a text string.
	 */
	private void updateLengthLabel(JLabel label, String text, int expected) {
		// Whitespace is ignored in the count: "ab cd\nef" counts as 6, and with an expected 64 the
		// label reads "6/64" in the invalid colour.
		String cleaned = text != null ? text.replaceAll("\\s+", "") : "";
		int current = cleaned.length();
		label.setText(current + "/" + expected);
		// Zero is tested first, so an empty field is always gray, whatever the expected length.
		if (current == 0) {
			label.setForeground(Helpers.adaptFg(Color.GRAY));
		}
		else if (current == expected) {
			label.setForeground(Helpers.adaptFg(COLOR_VALID));
		}
		else {
			label.setForeground(Helpers.adaptFg(COLOR_INVALID));
		}
	}

	/**
	 * Switch encoding, converting all fields.
	 */
	private void switchEncoding(int newEncoding) {
		int oldEncoding = kemData.getEncoding();
		// Clicking the radio that is already selected converts nothing.
		if (oldEncoding == newEncoding) {
			return;
		}

		// The flag lets the converted text through the filter. Going from HEX to Base64, the model
		// still says HEX until the end, so the filter would otherwise strip letters after 'f' and
		// the characters '+', '/' and '='.
		updatingFields = true;
		try {
			// Convert all text fields
			convertFieldEncoding(recvPublicKeyArea, oldEncoding, newEncoding);
			convertPrivateKeyEncoding(oldEncoding, newEncoding);
			convertFieldEncoding(recvEncapsulatedArea, oldEncoding, newEncoding);
			convertFieldEncoding(recvSharedSecretArea, oldEncoding, newEncoding);
			convertFieldEncoding(sendPublicKeyArea, oldEncoding, newEncoding);
			convertFieldEncoding(sendEncapsulatedArea, oldEncoding, newEncoding);
			convertFieldEncoding(sendSharedSecretArea, oldEncoding, newEncoding);

			// The model takes the new encoding only after every field is converted; if something
			// above throws, it keeps the old one.
			kemData.setEncoding(newEncoding);
		}
		catch (Exception e) {
			// Revert radio selection on failure
			if (oldEncoding == KEMDataModel.ENCODING_BASE64) {
				encodingBase64.setSelected(true);
			}
			else {
				encodingHex.setSelected(true);
			}
			showError(textBundle.getString("ssetextgui.kem.operationFailed") + ": " + e.getMessage());
		}
		finally {
			// Runs on success and failure alike, so the flag never stays set and the labels match
			// the resulting encoding.
			updatingFields = false;
			updateAllLengthIndicators();
		}
	}

	/**
	 * Convert a text area's content between encodings.
	 */
	private void convertFieldEncoding(JTextArea area, int fromEncoding, int toEncoding) {
		// Whitespace is stripped before decoding, so the re-encoded value replaces the text
		// without its earlier line breaks.
		String text = area.getText().replaceAll("\\s+", "");
		if (text.isEmpty()) {
			return;
		}
		try {
			byte[] bytes = KEMCipherProvider.decode(text, fromEncoding);
			area.setText(KEMCipherProvider.encode(bytes, toEncoding));
		}
		catch (Exception e) {
			// Field may contain invalid data for old encoding, leave as-is
		}
	}

	/**
	 * Convert private key stored as actual data between encodings.
	 */
	private void convertPrivateKeyEncoding(int fromEncoding, int toEncoding) {
		// Converts the stored key, not the masked area text. Because switchEncoding has set the
		// flag, the display refresh below does not refresh the labels itself.
		String text = recvPrivateKeyActual.replaceAll("\\s+", "");
		if (text.isEmpty()) {
			return;
		}
		try {
			byte[] bytes = KEMCipherProvider.decode(text, fromEncoding);
			recvPrivateKeyActual = KEMCipherProvider.encode(bytes, toEncoding);
			updatePrivateKeyDisplay();
		}
		catch (Exception e) {
			// Leave as-is
		}
	}

	// ==================== ACTION HANDLERS ====================

	/**
	 * Generate a new ML-KEM key pair.
	 */
	private void doGenerateKeyPair() {
		// The algorithm name and encoding are captured on the event thread before the background
		// work starts.
		final String algorithm = KEMDataModel.getVariantDisplayName(variantCombo.getSelectedIndex());
		final int encoding = kemData.getEncoding();
		final WaitDialog waitDialog = new WaitDialog(parentFrame, textBundle.getString("ssetextgui.text.Processing") + " ...");

		SwingWorker<byte[][], Exception> sw = new SwingWorker<byte[][], Exception>() {

			// Runs off the event thread with a new provider for each request, so the slow key
			// generation does not freeze the dialog.
			protected byte[][] doInBackground() throws Exception {
				KEMCipherProvider provider = new KEMCipherProvider(algorithm);
				return provider.generateKeyPair();
			}

			protected void done() {
				// The wait dialog is disposed first, whether the work succeeded or failed.
				waitDialog.dispose();
				try {
					// get rethrows any failure from the background work, which lands in the catch
					// below. As used here, index 1 holds the public key and index 0 the private
					// key.
					byte[][] keys = get();
					// The flag bypasses filtering and per-change refreshes while both keys are
					// written; the private key goes through updatePrivateKeyDisplay so the area
					// shows it or its mask.
					updatingFields = true;
					recvPublicKeyArea.setText(KEMCipherProvider.encode(keys[1], encoding));
					recvPrivateKeyActual = KEMCipherProvider.encode(keys[0], encoding);
					updatePrivateKeyDisplay();
					updatingFields = false;
					updateAllLengthIndicators();
				}
				catch (Exception e) {
					showError(textBundle.getString("ssetextgui.kem.operationFailed") + ": " + e.getMessage());
				}
			}
		};
		sw.execute();
		waitDialog.showDialog();
	}

	/**
	 * Encapsulate (sender operation): generate shared secret + encapsulated ciphertext.
	 */
	private void doEncapsulate() {
		// Whitespace is stripped so a pasted key with line breaks still decodes.
		String pubKeyText = sendPublicKeyArea.getText().replaceAll("\\s+", "");
		if (pubKeyText.isEmpty()) {
			showError(textBundle.getString("ssetextgui.kem.publicKeyRequired"));
			return;
		}

		final String algorithm = KEMDataModel.getVariantDisplayName(variantCombo.getSelectedIndex());
		final int encoding = kemData.getEncoding();
		final byte[] publicKey;
		try {
			// Decoding happens on the event thread before any worker starts; bad input shows an
			// error and no background work runs.
			publicKey = KEMCipherProvider.decode(pubKeyText, encoding);
		}
		catch (Exception e) {
			showError(textBundle.getString("ssetextgui.kem.operationFailed") + ": " + e.getMessage());
			return;
		}

		final WaitDialog waitDialog = new WaitDialog(parentFrame, textBundle.getString("ssetextgui.text.Processing") + " ...");

		SwingWorker<byte[][], Exception> sw = new SwingWorker<byte[][], Exception>() {

			protected byte[][] doInBackground() throws Exception {
				KEMCipherProvider provider = new KEMCipherProvider(algorithm);
				return provider.generateSecrets(publicKey);
			}

			protected void done() {
				waitDialog.dispose();
				try {
					byte[][] secrets = get();
					updatingFields = true;
					// As used here, index 0 of the result is the shared secret and index 1 the
					// encapsulated secret.
					sendSharedSecretArea.setText(KEMCipherProvider.encode(secrets[0], encoding));
					sendEncapsulatedArea.setText(KEMCipherProvider.encode(secrets[1], encoding));
					updatingFields = false;
					updateAllLengthIndicators();
				}
				catch (Exception e) {
					showError(textBundle.getString("ssetextgui.kem.operationFailed") + ": " + e.getMessage());
				}
			}
		};
		sw.execute();
		waitDialog.showDialog();
	}

	/**
	 * Decapsulate (receiver operation): recover shared secret from encapsulated ciphertext.
	 */
	private void doDecapsulate() {
		// Both inputs are checked for content before decoding, each with its own message.
		if (recvPrivateKeyActual.replaceAll("\\s+", "").isEmpty()) {
			showError(textBundle.getString("ssetextgui.kem.privateKeyRequired"));
			return;
		}
		String encapText = recvEncapsulatedArea.getText().replaceAll("\\s+", "");
		if (encapText.isEmpty()) {
			showError(textBundle.getString("ssetextgui.kem.encapsulatedSecretRequired"));
			return;
		}

		final String algorithm = KEMDataModel.getVariantDisplayName(variantCombo.getSelectedIndex());
		final int encoding = kemData.getEncoding();
		final byte[] privateKey;
		final byte[] encapsulated;
		try {
			// Both decodes are in one try, so a failure in either shows the same error and starts
			// no worker.
			privateKey = KEMCipherProvider.decode(recvPrivateKeyActual, encoding);
			encapsulated = KEMCipherProvider.decode(encapText, encoding);
		}
		catch (Exception e) {
			showError(textBundle.getString("ssetextgui.kem.operationFailed") + ": " + e.getMessage());
			return;
		}

		final WaitDialog waitDialog = new WaitDialog(parentFrame, textBundle.getString("ssetextgui.text.Processing") + " ...");

		SwingWorker<byte[][], Exception> sw = new SwingWorker<byte[][], Exception>() {

			protected byte[][] doInBackground() throws Exception {
				KEMCipherProvider provider = new KEMCipherProvider(algorithm);
				return provider.extractSecret(privateKey, encapsulated);
			}

			protected void done() {
				waitDialog.dispose();
				try {
					byte[][] result = get();
					updatingFields = true;
					// Only the first element of the result is used, as the shared secret.
					recvSharedSecretArea.setText(KEMCipherProvider.encode(result[0], encoding));
					updatingFields = false;
					updateAllLengthIndicators();
				}
				catch (Exception e) {
					showError(textBundle.getString("ssetextgui.kem.operationFailed") + ": " + e.getMessage());
				}
			}
		};
		sw.execute();
		waitDialog.showDialog();
	}

	/**
	 * Collect data from fields and invoke listener.
	 */
	private void doDone() {
		// The text block is built before dispose, and the listener runs after the dialog is gone.
		collectDataFromFields();
		String textBlock = kemData.toTextBlock();
		dispose();
		if (listener != null) {
			listener.onKEMEditorDone(textBlock);
		}
	}

	/**
	 * Read all field values into kemData model.
	 */
	private void collectDataFromFields() {
		// The variant is read again from the combo so the model matches the selection shown.
		kemData.setVariant(variantCombo.getSelectedIndex());
		kemData.setNote(noteArea.getText().trim());

		// Shared field values: from current role's panel
		if (roleReceiver.isSelected()) {
			// In receiver mode every value comes from the receiver panel, and the sender panel's
			// copies are ignored.
			kemData.setPublicKey(recvPublicKeyArea.getText().trim());
			kemData.setPrivateKey(recvPrivateKeyActual.trim());
			kemData.setEncapsulatedSecret(recvEncapsulatedArea.getText().trim());
			kemData.setSharedSecret(recvSharedSecretArea.getText().trim());
		}
		else {
			// In sender mode: private key is kept from the receiver panel, others come from the sender panel
			kemData.setPublicKey(sendPublicKeyArea.getText().trim());
			// The private key always comes from the stored receiver key, since the sender panel
			// has none.
			kemData.setPrivateKey(recvPrivateKeyActual.trim());
			kemData.setEncapsulatedSecret(sendEncapsulatedArea.getText().trim());
			kemData.setSharedSecret(sendSharedSecretArea.getText().trim());
		}
	}

	/**
	 * Sync field values between receiver and sender panels when switching roles.
	 */
	private void syncRoleData() {
		// The flag keeps the copies unfiltered and stops per-change refreshes; the role listener
		// refreshes the labels after this returns.
		updatingFields = true;
		if (roleReceiver.isSelected()) {
			// Switching FROM sender TO receiver
			String pubKey = sendPublicKeyArea.getText().trim();
			String encap = sendEncapsulatedArea.getText().trim();
			String shared = sendSharedSecretArea.getText().trim();
			recvPublicKeyArea.setText(pubKey);
			recvEncapsulatedArea.setText(encap);
			recvSharedSecretArea.setText(shared);
		}
		else {
			// Switching FROM receiver TO sender
			String pubKey = recvPublicKeyArea.getText().trim();
			String encap = recvEncapsulatedArea.getText().trim();
			String shared = recvSharedSecretArea.getText().trim();
			sendPublicKeyArea.setText(pubKey);
			sendEncapsulatedArea.setText(encap);
			sendSharedSecretArea.setText(shared);
		}
		updatingFields = false;
	}

	/**
	 * Populate all GUI fields from existing kemData.
	 */
	private void populateFromData() {
		// The flag lets model values in unfiltered and batches the label refresh into the single
		// call at the end.
		updatingFields = true;

		variantCombo.setSelectedIndex(kemData.getVariant());
		// setSelected fires no action event, so selecting the stored encoding does not start
		// switchEncoding.
		if (kemData.getEncoding() == KEMDataModel.ENCODING_HEX) {
			encodingHex.setSelected(true);
		}
		else {
			encodingBase64.setSelected(true);
		}

		// The same public key, encapsulated secret and shared secret are written into both panels,
		// so either role starts from the stored values.
		recvPublicKeyArea.setText(kemData.getPublicKey());
		recvPrivateKeyActual = kemData.getPrivateKey();
		updatePrivateKeyDisplay();
		recvEncapsulatedArea.setText(kemData.getEncapsulatedSecret());
		recvSharedSecretArea.setText(kemData.getSharedSecret());

		sendPublicKeyArea.setText(kemData.getPublicKey());
		sendEncapsulatedArea.setText(kemData.getEncapsulatedSecret());
		sendSharedSecretArea.setText(kemData.getSharedSecret());

		noteArea.setText(kemData.getNote());

		updatingFields = false;
		updateAllLengthIndicators();
	}

	// ==================== HELPERS ====================

	/**
	 * Create a vertical spacer.
	 */
	private JPanel createVerticalSpacer(int height) {
		// The maximum height matches the preferred height so BoxLayout does not stretch the
		// spacer.
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(0, height));
		spacer.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		return spacer;
	}

	/**
	 * Show an error message.
	 */
	private void showError(String message) {
		// Errors are shown as a warning with an empty title and a 300-pixel minimum width; the
		// message is wrapped in html tags before it is set.
		MessageDialog messageDialog = new MessageDialog(parentFrame, "", MessageDialog.TYPE_WARNING);
		messageDialog.setMinimumWidth(300);
		messageDialog.setText("<html>" + message + "</html>");
		messageDialog.showDialog();
	}

}
