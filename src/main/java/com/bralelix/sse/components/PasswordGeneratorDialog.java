/*
 * Modal Swing dialog that builds a password from the current settings and a hash of collected
 * mouse and key events, using PasswordGeneratorEngine, then rates its strength, copies it to the
 * clipboard or hands it to a caller's callback. A user edit goes through onControlChanged, which
 * marks the preset as Custom, refreshes the dependent controls and the strength meter, and
 * regenerates while the dialog is showing. Presets and settings loading instead set the controls
 * with the controlLock flag raised, so those listeners stay quiet, and refresh once at the end.
 * The selected tab index serves as the generation mode, and buildSpec copies the generation
 * controls into a PasswordGenSpec on every refresh. Settings come from the SettingsDataHolder when
 * the dialog is built and are written back on close, which also removes the application-wide event
 * listener and disposes the window. Callers construct the dialog and then call showDialog, which
 * blocks until it closes.
 */
package com.bralelix.sse.components;

import com.bralelix.sse.Helpers;
import com.bralelix.sse.dao.SettingsDataHolder;
import com.bralelix.sse.pwgen.GeneratedPassword;
import com.bralelix.sse.pwgen.PasswordGenSpec;
import com.bralelix.sse.pwgen.PasswordGeneratorEngine;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * Password generator dialog.
 * Pure stand-alone helper - all generation is performed in {@code PasswordGeneratorEngine},
 * this class only provides the GUI, the entropy collector and the clipboard handling.
 */
public class PasswordGeneratorDialog extends JDialog {
	
	/**
	 * Prefix of every persisted settings key. loadSettings, saveSettings and boundedInt build each
	 * key as this prefix plus a short name, e.g. "pwgen." + "length".
	 */
	private static final String KEY_PREFIX = "pwgen.";
	/**
	 * Delay before the auto-clear check runs after a copy. Swing Timer counts in milliseconds, so
	 * copyToClipboard multiplies this by 1000, giving 60000 ms.
	 */
	private static final int CLIPBOARD_CLEAR_SECONDS = 60;
	/**
	 * Upper end of the strength bar's range. Higher estimates still print their real value in the
	 * label, but the bar is pinned full: 210.3 bits sets the bar to 160.
	 */
	private static final int METER_MAX_BITS = 160;
	
	// Presets (matching combo box entries)
	private static final int PRESET_STRONG = 0;
	/**
	 * Preset ids are the row indices of presetCB. The order of these constants must therefore
	 * match the label array in createSettingsPane and the cases in applyPreset.
	 */
	private static final int PRESET_VERY_STRONG = 1;
	private static final int PRESET_MAX = 2;
	private static final int PRESET_EASY_TYPE = 3;
	private static final int PRESET_WIFI = 4;
	private static final int PRESET_HEX = 5;
	private static final int PRESET_CHINA_SITE = 6;
	private static final int PRESET_PIN = 7;
	private static final int PRESET_MEMORABLE = 8;
	private static final int PRESET_PASSPHRASE = 9;
	private static final int PRESET_DE_PASSPHRASE = 10;
	private static final int PRESET_FR_PASSPHRASE = 11;
	private static final int PRESET_AR_PASSPHRASE = 12;
	private static final int PRESET_CN_PASSPHRASE = 13;
	/**
	 * Last row. Selecting it applies no values, and loadSettings uses it as the upper bound of a
	 * valid persisted preset.
	 */
	private static final int PRESET_CUSTOM = 14;
	
	// Specials excluded by the China-site preset
	private static final String CHINA_SITE_EXCLUDE = "\"&'()*+,-./:;<=>?[\\]^_`{|}~";
	
	/**
	 * Owner of the dialog. It also centers the dialog and parents the file chooser and error
	 * dialog used for wordlist loading.
	 */
	private final Frame parentFrame;
	private final ResourceBundle textBundle;
	/**
	 * Persistence store for the settings. When it is null, nothing is loaded or saved and the
	 * Strong preset is applied instead.
	 */
	private final SettingsDataHolder sdh;
	/**
	 * Optional receiver of the final password. When it is null, the Use button is hidden and never
	 * added to the button row.
	 */
	private final PasswordConsumer consumer;
	
	// Result pane
	private JTextField resultTF;
	private JButton generateButton;
	/**
	 * Scaled 0..METER_MAX_BITS; its value is the rounded bit estimate, and its colour follows the
	 * strength band.
	 */
	private JProgressBar strengthBar;
	private JLabel strengthLabel;
	/**
	 * Warning row, visible only while the displayed result contains a character above 0x7F.
	 * updateImeNote toggles it.
	 */
	private JLabel imeNoteLabel;
	
	// Settings pane
	private JComboBox<String> presetCB;
	/**
	 * Shows or hides the tabbed settings. Even when the tabs are hidden, their selected tab and
	 * values still decide what is generated.
	 */
	private JCheckBox advancedCB;
	/**
	 * The selected tab index goes to the engine as the generation mode (see buildSpec), so the
	 * order of the addTab calls defines the mode numbers.
	 */
	private JTabbedPane tabs;
	
	// Password tab
	private JSpinner lengthSP;
	private JCheckBox lowerCB, upperCB, digitsCB, specialsCB;
	private JSpinner minLowerSP, minUpperSP, minDigitsSP, minSpecialsSP;
	private JTextField customCharsetTF, excludeCharsTF;
	private JCheckBox lookAlikesCB, noRepeatsCB;
	
	// Passphrase tab
	private JSpinner wordsSP;
	private JComboBox<String> separatorCB;
	private JComboBox<String> capitalizationCB;
	private JCheckBox addDigitCB, addSpecialCB;
	private JComboBox<String> builtinWordlistCB;
	/**
	 * Output-script choice for column-list wordlists. It holds either the Chinese or the Arabic
	 * titles, which updateScriptRenderTitles swaps while keeping the index. The index goes into
	 * the spec as scriptRender.
	 */
	private JComboBox<String> scriptRenderCB;
	private JLabel scriptRenderLabel;
	private JLabel wordlistLabel;
	private JButton wordlistLoadButton;
	private JButton wordlistResetButton;
	private String[] customWordlist = null;	// loaded (and validated) custom wordlist, null => builtin list
	/**
	 * Absolute path of the loaded custom wordlist, or empty when there is none. It is persisted so
	 * that loadSettings can reload the file next time.
	 */
	private String customWordlistPath = "";
	
	// Pronounceable tab
	private JSpinner syllablesSP;
	private JComboBox<String> proSeparatorCB;
	private JCheckBox proCapitalizeCB;
	private JCheckBox proDigitsCB;
	
	// PIN tab
	private JSpinner pinLengthSP;
	
	// Pattern tab
	private JTextField patternTF;
	
	// Bottom
	private JCheckBox clipboardClearCB;
	private JLabel entropySamplesLabel;
	private JLabel statusLabel;
	private JButton copyButton;
	private JButton useButton;
	private JButton closeButton;
	
	// Entropy collector (SHA3 sink for mouse/keyboard event entropy)
	private SHA3Digest entropyDigest = new SHA3Digest(512);
	/**
	 * Number of mouse and key events mixed into the digest. It is only displayed and has no effect
	 * on generation.
	 */
	private int entropySamples = 0;
	/**
	 * Application-wide listener registered on the Toolkit. closeDialog must remove it, otherwise
	 * it keeps receiving every mouse and key event of the program after the dialog is gone.
	 */
	private AWTEventListener entropyListener;
	
	/**
	 * One-shot timer for clipboard auto-clear. Each copy stops the old timer and starts a new one,
	 * so only the latest copy's 60-second window counts.
	 */
	private Timer clipboardTimer;
	private Timer statusTimer;
	/**
	 * Text last put on the clipboard with auto-clear enabled. It is compared with the clipboard
	 * when the timer fires, then reset to null.
	 */
	private String lastCopied = null;
	
	// Suppresses the preset -> "Custom" back-propagation while values are set programmatically
	private boolean controlLock = false;
	
	/**
	 * Callback for the "Use password" button (the button simply hides when no consumer is given).
	 */
	public interface PasswordConsumer {
		/**
		 * @param password the currently generated password
		 */
		void usePassword(char[] password);
	}
	
	/**
	 * @param parent parent frame
	 * @param sdh SettingsDataHolder (may be null - then settings are not persisted)
	 * @param consumer callback enabling the "Use password" button (may be null)
	 */
	public PasswordGeneratorDialog(Frame parent, SettingsDataHolder sdh, PasswordConsumer consumer) {
		// Modal dialog created with an empty title. The real title is set once the resource bundle
		// is loaded, because instance fields cannot be used before the super call.
		super(parent, "", true);
		
		this.parentFrame = parent;
		// Texts follow the JVM default locale, the same locale defaultWordlistForUILanguage reads
		// to choose the default wordlist.
		this.textBundle = ResourceBundle.getBundle("rescore.SSEBaseEngineText", Locale.getDefault());
		this.sdh = sdh;
		this.consumer = consumer;
		
		setTitle(textBundle.getString("ssecore.pwgen.Title"));
		
		// Builds all panes and loads the persisted settings. No password exists until showDialog
		// runs.
		init();
	}
	
	/**
	 * Shows the dialog (modal). Generates an initial password right away.
	 */
	public void showDialog() {
		// Packing here sizes the dialog to whatever loadSettings made visible, e.g. the tab block
		// when advanced mode was saved.
		pack();
		setLocationRelativeTo(parentFrame);
		// The first password must be generated before setVisible, because setVisible(true) on a
		// modal dialog blocks until the dialog closes.
		generatePassword();
		setVisible(true);
	}
	
	// --- Init ---
	
	private void init() {
		// Order matters in init. The panes must exist before loadSettings writes into their
		// controls. Listeners are wired only after loading, and loadSettings also holds
		// controlLock, so restoring settings never marks the preset as Custom or regenerates. The
		// meter and dependent controls are then refreshed once from the loaded state.
		setLayout(new BorderLayout());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		
		add(createResultPane(), BorderLayout.PAGE_START);
		add(createSettingsPane(), BorderLayout.CENTER);
		add(createBottomPane(), BorderLayout.PAGE_END);
		
		loadSettings();
		
		wireLiveUpdates();
		updateModeDependentControls();
		updateEntropyMeter();
		
		// The collector starts as soon as the dialog is built, so events that occur before
		// showDialog already feed the digest.
		installEntropyCollector();
		
		// Closing the window through its frame also goes through closeDialog, so settings are
		// saved and the global event listener is removed exactly as with the Close button.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});
	}
	
	private JPanel createResultPane() {
		// Two-column grid: the result field and the Generate button in row 0, the strength bar and
		// label in row 1, and the IME note spanning both columns in row 2.
		JPanel pane = new JPanel(new GridBagLayout());
		pane.setBorder(new EmptyBorder(12, 12, 4, 12));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		resultTF = new JTextField();
		resultTF.setFont(new Font("Monospaced", Font.PLAIN, 15));
		resultTF.setPreferredSize(new Dimension(380, 28));
		Helpers.applyUnicodeFontIfCompatible(resultTF); // passphrase preset output lives in Unicode language wordlists
		Helpers.keepLeftToRight(resultTF); // generated output is always LTR, even under RTL locales
		
		generateButton = new JButton(textBundle.getString("ssecore.pwgen.Generate"));
		generateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Generate reuses the current settings and hashes a fresh copy of the event
				// digest, which has absorbed any events since the last generation.
				generatePassword();
			}
		});
		
		gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 1;
		pane.add(resultTF, gbc);
		gbc.gridx = 1; gbc.weightx = 0;
		pane.add(generateButton, gbc);
		
		strengthBar = new JProgressBar(0, METER_MAX_BITS);
		strengthBar.setPreferredSize(new Dimension(200, 8));
		
		// A single space gives the label its height before the first estimate fills it.
		strengthLabel = new JLabel(" ", SwingConstants.LEADING);
		strengthLabel.setFont(strengthLabel.getFont().deriveFont(Font.PLAIN));
		
		gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 1;
		pane.add(strengthBar, gbc);
		gbc.gridx = 1; gbc.weightx = 0;
		pane.add(strengthLabel, gbc);
		
		imeNoteLabel = new JLabel(textBundle.getString("ssecore.pwgen.ImeNote"), SwingConstants.LEADING);
		imeNoteLabel.setFont(imeNoteLabel.getFont().deriveFont(Font.PLAIN, (float)imeNoteLabel.getFont().getSize() - 1));
		imeNoteLabel.setForeground(Color.decode("#B36B00"));
		Helpers.applyUnicodeFontIfCompatible(imeNoteLabel);
		imeNoteLabel.setVisible(false); // only relevant when non-ASCII output is actually displayed
		gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2; gbc.weightx = 1;
		pane.add(imeNoteLabel, gbc);
		// Resets the span and weight on the shared constraints so that later additions do not
		// inherit them.
		gbc.gridwidth = 1; gbc.weightx = 0;
		
		return pane;
	}
	
	private JPanel createSettingsPane() {
		// Preset row at the top and the tabbed advanced settings in the center. The tabs start
		// hidden; loadSettings or the Advanced checkbox reveals them.
		JPanel pane = new JPanel(new BorderLayout());
		pane.setBorder(new EmptyBorder(4, 12, 4, 12));
		
		// Preset row (always visible)
		JPanel presetRow = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		// This order must match the PRESET_* values, because applyPreset and the persisted
		// "preset" setting both use the selected row index.
		String[] presets = new String[] {
			textBundle.getString("ssecore.pwgen.PresetStrong"),
			textBundle.getString("ssecore.pwgen.PresetVeryStrong"),
			textBundle.getString("ssecore.pwgen.PresetMax"),
			textBundle.getString("ssecore.pwgen.PresetEasyType"),
			textBundle.getString("ssecore.pwgen.PresetWifi"),
			textBundle.getString("ssecore.pwgen.PresetHex"),
			textBundle.getString("ssecore.pwgen.PresetChinaSite"),
			textBundle.getString("ssecore.pwgen.PresetPin"),
			textBundle.getString("ssecore.pwgen.PresetMemorable"),
			textBundle.getString("ssecore.pwgen.PresetPassphrase"),
			textBundle.getString("ssecore.pwgen.PresetDePassphrase"),
			textBundle.getString("ssecore.pwgen.PresetFrPassphrase"),
			textBundle.getString("ssecore.pwgen.PresetArPassphrase"),
			textBundle.getString("ssecore.pwgen.PresetCnPassphrase"),
			textBundle.getString("ssecore.pwgen.PresetCustom")
		};
		
		presetCB = new JComboBox<String>(presets);
		presetCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Programmatic selections (onControlChanged switching to Custom, loadSettings,
				// applyPresetSilently) run under controlLock. Only a selection made by the user
				// therefore applies a preset.
				if (controlLock) return;
				applyPreset(presetCB.getSelectedIndex());
			}
		});
		
		advancedCB = new JCheckBox(textBundle.getString("ssecore.pwgen.Advanced"));
		advancedCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// pack resizes the dialog, because showing or hiding the tabbed pane adds or
				// removes a large block of height.
				tabs.setVisible(advancedCB.isSelected());
				pack();
			}
		});
		
		gbc.gridx = 0; gbc.gridy = 0;
		presetRow.add(new JLabel(textBundle.getString("ssecore.pwgen.Preset")), gbc);
		gbc.gridx = 1; gbc.weightx = 1;
		presetRow.add(presetCB, gbc);
		gbc.gridx = 2; gbc.weightx = 0;
		presetRow.add(advancedCB, gbc);
		
		pane.add(presetRow, BorderLayout.PAGE_START);
		
		// Tabbed settings (hidden in simple mode)
		tabs = new JTabbedPane();
		// This tab order is the mode numbering used by buildSpec and by the setSelectedIndex calls
		// in applyPreset: 0 password, 1 passphrase, 2 pronounceable, 3 PIN, 4 pattern.
		tabs.addTab(textBundle.getString("ssecore.pwgen.TabPassword"), createCharactersTab());
		tabs.addTab(textBundle.getString("ssecore.pwgen.TabPassphrase"), createPassphraseTab());
		tabs.addTab(textBundle.getString("ssecore.pwgen.TabPronounceable"), createPronounceableTab());
		tabs.addTab(textBundle.getString("ssecore.pwgen.TabPin"), createPinTab());
		tabs.addTab(textBundle.getString("ssecore.pwgen.TabPattern"), createPatternTab());
		tabs.setVisible(false);
		// Switching tabs changes the mode, so it counts as a settings edit and marks the preset as
		// Custom.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onControlChanged();
			}
		});
		
		pane.add(tabs, BorderLayout.CENTER);
		
		return pane;
	}
	
	private JPanel createCharactersTab() {
		// The spinner ranges defined here match the bounds loadSettings passes to boundedInt, so
		// restored values always fit the spinner models.
		JPanel tab = new JPanel(new GridBagLayout());
		tab.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		// Length defaults to 16, within 4..256, in steps of 1.
		lengthSP = new JSpinner(new SpinnerNumberModel(16, 4, 256, 1));
		gbc.gridx = 0; gbc.gridy = 0;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Length")), gbc);
		gbc.gridx = 1;
		tab.add(lengthSP, gbc);
		
		lowerCB = new JCheckBox(textBundle.getString("ssecore.pwgen.LowerCase"), true);
		upperCB = new JCheckBox(textBundle.getString("ssecore.pwgen.UpperCase"), true);
		digitsCB = new JCheckBox(textBundle.getString("ssecore.pwgen.Digits"), true);
		specialsCB = new JCheckBox(textBundle.getString("ssecore.pwgen.Specials"), true);
		// Minimum count per character class, 0..9. These spinners are disabled while a custom
		// charset is entered (see updateModeDependentControls).
		minLowerSP = new JSpinner(new SpinnerNumberModel(1, 0, 9, 1));
		minUpperSP = new JSpinner(new SpinnerNumberModel(1, 0, 9, 1));
		minDigitsSP = new JSpinner(new SpinnerNumberModel(1, 0, 9, 1));
		minSpecialsSP = new JSpinner(new SpinnerNumberModel(1, 0, 9, 1));
		
		addClassRow(tab, gbc, 1, lowerCB, minLowerSP);
		addClassRow(tab, gbc, 2, upperCB, minUpperSP);
		addClassRow(tab, gbc, 3, digitsCB, minDigitsSP);
		addClassRow(tab, gbc, 4, specialsCB, minSpecialsSP);
		
		// A non-blank entry here replaces the four class checkboxes. buildSpec passes it trimmed,
		// or null when blank.
		customCharsetTF = new JTextField();
		customCharsetTF.setToolTipText(textBundle.getString("ssecore.pwgen.CustomCharsetHint"));
		Helpers.applyUnicodeFontIfCompatible(customCharsetTF); // user-typed charset may include Unicode symbols
		Helpers.keepLeftToRight(customCharsetTF); // keep typed/pasted LTR text in order under RTL locales
		gbc.gridx = 0; gbc.gridy = 5;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.CustomCharset")), gbc);
		gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1;
		tab.add(customCharsetTF, gbc);
		gbc.gridwidth = 1; gbc.weightx = 0;
		
		// Passed to the spec without trimming, unlike the custom charset, so spaces typed here are
		// kept.
		excludeCharsTF = new JTextField();
		Helpers.applyUnicodeFontIfCompatible(excludeCharsTF);
		Helpers.keepLeftToRight(excludeCharsTF);
		gbc.gridx = 0; gbc.gridy = 6;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.ExcludeChars")), gbc);
		gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1;
		tab.add(excludeCharsTF, gbc);
		gbc.gridwidth = 1; gbc.weightx = 0;
		
		lookAlikesCB = new JCheckBox(textBundle.getString("ssecore.pwgen.ExcludeLookAlikes"));
		gbc.gridx = 0; gbc.gridy = 7; gbc.gridwidth = 3;
		tab.add(lookAlikesCB, gbc);
		
		noRepeatsCB = new JCheckBox(textBundle.getString("ssecore.pwgen.NoRepeats"));
		gbc.gridy = 8;
		tab.add(noRepeatsCB, gbc);
		gbc.gridwidth = 1;
		
		return tab;
	}
	
	private void addClassRow(JPanel tab, GridBagConstraints gbc, int row, JCheckBox cb, JSpinner minSp) {
		// Puts the class checkbox in column 0 and a panel with a "min" label and the spinner in
		// column 1 of the given row. It changes gridx and gridy on the shared constraints, and the
		// caller resets them for later rows.
		gbc.gridx = 0; gbc.gridy = row;
		tab.add(cb, gbc);
		gbc.gridx = 1;
		JPanel minPane = new JPanel(new BorderLayout(4, 0));
		minPane.add(new JLabel(textBundle.getString("ssecore.pwgen.Min")), BorderLayout.LINE_START);
		minPane.add(minSp, BorderLayout.CENTER);
		tab.add(minPane, gbc);
	}
	
	private JPanel createPassphraseTab() {
		JPanel tab = new JPanel(new GridBagLayout());
		tab.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		// Word count 2..20, default 6.
		wordsSP = new JSpinner(new SpinnerNumberModel(6, 2, 20, 1));
		// The combo is editable, so buildSpec and saveSettings read the editor's text, which can
		// be any typed string. SEPARATOR_CHOICES is declared further down, but as a static field
		// it is initialized before any instance is built.
		separatorCB = new JComboBox<String>(SEPARATOR_CHOICES.clone());
		separatorCB.setEditable(true);
		capitalizationCB = new JComboBox<String>(new String[] {
			textBundle.getString("ssecore.pwgen.CapLower"),
			textBundle.getString("ssecore.pwgen.CapFirst"),
			textBundle.getString("ssecore.pwgen.CapUpper"),
			textBundle.getString("ssecore.pwgen.CapRandom")
		});
		
		gbc.gridx = 0; gbc.gridy = 0;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Words")), gbc);
		gbc.gridx = 1;
		tab.add(wordsSP, gbc);
		gbc.gridx = 2;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Separator")), gbc);
		gbc.gridx = 3;
		tab.add(separatorCB, gbc);
		
		gbc.gridx = 0; gbc.gridy = 1;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Capitalization")), gbc);
		gbc.gridx = 1; gbc.gridwidth = 3;
		tab.add(capitalizationCB, gbc);
		gbc.gridwidth = 1;
		
		addDigitCB = new JCheckBox(textBundle.getString("ssecore.pwgen.AddDigit"));
		addSpecialCB = new JCheckBox(textBundle.getString("ssecore.pwgen.AddSpecial"));
		gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 4;
		tab.add(addDigitCB, gbc);
		gbc.gridy = 3;
		tab.add(addSpecialCB, gbc);
		gbc.gridwidth = 1;
		
		// Row order must follow WORDLIST_DISPLAY_ORDER, because wordlistForRow turns picker rows
		// into wordlist ids. Each "<1>" is replaced by the size of the matching bundled list; the
		// two Chinese labels get no count.
		builtinWordlistCB = new JComboBox<String>(new String[] {
			textBundle.getString("ssecore.pwgen.WordlistEFF").replace("<1>", Integer.toString(PasswordGeneratorEngine.getBundledWordlist().length)),
			textBundle.getString("ssecore.pwgen.WordlistDeWords").replace("<1>", Integer.toString(PasswordGeneratorEngine.getBundledWordlistDE().length)),
			textBundle.getString("ssecore.pwgen.WordlistFrWords").replace("<1>", Integer.toString(PasswordGeneratorEngine.getBundledWordlistFR().length)),
			textBundle.getString("ssecore.pwgen.WordlistArWords").replace("<1>", Integer.toString(PasswordGeneratorEngine.getBundledWordlist(PasswordGenSpec.WORDLIST_AR_WORDS, 0).length)),
			textBundle.getString("ssecore.pwgen.WordlistArWords").replace("<1>", Integer.toString(PasswordGeneratorEngine.getBundledWordlist(PasswordGenSpec.WORDLIST_AR_WORDS_2701, 0).length)),
			textBundle.getString("ssecore.pwgen.WordlistCnWords"),
			textBundle.getString("ssecore.pwgen.WordlistCnIdioms")
		});
		Helpers.applyUnicodeFontIfCompatible(builtinWordlistCB); // non-Latin (Arabic/Chinese) wordlists render from data
		scriptRenderLabel = new JLabel(textBundle.getString("ssecore.pwgen.Script"));
		// Starts with the Chinese titles. updateModeDependentControls swaps them for the Arabic
		// titles when an Arabic list is picked.
		scriptRenderCB = new JComboBox<String>(cnScriptTitles());
		Helpers.applyUnicodeFontIfCompatible(scriptRenderCB);
		wordlistLabel = new JLabel();
		wordlistLoadButton = new JButton(textBundle.getString("ssecore.pwgen.WordlistLoad"));
		wordlistResetButton = new JButton(textBundle.getString("ssecore.pwgen.WordlistReset"));
		wordlistLoadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadCustomWordlist();
			}
		});
		wordlistResetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reset returns to the built-in picker. Clearing the list also clears the path
				// that would be persisted, and updateWordlistLabel re-enables the picker before
				// onControlChanged regenerates.
				customWordlist = null;
				customWordlistPath = "";
				updateWordlistLabel();
				onControlChanged();
			}
		});
		gbc.gridx = 0; gbc.gridy = 4;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Wordlist")), gbc);
		gbc.gridx = 1; gbc.gridwidth = 3;
		JPanel wlPane = new JPanel(new GridBagLayout());
		GridBagConstraints wgbc = new GridBagConstraints();
		wgbc.insets = new Insets(0, 2, 0, 2);
		wgbc.fill = GridBagConstraints.HORIZONTAL;
		wgbc.gridx = 0; wgbc.weightx = 1.0;
		wlPane.add(builtinWordlistCB, wgbc);
		wgbc.gridx = 1; wgbc.weightx = 0;
		wlPane.add(wordlistLoadButton, wgbc);
		wgbc.gridx = 2;
		wlPane.add(wordlistResetButton, wgbc);
		tab.add(wlPane, gbc);
		gbc.gridwidth = 1;
		// Output script selector: enabled only for column-list wordlists (Chinese/Arabic)
		gbc.gridx = 0; gbc.gridy = 5;
		tab.add(scriptRenderLabel, gbc);
		gbc.gridx = 1; gbc.gridwidth = 3;
		JPanel srPane = new JPanel(new GridBagLayout());
		GridBagConstraints sgbc = new GridBagConstraints();
		sgbc.insets = new Insets(0, 2, 0, 2);
		sgbc.fill = GridBagConstraints.HORIZONTAL;
		sgbc.gridx = 0; sgbc.weightx = 0;
		srPane.add(scriptRenderCB, sgbc);
		sgbc.gridx = 1; sgbc.weightx = 1.0;
		srPane.add(wordlistLabel, sgbc);
		tab.add(srPane, gbc);
		gbc.gridwidth = 1;
		// Called only after every control it touches exists, because once builtinWordlistCB is
		// non-null it also runs updateModeDependentControls.
		updateWordlistLabel();
		
		addTabFillers(tab, gbc);
		
		return tab;
	}
	
	private JPanel createPronounceableTab() {
		JPanel tab = new JPanel(new GridBagLayout());
		tab.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		// Syllable count 2..16, default 5. This separator combo is also editable, and a null
		// editor item becomes an empty separator in buildSpec.
		syllablesSP = new JSpinner(new SpinnerNumberModel(5, 2, 16, 1));
		proSeparatorCB = new JComboBox<String>(SEPARATOR_CHOICES.clone());
		proSeparatorCB.setEditable(true);
		
		gbc.gridx = 0; gbc.gridy = 0;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Syllables")), gbc);
		gbc.gridx = 1;
		tab.add(syllablesSP, gbc);
		gbc.gridx = 2;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Separator")), gbc);
		gbc.gridx = 3;
		tab.add(proSeparatorCB, gbc);
		
		proCapitalizeCB = new JCheckBox(textBundle.getString("ssecore.pwgen.ProCapitalize"), true);
		proDigitsCB = new JCheckBox(textBundle.getString("ssecore.pwgen.ProDigits"), true);
		gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 4;
		tab.add(proCapitalizeCB, gbc);
		gbc.gridy = 2;
		tab.add(proDigitsCB, gbc);
		gbc.gridwidth = 1;
		
		addTabFillers(tab, gbc);
		
		return tab;
	}
	
	private JPanel createPinTab() {
		JPanel tab = new JPanel(new GridBagLayout());
		tab.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.LINE_START;
		
		// PIN length 3..32, default 6.
		pinLengthSP = new JSpinner(new SpinnerNumberModel(6, 3, 32, 1));
		gbc.gridx = 0; gbc.gridy = 0;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.PinLength")), gbc);
		gbc.gridx = 1;
		tab.add(pinLengthSP, gbc);
		// Fill is set after the spinner is added, so only the filler labels stretch horizontally
		// and the spinner keeps its preferred width.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		addTabFillers(tab, gbc);
		
		return tab;
	}
	
	private JPanel createPatternTab() {
		JPanel tab = new JPanel(new GridBagLayout());
		tab.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		// Default pattern. The same text is the fallback when no pattern has been persisted.
		patternTF = new JTextField("AAaaddss");
		patternTF.setFont(new Font("Monospaced", Font.PLAIN, 13));
		Helpers.keepLeftToRight(patternTF); // pattern tokens follow LTR generation order
		gbc.gridx = 0; gbc.gridy = 0;
		tab.add(new JLabel(textBundle.getString("ssecore.pwgen.Pattern")), gbc);
		gbc.gridx = 1; gbc.weightx = 1;
		tab.add(patternTF, gbc);
		gbc.weightx = 0;
		
		JLabel legend = new JLabel();
		// The legend text is HTML-escaped before it is wrapped in a code element, so any angle
		// brackets or ampersands in the localized text display literally.
		Helpers.setHtmlLabelText(legend, "<code>" + Helpers.escapeHTML(textBundle.getString("ssecore.pwgen.PatternLegend")) + "</code>");
		legend.setFont(legend.getFont().deriveFont(Font.PLAIN, (float)legend.getFont().getSize() - 1));
		gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
		tab.add(legend, gbc);
		gbc.gridwidth = 1;
		
		addTabFillers(tab, gbc);
		
		return tab;
	}
	
	private JPanel createBottomPane() {
		JPanel pane = new JPanel(new BorderLayout());
		pane.setBorder(new EmptyBorder(4, 12, 12, 12));
		
		JPanel infoRow = new JPanel(new BorderLayout());
		// Auto-clear is on by default. Its state is persisted, and copyToClipboard reads it at
		// each copy.
		clipboardClearCB = new JCheckBox(textBundle.getString("ssecore.pwgen.ClipboardAutoClear"), true);
		entropySamplesLabel = new JLabel("", SwingConstants.TRAILING);
		entropySamplesLabel.setFont(entropySamplesLabel.getFont().deriveFont(Font.PLAIN, (float)entropySamplesLabel.getFont().getSize() - 1));
		infoRow.add(clipboardClearCB, BorderLayout.LINE_START);
		infoRow.add(entropySamplesLabel, BorderLayout.LINE_END);
		pane.add(infoRow, BorderLayout.PAGE_START);
		
		statusLabel = new JLabel(" ", SwingConstants.CENTER);
		pane.add(statusLabel, BorderLayout.CENTER);
		
		copyButton = new JButton(textBundle.getString("ssecore.pwgen.Copy"));
		copyButton.setPreferredSize(new Dimension(110, 30));
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyToClipboard();
			}
		});
		
		useButton = new JButton(textBundle.getString("ssecore.pwgen.Use"));
		useButton.setPreferredSize(new Dimension(140, 30));
		useButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				usePassword();
			}
		});
		// Without a consumer the password has nowhere to go, so the button is hidden; the code
		// below also leaves it out of the button row.
		if (consumer == null) useButton.setVisible(false);
		
		closeButton = new JButton(textBundle.getString("ssecore.pwgen.Close"));
		closeButton.setPreferredSize(new Dimension(100, 30));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		
		JPanel buttonRow = new JPanel(new GridBagLayout());
		buttonRow.setBorder(new EmptyBorder(8, 0, 0, 0));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 6, 0, 6);
		// Button order follows the platform convention reported by Helpers. When the affirmative
		// button sits on the right, Use ends the row; otherwise it leads it.
		if (Helpers.affirmativeButtonOnRight()) {
			buttonRow.add(closeButton, gbc);
			buttonRow.add(copyButton, gbc);
			if (consumer != null) buttonRow.add(useButton, gbc);
		} else {
			if (consumer != null) buttonRow.add(useButton, gbc);
			buttonRow.add(copyButton, gbc);
			buttonRow.add(closeButton, gbc);
		}
		pane.add(buttonRow, BorderLayout.PAGE_END);
		
		return pane;
	}
	
	// --- Presets & live behaviour ---
	
	private void applyPreset(int preset) {
		// Custom keeps the current control values and only refreshes the meter, so choosing it
		// never regenerates.
		if (preset == PRESET_CUSTOM) {
			updateEntropyMeter();
			return;
		}
		// The lock stops every setValue, setSelected and tab switch below from reaching
		// onControlChanged, which would flip the combo back to Custom and regenerate many times.
		// Once the lock is released, the dependent controls, the meter and the password are
		// refreshed exactly once.
		controlLock = true;
		try {
			// Reset the relevant generation settings to keep presets self-contained
			lengthSP.setValue(16);
			lowerCB.setSelected(true); upperCB.setSelected(true); digitsCB.setSelected(true); specialsCB.setSelected(true);
			minLowerSP.setValue(1); minUpperSP.setValue(1); minDigitsSP.setValue(1); minSpecialsSP.setValue(1);
			customCharsetTF.setText("");
			excludeCharsTF.setText("");
			lookAlikesCB.setSelected(false);
			noRepeatsCB.setSelected(false);
			
			// Tab indices: 0 password, 1 passphrase, 2 pronounceable, 3 PIN, 4 pattern
			switch (preset) {
				case PRESET_STRONG:
					tabs.setSelectedIndex(0);
					break;
				case PRESET_VERY_STRONG:
					lengthSP.setValue(24);
					tabs.setSelectedIndex(0);
					break;
				case PRESET_MAX:
					lengthSP.setValue(32);
					tabs.setSelectedIndex(0);
					break;
				case PRESET_EASY_TYPE:
					specialsCB.setSelected(false);
					lookAlikesCB.setSelected(true);
					tabs.setSelectedIndex(0);
					break;
				case PRESET_WIFI:
					lengthSP.setValue(20);
					specialsCB.setSelected(false);
					tabs.setSelectedIndex(0);
					break;
				case PRESET_HEX:
					// The Hex preset switches to the pattern tab with this pattern. The
					// password-tab values reset above stay in place but belong to another mode.
					patternTF.setText("h{32}");
					tabs.setSelectedIndex(4);
					break;
				case PRESET_CHINA_SITE:
					lengthSP.setValue(12);
					excludeCharsTF.setText(CHINA_SITE_EXCLUDE);
					lookAlikesCB.setSelected(true);
					tabs.setSelectedIndex(0);
					break;
				case PRESET_PIN:
					pinLengthSP.setValue(6);
					tabs.setSelectedIndex(3);
					break;
				case PRESET_MEMORABLE:
					syllablesSP.setValue(5);
					proSeparatorCB.setSelectedItem("-");
					proCapitalizeCB.setSelected(true);
					proDigitsCB.setSelected(true);
					tabs.setSelectedIndex(2);
					break;
				case PRESET_PASSPHRASE: {
					wordsSP.setValue(6);
					separatorCB.setSelectedItem("-");
					capitalizationCB.setSelectedIndex(0);
					addDigitCB.setSelected(false);
					addSpecialCB.setSelected(false);
					// Wordlist matching the UI language
					int defaultWl = defaultWordlistForUILanguage();
					builtinWordlistCB.setSelectedIndex(rowForWordlist(defaultWl));
					// Native script is the default for column-list wordlists
					if (PasswordGeneratorEngine.isColumnListWordlist(defaultWl)) {
						scriptRenderCB.setSelectedIndex(0);
					}
					customWordlist = null;
					customWordlistPath = "";
					updateWordlistLabel();
					tabs.setSelectedIndex(1);
					break;
				}
				case PRESET_DE_PASSPHRASE:
					applyLatinPassphrasePreset(PasswordGenSpec.WORDLIST_DE_WORDS);
					break;
				case PRESET_FR_PASSPHRASE:
					applyLatinPassphrasePreset(PasswordGenSpec.WORDLIST_FR_WORDS);
					break;
				case PRESET_AR_PASSPHRASE:
					wordsSP.setValue(6);
					separatorCB.setSelectedItem("-");
					capitalizationCB.setSelectedIndex(0);
					addDigitCB.setSelected(false);
					addSpecialCB.setSelected(false);
					// Always the Arabic list and the first script entry, whatever the UI language.
					builtinWordlistCB.setSelectedIndex(rowForWordlist(PasswordGenSpec.WORDLIST_AR_WORDS));
					scriptRenderCB.setSelectedIndex(0);
					customWordlist = null;
					customWordlistPath = "";
					updateWordlistLabel();
					tabs.setSelectedIndex(1);
					break;
				case PRESET_CN_PASSPHRASE:
					wordsSP.setValue(6);
					separatorCB.setSelectedItem("-");
					capitalizationCB.setSelectedIndex(0);
					addDigitCB.setSelected(false);
					addSpecialCB.setSelected(false);
					builtinWordlistCB.setSelectedIndex(rowForWordlist(PasswordGenSpec.WORDLIST_CN_WORDS));
					scriptRenderCB.setSelectedIndex(0);
					customWordlist = null;
					customWordlistPath = "";
					updateWordlistLabel();
					tabs.setSelectedIndex(1);
					break;
			}
		} finally {
			controlLock = false;
		}
		updateModeDependentControls();
		updateEntropyMeter();
		generatePassword();
	}
	
	/** Shared reset for the German/French passphrase presets (no script selector involved). */
	private void applyLatinPassphrasePreset(int wordlist) {
		// Same resets as the passphrase preset, but the script selector is left untouched. It runs
		// inside applyPreset's lock, so the caller does the refresh and the generation.
		wordsSP.setValue(6);
		separatorCB.setSelectedItem("-");
		capitalizationCB.setSelectedIndex(0);
		addDigitCB.setSelected(false);
		addSpecialCB.setSelected(false);
		builtinWordlistCB.setSelectedIndex(rowForWordlist(wordlist));
		customWordlist = null;
		customWordlistPath = "";
		updateWordlistLabel();
		tabs.setSelectedIndex(1);
	}
	
	private void onControlChanged() {
		// Guard against re-entry: the presetCB change below, and any programmatic setup, fire
		// listeners that would land here again.
		if (controlLock) return;
		controlLock = true;
		try {
			// A manual edit means the controls no longer match a preset. Selecting Custom under
			// the lock keeps the preset listener from applying it.
			presetCB.setSelectedIndex(PRESET_CUSTOM);
		} finally {
			controlLock = false;
		}
		updateModeDependentControls();
		updateEntropyMeter();
		// Edits made before the dialog is shown generate nothing; showDialog creates the first
		// password.
		if (isShowing()) generatePassword();
	}
	
	private static void addTabFillers(JPanel tab, GridBagConstraints gbc) {
		// Filler column absorbs horizontal space; filler row pushes content to the top.
		gbc.gridx = 9; gbc.gridy = 0; gbc.gridwidth = 1;
		gbc.weightx = 1.0; gbc.weighty = 0;
		tab.add(new JLabel(""), gbc);
		gbc.gridx = 0; gbc.gridy = 9; gbc.weightx = 0; gbc.weighty = 1.0;
		tab.add(new JLabel(""), gbc);
		gbc.weighty = 0;
	}
	
	private void wireLiveUpdates() {
		// Every generation control is routed to onControlChanged. Three shared listeners cover
		// spinners (ChangeListener), checkboxes and combos (ActionListener), and text fields
		// (DocumentListener, which fires on each keystroke).
		ChangeListener cl = new ChangeListener() {
			public void stateChanged(ChangeEvent e) { onControlChanged(); }
		};
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) { onControlChanged(); }
		};
		DocumentListener dl = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { onControlChanged(); }
			public void removeUpdate(DocumentEvent e) { onControlChanged(); }
			public void changedUpdate(DocumentEvent e) { onControlChanged(); }
		};
		
		lengthSP.addChangeListener(cl);
		minLowerSP.addChangeListener(cl); minUpperSP.addChangeListener(cl);
		minDigitsSP.addChangeListener(cl); minSpecialsSP.addChangeListener(cl);
		lowerCB.addActionListener(al); upperCB.addActionListener(al);
		digitsCB.addActionListener(al); specialsCB.addActionListener(al);
		customCharsetTF.getDocument().addDocumentListener(dl);
		excludeCharsTF.getDocument().addDocumentListener(dl);
		lookAlikesCB.addActionListener(al);
		noRepeatsCB.addActionListener(al);
		
		wordsSP.addChangeListener(cl);
		separatorCB.addActionListener(al);
		capitalizationCB.addActionListener(al);
		addDigitCB.addActionListener(al); addSpecialCB.addActionListener(al);
		builtinWordlistCB.addActionListener(al);
		scriptRenderCB.addActionListener(al);
		
		syllablesSP.addChangeListener(cl);
		proSeparatorCB.addActionListener(al);
		proCapitalizeCB.addActionListener(al); proDigitsCB.addActionListener(al);
		
		pinLengthSP.addChangeListener(cl);
		
		patternTF.getDocument().addDocumentListener(dl);
	}
	
	/** UI labels of the output-script selector for the Chinese wordlists. */
	private String[] cnScriptTitles() {
		// Index 0 is the native script, which matches scriptRender value 0 in the spec and the
		// index that disables capitalization.
		return new String[] {
			textBundle.getString("ssecore.pwgen.ScriptHanzi"),
			textBundle.getString("ssecore.pwgen.ScriptPinyin"),
			textBundle.getString("ssecore.pwgen.ScriptPinyinToned")
		};
	}
	
	/** UI labels of the output-script selector for the Arabic wordlists. */
	private String[] arScriptTitles() {
		// Same index meaning as the Chinese titles: 0 native script, then two Latin renderings.
		return new String[] {
			textBundle.getString("ssecore.pwgen.ScriptArabic"),
			textBundle.getString("ssecore.pwgen.ScriptArabizi"),
			textBundle.getString("ssecore.pwgen.ScriptLatin")
		};
	}
	
	/**
	 * Swaps the script-selector entries to the family of the selected column-list wordlist
	 * (Arabic/Arabizi/Latin vs. Hanzi/Pinyin/Pinyin-toned), preserving the selected index.
	 */
	private void updateScriptRenderTitles() {
		// Any id other than the two Arabic ones gets the Chinese titles, including non-column
		// lists; updateModeDependentControls disables the selector for those anyway.
		int wlSel = wordlistForRow(builtinWordlistCB.getSelectedIndex());
		String[] titles = (wlSel == PasswordGenSpec.WORDLIST_AR_WORDS || wlSel == PasswordGenSpec.WORDLIST_AR_WORDS_2701)
				? arScriptTitles() : cnScriptTitles();
		// The index is captured before any rebuild; -1 (no item) becomes 0.
		int selected = Math.max(0, scriptRenderCB.getSelectedIndex());
		// Labels already match this family -> don't rebuild
		if (titles[0].equals(String.valueOf(scriptRenderCB.getItemAt(0)))) return;
		// Saves the caller's lock state instead of clearing it, because this runs both inside
		// locked preset or load code and from unlocked refreshes. removeAllItems and addItem fire
		// action events that would otherwise reach onControlChanged.
		boolean lockWas = controlLock;
		controlLock = true;
		try {
			scriptRenderCB.removeAllItems();
			for (String t : titles) scriptRenderCB.addItem(t);
			// Example: with Pinyin (index 1) selected, switching to an Arabic list keeps index 1,
			// now under the second Arabic title.
			scriptRenderCB.setSelectedIndex(Math.min(selected, titles.length - 1));
		} finally {
			controlLock = lockWas;
		}
	}
	
	/** Enables/disables UI parts that depend on the active mode, charset or wordlist source. */
	private void updateModeDependentControls() {
		// A charset of only whitespace counts as empty, the same test buildSpec uses.
		boolean customActive = customCharsetTF.getText().trim().length() > 0;
		JComponent[] classControls = new JComponent[] { lowerCB, upperCB, digitsCB, specialsCB, minLowerSP, minUpperSP, minDigitsSP, minSpecialsSP };
		for (JComponent c : classControls) c.setEnabled(!customActive);
		
		boolean customWl = (customWordlist != null);
		// A custom wordlist overrides the picker, so the script choice is disabled even if the
		// picker still shows a Chinese or Arabic list.
		boolean columnListActive = !customWl
				&& PasswordGeneratorEngine.isColumnListWordlist(wordlistForRow(builtinWordlistCB.getSelectedIndex()));
		builtinWordlistCB.setEnabled(!customWl);
		updateScriptRenderTitles();
		scriptRenderLabel.setEnabled(columnListActive);
		scriptRenderCB.setEnabled(columnListActive);
		// Capitalization is meaningless for the native script (first entry), stays available for the Latin renderings
		capitalizationCB.setEnabled(!columnListActive || scriptRenderCB.getSelectedIndex() != 0);
	}
	
	/** True when the current spec generates hanzi output (passphrase/Chinese built-in + hanzi render). */
	private boolean hanziOutputActive() {
		// Used only to decide whether the meter shows the hanzi-count tooltip. Example: the
		// passphrase tab, Chinese idioms, script index 0 and no custom list gives true.
		int wl = wordlistForRow(builtinWordlistCB.getSelectedIndex());
		return tabs.getSelectedIndex() == 1
				&& customWordlist == null
				&& (wl == PasswordGenSpec.WORDLIST_CN_WORDS || wl == PasswordGenSpec.WORDLIST_CN_IDIOMS)
				&& scriptRenderCB.getSelectedIndex() == 0;
	}
	
	// --- Generation ---
	
	private PasswordGenSpec buildSpec() {
		// Reads the controls of every tab, not only the active one, and stores the tab index as
		// the mode.
		PasswordGenSpec spec = new PasswordGenSpec();
		spec.mode = tabs.getSelectedIndex();
		
		spec.length = (Integer)lengthSP.getValue();
		spec.lowerAlpha = lowerCB.isSelected();
		spec.upperAlpha = upperCB.isSelected();
		spec.digits = digitsCB.isSelected();
		spec.specials = specialsCB.isSelected();
		spec.minLowerAlpha = (Integer)minLowerSP.getValue();
		spec.minUpperAlpha = (Integer)minUpperSP.getValue();
		spec.minDigits = (Integer)minDigitsSP.getValue();
		spec.minSpecials = (Integer)minSpecialsSP.getValue();
		// Trimmed, and blank becomes null; updateEntropyMeter checks for that null to tell that no
		// custom charset is in use.
		spec.customCharset = (customCharsetTF.getText().trim().length() > 0) ? customCharsetTF.getText().trim() : null;
		spec.excludeChars = excludeCharsTF.getText();
		spec.excludeLookAlikes = lookAlikesCB.isSelected();
		spec.noRepeats = noRepeatsCB.isSelected();
		
		spec.wordCount = (Integer)wordsSP.getValue();
		// Reads the editor so that typed, not yet committed separators are used. A null item falls
		// back to "-" here, but to "" for the pronounceable separator below.
		Object sep = separatorCB.getEditor().getItem();
		spec.separator = (sep == null) ? "-" : sep.toString();
		spec.capitalization = capitalizationCB.getSelectedIndex();
		spec.phraseAddDigit = addDigitCB.isSelected();
		spec.phraseAddSpecial = addSpecialCB.isSelected();
		spec.customWordlist = customWordlist;
		// The picker row is converted to the engine's wordlist id. The custom list, when set, is
		// passed alongside it.
		spec.bundledWordlist = wordlistForRow(builtinWordlistCB.getSelectedIndex());
		spec.scriptRender = scriptRenderCB.getSelectedIndex();
		
		spec.syllableCount = (Integer)syllablesSP.getValue();
		Object proSep = proSeparatorCB.getEditor().getItem();
		spec.proSeparator = (proSep == null) ? "" : proSep.toString();
		spec.proCapitalizeOne = proCapitalizeCB.isSelected();
		spec.proAddDigits = proDigitsCB.isSelected();
		
		spec.pinLength = (Integer)pinLengthSP.getValue();
		spec.pattern = patternTF.getText();
		
		return spec;
	}
	
	private void generatePassword() {
		// Each call hashes a copy of the current event digest as extra entropy, and the digest
		// keeps collecting afterwards.
		try {
			GeneratedPassword gp = PasswordGeneratorEngine.generate(buildSpec(), getCollectedEntropy());
			char[] password = gp.getPassword();
			resultTF.setText(new String(password));
			updateImeNote(password);
			// The text now lives in the field, so the char array returned by the engine is
			// overwritten to leave one fewer copy in memory.
			Arrays.fill(password, '*');
			// The meter now shows the engine's figure for the actual result, replacing the
			// estimate made before generation.
			updateEntropyMeter(gp.getEntropyBits(), gp.isEntropyUpperBound());
		} catch (IllegalArgumentException ex) {
			resultTF.setText("");
			updateImeNote(null);
			showInvalidSettings(ex.getMessage());
		}
	}
	
	/** Shows the IME note whenever the displayed result contains non-ASCII characters. */
	private void updateImeNote(char[] password) {
		// A null password (failed generation) counts as ASCII and hides the note. Example: a hanzi
		// passphrase has characters above 0x7F and shows the note; "Ab3-xY" does not.
		boolean nonAscii = false;
		if (password != null)
			for (char c : password)
				if (c > 0x7F) { nonAscii = true; break; }
		// pack runs only when visibility actually changes, so regenerating the same kind of output
		// does not resize the dialog.
		if (imeNoteLabel.isVisible() != nonAscii) {
			imeNoteLabel.setVisible(nonAscii);
			if (isShowing()) pack(); // resize to the (in)visible row
		}
	}
	
	private void updateEntropyMeter() {
		// Estimates from the settings alone, without generating, so it can run on every edit and
		// before the dialog is shown.
		try {
			PasswordGenSpec spec = buildSpec();
			// The estimate is marked as an upper bound when no-repeats is combined with any class
			// minimum, in password mode without a custom charset. The label then gets a "≤"
			// prefix.
			boolean upperBound = spec.noRepeats
					&& (spec.minLowerAlpha > 0 || spec.minUpperAlpha > 0 || spec.minDigits > 0 || spec.minSpecials > 0)
					&& spec.mode == PasswordGenSpec.MODE_CHARACTERS && spec.customCharset == null;
			updateEntropyMeter(PasswordGeneratorEngine.estimateEntropyBits(spec), upperBound);
		} catch (IllegalArgumentException ex) {
			// Same display as showInvalidSettings, except that here the tooltips are always set to
			// the message.
			strengthBar.setValue(0);
			strengthLabel.setText(textBundle.getString("ssecore.pwgen.InvalidSettings"));
			strengthLabel.setForeground(Color.decode("#CC2222"));
			strengthBar.setToolTipText(ex.getMessage()); // real cause in the tooltip, not the label
			strengthLabel.setToolTipText(ex.getMessage());
		}
	}
	
	private void updateEntropyMeter(double bits, boolean upperBound) {
		// Rounds, then clamps: 57.6 bits sets 58, and 300 bits sets 160.
		strengthBar.setValue((int)Math.min(Math.round(bits), METER_MAX_BITS));
		String strengthKey;
		Color color;
		// Bands: below 40 weak, 40 to under 64 fair, 64 to under 90 good, 90 to under 128 strong,
		// 128 and above excellent. Example: 77.5 bits is good.
		if (bits < 40) { strengthKey = "ssecore.pwgen.StrengthWeak"; color = Color.decode("#CC2222"); }
		else if (bits < 64) { strengthKey = "ssecore.pwgen.StrengthFair"; color = Color.decode("#DD7700"); }
		else if (bits < 90) { strengthKey = "ssecore.pwgen.StrengthGood"; color = Color.decode("#99A800"); }
		else if (bits < 128) { strengthKey = "ssecore.pwgen.StrengthStrong"; color = Color.decode("#22A022"); }
		else { strengthKey = "ssecore.pwgen.StrengthExcellent"; color = Color.decode("#0E8A0E"); }
		
		// Locale.US keeps a dot as the decimal separator in every UI language. Example: an upper
		// bound of 103.42 bits reads "≤ 103.4", then the bits word, an en dash and the strong
		// label from the bundle.
		String text = (upperBound ? "\u2264 " : "") + String.format(Locale.US, "%.1f", bits) + " " + textBundle.getString("ssecore.pwgen.Bits")
					+ " \u2013 " + textBundle.getString(strengthKey);
		strengthLabel.setText(text);
		strengthLabel.setForeground(color);
		strengthBar.setForeground(color);
		
		// Hanzi output: surface the real memorization-task size as a secondary hint
		String info = null;
		if (hanziOutputActive()) {
			// Each built-in Chinese word counts as 2 characters and each idiom as 4; e.g. 6 idioms
			// give 24.
			int perWord = (wordlistForRow(builtinWordlistCB.getSelectedIndex()) == PasswordGenSpec.WORDLIST_CN_IDIOMS) ? 4 : 2;
			int hanziCount = (Integer)wordsSP.getValue() * perWord;
			info = textBundle.getString("ssecore.pwgen.HanziCount").replace("<1>", Integer.toString(hanziCount));
		}
		// Setting null clears any tooltip left by an earlier invalid-settings message.
		strengthBar.setToolTipText(info);
		strengthLabel.setToolTipText(info);
	}
	
	/** Wordlist selection for the built-in picker when the UI language has a dedicated list (de/fr/zh/ar). */
	private static int defaultWordlistForUILanguage() {
		// Only the language code is checked. Every other language, English included, gets the EFF
		// list.
		String lang = Locale.getDefault().getLanguage();
		if (lang.startsWith("de")) return PasswordGenSpec.WORDLIST_DE_WORDS;
		if (lang.startsWith("fr")) return PasswordGenSpec.WORDLIST_FR_WORDS;
		if (lang.startsWith("zh")) return PasswordGenSpec.WORDLIST_CN_WORDS;
		if (lang.startsWith("ar")) return PasswordGenSpec.WORDLIST_AR_WORDS;
		return PasswordGenSpec.WORDLIST_EFF;
	}
	
	/**
	 * Item list shared by both separator combos. The last two entries are a space and the empty
	 * string.
	 */
	private static final String[] SEPARATOR_CHOICES = new String[] { "-", "_", ".", ",", "/", "|", " ", "" };
	
	/**
	 * Visual row order of the built-in wordlist picker, mapping picker rows to engine wordlist ids:
	 * English (EFF), German, French, Arabic, Arabic (Latin), Chinese words, Chinese idioms.
	 * The persisted selection is the wordlist id, not the row.
	 */
	private static final int[] WORDLIST_DISPLAY_ORDER = { 0, 4, 5, 3, 6, 1, 2 };
	
	private static int wordlistForRow(int row) {
		// Clamps out-of-range rows: -1 (nothing selected) maps to row 0, and rows 7 and above map
		// to row 6. Example: row 1 gives id 4 and row 5 gives id 1.
		if (row < 0) row = 0;
		if (row >= WORDLIST_DISPLAY_ORDER.length) row = WORDLIST_DISPLAY_ORDER.length - 1;
		return WORDLIST_DISPLAY_ORDER[row];
	}
	
	private static int rowForWordlist(int wl) {
		// Inverse lookup. An id that is not in the table falls back to row 0, the EFF row.
		for (int i = 0; i < WORDLIST_DISPLAY_ORDER.length; i++)
			if (WORDLIST_DISPLAY_ORDER[i] == wl) return i;
		return 0;
	}
	
	private void showInvalidSettings(String detail) {
		// When detail is null, the tooltips keep whatever they showed before.
		strengthBar.setValue(0);
		strengthLabel.setText(textBundle.getString("ssecore.pwgen.InvalidSettings"));
		strengthLabel.setForeground(Color.decode("#CC2222"));
		// Real cause as tooltip
		if (detail != null) {
			strengthBar.setToolTipText(detail);
			strengthLabel.setToolTipText(detail);
		}
	}
	
	// --- Actions ---
	
	private void copyToClipboard() {
		// Copies what the field shows, so any manual edits to the result are copied too.
		String password = resultTF.getText();
		// The field is empty after a failed generation, so there is nothing to copy.
		if (password.length() == 0) return;
		
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(password), null);
		} catch (Exception ex) {
			// When the clipboard refuses the content, no status message is shown and no auto-clear
			// timer starts.
			return; // clipboard unavailable
		}
		
		if (clipboardClearCB.isSelected()) {
			// Remembered so the timer can later check that the clipboard still holds this exact
			// text.
			lastCopied = password;
			if (clipboardTimer != null) clipboardTimer.stop();
			clipboardTimer = new Timer(CLIPBOARD_CLEAR_SECONDS * 1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					clearClipboardIfUnchanged();
				}
			});
			// One-shot: the check runs once, 60 seconds after the most recent copy.
			clipboardTimer.setRepeats(false);
			clipboardTimer.start();
			showStatus(textBundle.getString("ssecore.pwgen.Copied") + " " + textBundle.getString("ssecore.pwgen.CopiedAutoClear"));
		} else {
			showStatus(textBundle.getString("ssecore.pwgen.Copied"));
		}
	}
	
	/**
	 * Clears the clipboard only when it still contains the password we put there - never clobbers
	 * other content the user copied since (best-effort over plain-text clipboards).
	 */
	private void clearClipboardIfUnchanged() {
		try {
			// getData throws when the clipboard holds no text. That lands in the catch and leaves
			// the clipboard as it is.
			Object current = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			if (lastCopied != null && lastCopied.equals(current))
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
		} catch (Exception ex) {
			// best-effort - nothing to do
		}
		// Reset in every case, so a later timer cannot match an old value.
		lastCopied = null;
	}
	
	private void usePassword() {
		// The consumer gets a new char array built from the field text. The dialog then closes and
		// empties the field.
		String password = resultTF.getText();
		if (password.length() == 0 || consumer == null) return;
		consumer.usePassword(password.toCharArray());
		closeDialog();
	}
	
	private void showStatus(String message) {
		statusLabel.setText(message);
		// Restarting the timer keeps a new message visible for a full 4 seconds, instead of the
		// rest of the previous message's time.
		if (statusTimer != null) statusTimer.stop();
		statusTimer = new Timer(4000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				statusLabel.setText(" ");
			}
		});
		statusTimer.setRepeats(false);
		statusTimer.start();
	}
	
	private void closeDialog() {
		// Settings are saved first, while all controls still hold their values.
		saveSettings();
		// The null check lets a second close skip the removal.
		if (entropyListener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(entropyListener);
			entropyListener = null;
		}
		// The clipboard timer is left running, so a pending auto-clear still happens after the
		// dialog has closed.
		if (statusTimer != null) statusTimer.stop();
		resultTF.setText(""); // do not keep the last password in the swing field (best-effort)
		setVisible(false);
		// After dispose the entropy listener is gone, so showing the same instance again would
		// collect no new events.
		dispose();
	}
	
	// --- Entropy collector ---
	
	private void installEntropyCollector() {
		// Initial digest content - keep a little entropy before any mouse/key activity
		entropyDigest.update(longToBytes(System.nanoTime()), 0, 8);
		// Receives every mouse, mouse-motion and key event in the application, not only those of
		// this dialog.
		entropyListener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event instanceof MouseEvent) {
					MouseEvent me = (MouseEvent)event;
					// Screen X goes into the high 32 bits and Y into the low 32. The mask stops a
					// negative Y from sign-extending over X. Example: X=3, Y=5 gives
					// 0x0000000300000005.
					entropyDigest.update(longToBytes(((long)me.getXOnScreen() << 32) | (me.getYOnScreen() & 0xFFFFFFFFL)), 0, 8);
					// Each event also adds its nanosecond timestamp, so timing varies the input
					// even at identical positions.
					entropyDigest.update(longToBytes(System.nanoTime()), 0, 8);
					entropySamples++;
				} else if (event instanceof KeyEvent) {
					entropyDigest.update(longToBytes(System.nanoTime()), 0, 8);
					entropySamples++;
				} else {
					return;
				}
				// Refreshing only on every 10th sample keeps label updates rare during fast mouse
				// motion.
				if (entropySamples % 10 == 0) updateEntropySamplesLabel();
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(entropyListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		updateEntropySamplesLabel();
	}
	
	private void updateEntropySamplesLabel() {
		entropySamplesLabel.setText(textBundle.getString("ssecore.pwgen.ExtraEntropy") + " " + entropySamples);
	}
	
	private byte[] getCollectedEntropy() {
		// Only the copy is finalized, which resets the copy; the running digest is untouched and
		// keeps absorbing events.
		SHA3Digest snapshot = new SHA3Digest(entropyDigest); // keep collecting, generate from a copy
		// 64 bytes is the full SHA3-512 output.
		byte[] out = new byte[64];
		snapshot.doFinal(out, 0);
		return out;
	}
	
	private static byte[] longToBytes(long v) {
		// Big-endian, most significant byte first: 0x0102 gives 00 00 00 00 00 00 01 02.
		byte[] out = new byte[8];
		for (int i = 7; i >= 0; i--) {
			out[i] = (byte)(v & 0xFF);
			v >>= 8;
		}
		return out;
	}
	
	// --- Custom wordlist ---
	
	private void loadCustomWordlist() {
		// A cancelled chooser returns null and leaves the current list unchanged.
		File file = Helpers.showOpenFileDialog(parentFrame, null, textBundle.getString("ssecore.pwgen.Wordlist"), "txt", "lst", "dic", "asc", "wordlist");
		if (file == null) return;
		
		applyCustomWordlistFile(file, true);
	}
	
	/**
	 * Applies a wordlist file (interactive: error dialog + status warnings) or a persisted path
	 * (non-interactive: load failures silently fall back to the builtin list).
	 */
	private void applyCustomWordlistFile(File file, boolean interactive) {
		// On success the list and its absolute path replace the current ones, and onControlChanged
		// switches to Custom and regenerates. When called from loadSettings, the lock makes that
		// call return at once.
		try {
			String[] words = PasswordGeneratorEngine.loadWordlistFile(file);
			customWordlist = words;
			customWordlistPath = file.getAbsolutePath();
			updateWordlistLabel();
			// The warning appears only for interactive loads of fewer than 1000 words; the list is
			// still used.
			if (interactive && words.length < 1000)
				showStatus(textBundle.getString("ssecore.pwgen.WordlistSmallWarning"));
			onControlChanged();
		} catch (Exception ex) {
			if (interactive) {
				MessageDialog md = new MessageDialog(parentFrame, "", MessageDialog.TYPE_ERROR);
				// String.valueOf turns a null message into "null" before escaping, so escapeHTML
				// always receives a string.
				md.setText("<html>" + Helpers.escapeHTML(String.valueOf(ex.getMessage())) + "</html>");
				md.showDialog();
			}
			// Any failure, reported or silent, falls back to the built-in list and clears the
			// path, so a broken path is not persisted again on close.
			customWordlist = null;
			customWordlistPath = "";
			updateWordlistLabel();
		}
	}
	
	private void updateWordlistLabel() {
		// Example: a loaded file /x/words.txt with 7776 entries fills "<1>" with words.txt and
		// "<2>" with 7776.
		if (customWordlist == null) {
			wordlistLabel.setText(" ");
			wordlistResetButton.setEnabled(false);
		} else {
			wordlistLabel.setText(textBundle.getString("ssecore.pwgen.WordlistCustom")
					.replace("<1>", new File(customWordlistPath).getName())
					.replace("<2>", Integer.toString(customWordlist.length)));
			wordlistResetButton.setEnabled(true);
		}
		// The null check skips the refresh until the picker exists. After that, the picker's
		// enabled state follows whether a custom list is loaded.
		if (builtinWordlistCB != null) updateModeDependentControls();
	}
	
	// --- Settings persistence (via SettingsDataHolder persistent data) ---
	
	private void loadSettings() {
		// Without a store only the Strong preset is applied; every other control keeps the default
		// set when it was built.
		if (sdh == null) {
			applyPresetSilently(PRESET_STRONG);
			return;
		}
		// The lock covers the whole restore, so neither applyPreset nor onControlChanged runs for
		// these programmatic changes. In particular, the persisted preset row is only selected,
		// not applied, so the saved per-field values are kept.
		controlLock = true;
		try {
			advancedCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "advanced", false));
			tabs.setVisible(advancedCB.isSelected());
			
			int mode = sdh.getPersistentDataInteger(KEY_PREFIX + "mode", 0);
			// A stored mode out of range is ignored, and the first tab stays selected.
			if (mode >= 0 && mode < tabs.getTabCount()) tabs.setSelectedIndex(mode);
			
			int preset = sdh.getPersistentDataInteger(KEY_PREFIX + "preset", PRESET_STRONG);
			if (preset >= 0 && preset <= PRESET_CUSTOM) presetCB.setSelectedIndex(preset);
			
			lengthSP.setValue(boundedInt("length", 16, 4, 256));
			lowerCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "lower", true));
			upperCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "upper", true));
			digitsCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "digits", true));
			specialsCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "specials", true));
			minLowerSP.setValue(boundedInt("minLower", 1, 0, 9));
			minUpperSP.setValue(boundedInt("minUpper", 1, 0, 9));
			minDigitsSP.setValue(boundedInt("minDigits", 1, 0, 9));
			minSpecialsSP.setValue(boundedInt("minSpecials", 1, 0, 9));
			customCharsetTF.setText(sdh.getPersistentDataString(KEY_PREFIX + "customCharset", ""));
			excludeCharsTF.setText(sdh.getPersistentDataString(KEY_PREFIX + "excludeChars", ""));
			lookAlikesCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "lookAlikes", false));
			noRepeatsCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "noRepeats", false));
			
			wordsSP.setValue(boundedInt("words", 6, 2, 20));
			separatorCB.setSelectedItem(sdh.getPersistentDataString(KEY_PREFIX + "separator", "-"));
			capitalizationCB.setSelectedIndex(boundedInt("capitalization", 0, 0, 3));
			addDigitCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "addDigit", false));
			addSpecialCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "addSpecial", false));
			// The stored value is the wordlist id, bounded to 0..6, then converted to a picker
			// row. The default depends on the UI language.
			builtinWordlistCB.setSelectedIndex(rowForWordlist(boundedInt("builtinWordlist", defaultWordlistForUILanguage(), 0, 6)));
			// Restored before the titles are swapped; updateScriptRenderTitles keeps this index
			// when it changes families.
			scriptRenderCB.setSelectedIndex(boundedInt("scriptRender", 0, 0, 2));
			String wordlistPath = sdh.getPersistentDataString(KEY_PREFIX + "wordlistPath", "");
			if (wordlistPath.length() > 0) {
				File wl = new File(wordlistPath);
				// Only an existing regular file is tried. A missing file leaves the built-in list
				// in use, and its path is not kept.
				if (wl.isFile()) applyCustomWordlistFile(wl, false);
			}
			
			syllablesSP.setValue(boundedInt("syllables", 5, 2, 16));
			proSeparatorCB.setSelectedItem(sdh.getPersistentDataString(KEY_PREFIX + "proSeparator", "-"));
			proCapitalizeCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "proCapitalize", true));
			proDigitsCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "proDigits", true));
			
			pinLengthSP.setValue(boundedInt("pinLength", 6, 3, 32));
			
			patternTF.setText(sdh.getPersistentDataString(KEY_PREFIX + "pattern", "AAaaddss"));
			
			clipboardClearCB.setSelected(sdh.getPersistentDataBoolean(KEY_PREFIX + "clipboardClear", true));
		} finally {
			controlLock = false;
		}
	}
	
	private void applyPresetSilently(int preset) {
		// Selects the preset row without triggering applyPreset, then sets the preset's values
		// without generating, since this runs during construction.
		controlLock = true;
		try {
			presetCB.setSelectedIndex(preset);
		} finally {
			controlLock = false;
		}
		applyPresetNoGenerate(preset);
	}
	
	private void applyPresetNoGenerate(int preset) {
		controlLock = true;
		try {
			// Sets the Strong preset's length and tab. The other password controls already start
			// at Strong's values from their constructors.
			if (preset == PRESET_STRONG) {
				lengthSP.setValue(16);
				tabs.setSelectedIndex(0);
			}
		} finally {
			controlLock = false;
		}
	}
	
	private int boundedInt(String key, int defValue, int min, int max) {
		// Clamps a stored integer into [min, max]: a stored length of 300 becomes 256, and -2 for
		// minLower becomes 0. Only called when sdh is non-null.
		int v = sdh.getPersistentDataInteger(KEY_PREFIX + key, defValue);
		return Math.max(min, Math.min(max, v));
	}
	
	private void saveSettings() {
		// Without a store nothing is written.
		if (sdh == null) return;
		try {
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "advanced", advancedCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "preset", presetCB.getSelectedIndex());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "mode", tabs.getSelectedIndex());
			
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "length", lengthSP.getValue());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "lower", lowerCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "upper", upperCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "digits", digitsCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "specials", specialsCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "minLower", minLowerSP.getValue());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "minUpper", minUpperSP.getValue());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "minDigits", minDigitsSP.getValue());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "minSpecials", minSpecialsSP.getValue());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "customCharset", customCharsetTF.getText());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "excludeChars", excludeCharsTF.getText());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "lookAlikes", lookAlikesCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "noRepeats", noRepeatsCB.isSelected());
			
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "words", wordsSP.getValue());
			// The editor text is saved, so a typed custom separator comes back next time through
			// setSelectedItem on the editable combo.
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "separator", separatorCB.getEditor().getItem().toString());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "capitalization", capitalizationCB.getSelectedIndex());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "addDigit", addDigitCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "addSpecial", addSpecialCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "builtinWordlist", wordlistForRow(builtinWordlistCB.getSelectedIndex()));
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "scriptRender", scriptRenderCB.getSelectedIndex());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "wordlistPath", customWordlistPath);
			
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "syllables", syllablesSP.getValue());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "proSeparator", proSeparatorCB.getEditor().getItem().toString());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "proCapitalize", proCapitalizeCB.isSelected());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "proDigits", proDigitsCB.isSelected());
			
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "pinLength", pinLengthSP.getValue());
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "pattern", patternTF.getText());
			
			sdh.addOrReplacePersistentDataObject(KEY_PREFIX + "clipboardClear", clipboardClearCB.isSelected());
			
			// All values are staged first and written in one call.
			sdh.save();
		} catch (Exception e) {
			// Failures are only printed, so closing continues regardless.
			e.printStackTrace();
		}
	}
	
}
