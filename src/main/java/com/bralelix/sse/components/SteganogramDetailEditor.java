package com.bralelix.sse.components;

import com.formdev.flatlaf.icons.FlatClearIcon;
import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;
import com.bralelix.sse.Encryptor;
import com.bralelix.sse.Helpers;
import com.bralelix.sse.NativeUpscaler;
import com.bralelix.steganography.jpeg.RawImage;
import com.bralelix.steganography.stego.PayloadHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shared "steganogram detail editor" dialog backing resize/quality/algorithm/metadata options.
 *
 * <p>The single dialog used for both steganogram flows (text payloads via {@link #forText}
 * and file payloads via {@link #forFile}). It surfaces a "capacity" label so the user sees
 * whether their payload fits the carrier at the chosen quality. The capacity probe runs
 * off the EDT.</p>
 *
 * <p><b>Progress UI.</b> The capacity label shows a "Working&#8230;" placeholder while the probe
 * runs off-thread; the Continue button is disabled and re-enabled once results arrive.</p>
 *
 * <p>The editor holds the current carrier file and lets the user swap it via the in-dialog "Change
 * Carrier" button. For text-payload mode the editor receives a pre-framed payload via
 * {@link #forText}; for file-payload mode it receives the raw bytes and filename via
 * {@link #forFile} and computes the frame itself so the live size prediction is accurate. The
 * caller supplies a {@link PayloadEncryptedSizer} that returns the encrypted size of a
 * framed payload.</p>
 */
public class SteganogramDetailEditor extends JDialog {

    /**
     * Longer side cap (in logical pixels) for the thumbnail preview built from the original carrier
     * on load. For the HiDPI thumbnail the cap is multiplied by the screen scale.
     */
    private static final int THUMBNAIL_LONGER_SIDE_MAX = 350;
    
    /**
     * Default longer-side cap applied to the dimension fields when resizing is switched on.
     */
    private static final int LONGER_SIDE_DEFAULT = 1000;
    
    /** Allowed characters for numeric filter fields. */
    private static final String ALLOWED_CHARS = "0123456789";

    /** Smallest allowed carrier side (in pixels). */
    private static final int MIN_SIDE = 3;
    
    /** Standard left indent for rows. */
    private static final int LEFT_PAD = 12;
    
    /** Encrypted-fits-capacity color. */
    private static final Color GREEN = new Color(0, 140, 0);
    
    /** Gray neutral color for "disabled/no value" capacity state. */
    private static final Color GRAY = new Color(128, 128, 128);

    private final Frame parentFrame;
    private final ResourceBundle textBundle;
    private final boolean fileMode;
    private final PayloadEncryptedSizer sizer;

    /** Currently-selected carrier file; mutable via the in-dialog Change Carrier button. */
    private File carrierFile;

    /** Original carrier dimensions + aspect ratio (updated whenever the carrier changes). */
    private int originalWidth = -1;
    private int originalHeight = -1;
    /**
     * Width over height, or -1 until a carrier has loaded.
     */
    private double ratio = -1;

    /** Framed payload used for the encrypted-size probe. In text mode it is supplied by
     * forText; in file mode it is computed from {@link #rawFileData} +
     * {@link #payloadFilename}. */
    private byte[] framedPayload;

    /** Raw payload bytes &mdash; non-null only in file mode. */
    private byte[] rawFileData;

    /** Filename associated with {@link #rawFileData}; null in text mode. */
    private String payloadFilename;

    /** Encrypted payload size in bytes, or -1 when the sizer has not been invoked / failed. */
    private int encryptedPayloadSize = -1;
    /** Codec used for the current payload size measurement, or null. */
    private String payloadCompressionMethod = null;

    /** Carrier-preview label showing the thumbnail. */
    private JLabel carrierPreviewLabel;

    /** File-mode-only status label that mirrors the current embed-file selection. */
    private JLabel embedStatusLabel;

    /** Button that clears the embed file; shown only in file mode when a file is selected. */
    private JButton clearEmbedButton;

    /** Resize-controls widgets (built inline). */
    private JCheckBox resizeCB;
    private JLabel originalSizeLabel;
    private JRadioButton dimensionsRB;
    private JRadioButton percentRB;
    private JCheckBox keepAspectCB;
    private FilteredTextField imageWidthTF;
    private FilteredTextField imageHeightTF;
    private FilteredTextField imagePercentageTF;

    /** Quality slider (50..100, default 90) with its value label. */
    private JLabel qualityValueLabel;
    private JSlider qualitySlider;

    /** Algorithm picker (default J-UNIWARD). */
    private JRadioButton juniwardRB;
    private JRadioButton f5RB;
    private JLabel algorithmDescLabel;

    /** Preserve-metadata checkbox. */
    private JCheckBox preserveMetaCB;

    /** Capacity-label &mdash; driven by the debounced async probe. */
    private JLabel capacityLabel;

    /** Continue button &mdash; disabled while the probe has not yet completed. */
    private JButton continueButton;

    /** State flag to suppress DocumentListener cascades during programmatic field updates. */
    private boolean textFieldsChangeLock = false;

    /** Debounced capacity refresh timer (~250 ms) coalescing rapid quality/width/height edits. */
    private static final int CAPACITY_DEBOUNCE_MS = 250;
    private Timer capacityDebounce;

    /**
     * Generation counter for debounced capacity probes: payload size results, quality slider,
     * algorithm radio, resize toggle and dimension fields can all re-fire within the debounce window, but only the
     * probe matching the latest {@link #scheduleCapacityRefresh()} call is allowed to update
     * the label. Without this guard, a slow earlier probe could land AFTER a faster later probe
     * and overwrite the correct capacity verdict with stale data. Read/written from the EDT
     * and from the probe thread.
     */
    private volatile long capacityGen = 0L;
    
    /**
     * Set by the Cancel button to interrupt an in-flight upscale. Cleared at the start of each
     * new probe so a fresh probe is never killed by a leftover flag. Polled from the upscale
     * progress callback.
     */
    private volatile boolean capacityCancel = false;
    
    /**
     * Inline Cancel button shown next to {@link #capacityLabel} only while an upscale is running.
     */
    private JButton cancelUpscaleButton;

    /** Single-threaded executor backing capacity probes so the EDT never blocks on a resize +
     * analyze pass. Daemon thread so it does not prevent JVM shutdown. */
    private final ExecutorService capacityExec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stego-capacity-probe");
            t.setDaemon(true);
            return t;
        }
    });

    /** Result of the most recent {@link #showDialog()} call;
     * {@code null} = cancel/dismiss. */
    private SteganogramEditorResult result = null;

    /** Creates a text-payload steganogram editor for an already-framed payload. */
    public static SteganogramDetailEditor forText(Frame parent, File carrier,
                                                   byte[] framedTextPayload,
                                                   int defaultAlgorithm,
                                                   PayloadEncryptedSizer sizer) throws Exception {
        return new SteganogramDetailEditor(parent, carrier,
                false, framedTextPayload /* framedPayload */,
                null /* rawFileData */, null /* payloadFilename */,
                defaultAlgorithm, sizer);
    }

    /** Creates a file-payload steganogram editor; framing is computed internally for the live
     * size probe. */
    public static SteganogramDetailEditor forFile(Frame parent, File carrier,
                                                   byte[] rawFileData, String filename,
                                                   int defaultAlgorithm,
                                                   PayloadEncryptedSizer sizer) throws Exception {
        // The payload is only framed when both bytes and name are present. Otherwise framedPayload
        // stays null, the size is reset to -1, and file mode shows the neutral label with Continue
        // disabled.
        byte[] framed = (rawFileData != null && filename != null) ? PayloadHelper.encodeFile(filename, rawFileData) : null;
        return new SteganogramDetailEditor(parent, carrier,
                true /* fileMode */, framed,
                rawFileData, filename, defaultAlgorithm, sizer);
    }

    private SteganogramDetailEditor(Frame parent, File carrier,
                            boolean fileMode,
                            byte[] framedPayload,
                            byte[] rawFileData, String filename,
                            int defaultAlgorithm,
                            PayloadEncryptedSizer sizer) throws Exception {
        super(parent, "Title", true);
        // The carrier is dereferenced by applyCarrier and chooseCarrier, so null is rejected up
        // front.
        if (carrier == null) throw new IllegalArgumentException("carrier must not be null");
        this.parentFrame = parent;
        this.fileMode = fileMode;
        this.framedPayload = framedPayload;
        this.rawFileData = rawFileData;
        this.payloadFilename = filename;
        this.sizer = sizer;
        this.carrierFile = carrier;
        this.textBundle = ResourceBundle.getBundle("rescore.SSEBaseEngineText", Locale.getDefault());
        setTitle(textBundle.getString("ssecore.SteganogramDialog.Parameters"));
        init(defaultAlgorithm);
        // This must follow init(), which creates the preview and size labels it writes. It also
        // sets originalWidth, originalHeight and ratio before the size fields or any probe read
        // them.
        applyCarrier(carrier);
        // This runs last so the payload-size probe and its capacity refresh see a loaded carrier.
        recomputeEncryptedPayloadSize();
    }

    /** Pack, position, and show &mdash; blocks until Continue/Cancel; returns null on cancel.
     * Capacity is surfaced live via the dialog's capacity label. */
    public SteganogramEditorResult showDialog() {
        // pack() runs first so the final size is known when the dialog is centred. Because the
        // dialog is modal, setVisible blocks until it is hidden.
        pack();
        setLocationRelativeTo(parentFrame);
        setVisible(true);
        return result;
    }

    // -------- JDialog cleanup --------

    /** Disposes the dialog and stops the debounced capacity-refresh timer, so it can't fire
     * into a dead component. Also shuts down the {@link #capacityExec} worker. */
    @Override
    public void dispose() {
        if (capacityDebounce != null) {
            capacityDebounce.stop();
        }
        // Generation bump: any in-flight probe's stale generation no longer matches, so
        // its continuations bail before touching the label. The executor shutdownNow()
        // is best-effort (the worker thread itself is daemon).
        capacityGen++;
        // This interrupts the worker, which is best-effort. Progress callbacks and continuations
        // already see the bumped generation and stop.
        capacityExec.shutdownNow();
        // When the dialog is cancelled, drop the cached resized carrier.
        if (result == null) Helpers.clearCarrierResizeCache();
        super.dispose();
    }

    // -------- UI building --------

    private String s(String key) { return textBundle.getString(key); }

    /** Empty BorderLayout row panel at the standard left indent. */
    private JPanel row() { return row(LEFT_PAD); }

    private JPanel row(int leftPad) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(Helpers.emptyBorderRelative(3, leftPad, 3, 8));
        return p;
    }

    /** Horizontal box with a uniform 6-pixel gap between components. */
    private static Box hbox(Component... comps) {
        Box b = new Box(BoxLayout.LINE_AXIS);
        for (int i = 0; i < comps.length; i++) {
            // The strut is added only between components, so n components get n-1 gaps.
            if (i > 0) b.add(Box.createHorizontalStrut(6));
            b.add(comps[i]);
        }
        return b;
    }

    private void init(int defaultAlgorithm) throws Exception {

        setLayout(new BorderLayout());
        // Closing the window disposes it with result still null, so showDialog returns null and
        // the resize cache is cleared.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        // ---- file-mode-only Embed-File row ----
        body.add(new JSeparator(JSeparator.HORIZONTAL));
        if (fileMode) {
            JPanel embedRow = row();
            embedStatusLabel = new JLabel();
            embedRow.add(hbox(new JLabel(s("ssecore.SteganogramDialog.EmbedFile")), embedStatusLabel), BorderLayout.LINE_START);
            JPanel east = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
            JButton chooseBtn = new JButton(s("ssecore.SteganogramDialog.Choose"));
            chooseBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { chooseEmbedFile(); } });
            clearEmbedButton = new JButton();
            clearEmbedButton.setToolTipText(s("ssecore.SteganogramDialog.Clear"));
            try {
                clearEmbedButton.setIcon(new FlatClearIcon());
            } catch (Throwable ignore) {
                // Throwable is caught, not Exception, because a missing FlatLaf class fails with
                // an Error.
                clearEmbedButton.setText("\u00D7"); // fallback so the button still reads as a control
            }
            clearEmbedButton.setMargin(new Insets(0, 0, 0, 0));
            int clearEmbedSide = chooseBtn.getPreferredSize().height;
            // The clear button is kept square at the Choose button's height.
            clearEmbedButton.setPreferredSize(new Dimension(clearEmbedSide, clearEmbedSide));
            clearEmbedButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { clearEmbedFile(); } });
            east.add(chooseBtn);
            east.add(clearEmbedButton);
            embedRow.add(east, BorderLayout.LINE_END);
            body.add(embedRow);
            body.add(new JSeparator(JSeparator.HORIZONTAL));
            updateEmbedStatus();
        }

        // ---- Quality slider (50..100, default 90) ----
        JPanel qualityRow = row();
        qualityRow.add(new JLabel(s("ssecore.SteganogramDialog.Quality")), BorderLayout.LINE_START);
        // Horizontal orientation (0), range 50 to 100, starting at 90.
        qualitySlider = new JSlider(JSlider.HORIZONTAL, 50, 100, 90);
        qualityRow.add(qualitySlider, BorderLayout.CENTER);
        // The initial text must match the slider's start value, because the listener fires only on
        // changes.
        qualityValueLabel = new JLabel("90");
        qualityValueLabel.setBorder(Helpers.emptyBorderRelative(0, 8, 0, 0));
        qualityRow.add(qualityValueLabel, BorderLayout.LINE_END);
        qualitySlider.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) {
            qualityValueLabel.setText(Integer.toString(qualitySlider.getValue()));
            scheduleCapacityRefresh();
        }});
        body.add(qualityRow);

        body.add(new JSeparator(JSeparator.HORIZONTAL));

        // ---- Algorithm picker (default J-UNIWARD) ----
        JPanel algoRow = row();
        juniwardRB = new JRadioButton("J-UNIWARD");
        f5RB = new JRadioButton("F5");
        ButtonGroup algoGroup = new ButtonGroup();
        algoGroup.add(f5RB);
        algoGroup.add(juniwardRB);
        // 1 selects F5 and any other value selects J-UNIWARD. This matches the 1/0 encoding passed
        // to the probe and the result.
        if (defaultAlgorithm == 1 /*F5*/) f5RB.setSelected(true);
        else                              juniwardRB.setSelected(true);
        algoRow.add(hbox(new JLabel(s("ssecore.SteganogramDialog.Algorithm")), f5RB, juniwardRB), BorderLayout.LINE_START);
        body.add(algoRow);

        JPanel algoDescRow = row();
        algoDescRow.setBorder(Helpers.emptyBorderRelative(0, LEFT_PAD, 4, 8));
        algorithmDescLabel = grayLabel("");
        algoDescRow.add(algorithmDescLabel, BorderLayout.LINE_START);
        body.add(algoDescRow);

        ActionListener algoChanged = new ActionListener() { public void actionPerformed(ActionEvent e) {
            updateAlgorithmDesc();
            scheduleCapacityRefresh();
        }};
        juniwardRB.addActionListener(algoChanged);
        f5RB.addActionListener(algoChanged);
        // The initial description is set here because the listener fires only on user actions.
        updateAlgorithmDesc();

        body.add(new JSeparator(JSeparator.HORIZONTAL));

        // ---- Resize header + sub-rows ----
        JPanel resizeHeader = row();
        resizeCB = new JCheckBox(s("ssecore.SteganogramDialog.ResizeCarrier"));
        resizeCB.setSelected(false);
        resizeHeader.add(resizeCB, BorderLayout.LINE_START);
        body.add(resizeHeader);

        final int subPad = LEFT_PAD + 2;

        JPanel originalRow = row(subPad);
        originalRow.setBorder(Helpers.emptyBorderRelative(0, subPad, 2, 8));
        originalSizeLabel = grayLabel("");
        originalRow.add(originalSizeLabel, BorderLayout.LINE_START);
        body.add(originalRow);

        JPanel modeRow = row(subPad);
        modeRow.setBorder(Helpers.emptyBorderRelative(0, subPad, 2, 8));
        dimensionsRB = new JRadioButton(s("ssecore.SteganogramDialog.Dimensions"));
        percentRB = new JRadioButton(s("ssecore.SteganogramDialog.Percentage"));
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(dimensionsRB);
        modeGroup.add(percentRB);
        dimensionsRB.setSelected(true);
        modeRow.add(hbox(dimensionsRB, percentRB), BorderLayout.LINE_START);
        body.add(modeRow);

        JPanel whRow = row(subPad);
        whRow.setBorder(Helpers.emptyBorderRelative(0, subPad, 2, 8));
        imageWidthTF = newNumField(70, 5);
        imageHeightTF = newNumField(70, 5);
        keepAspectCB = new JCheckBox(s("ssecore.SteganogramDialog.KeepAspect"), true);
        whRow.add(hbox(new JLabel(s("ssecore.SteganogramDialog.Width")), imageWidthTF,
                       new JLabel(s("ssecore.SteganogramDialog.Height")), imageHeightTF,
                       Box.createHorizontalStrut(8),
                       keepAspectCB), BorderLayout.LINE_START);
        body.add(whRow);

        JPanel pctRow = row(subPad);
        pctRow.setBorder(Helpers.emptyBorderRelative(0, subPad, 2, 8));
        imagePercentageTF = newNumField(50, 3);
        pctRow.add(hbox(new JLabel(s("ssecore.SteganogramDialog.Percentage") + ":"), imagePercentageTF, new JLabel("%")), BorderLayout.LINE_START);
        body.add(pctRow);

        JPanel resizeDescRow = row(subPad);
        resizeDescRow.setBorder(Helpers.emptyBorderRelative(0, subPad, 4, 8));
        resizeDescRow.add(grayLabel(resizeDescription()), BorderLayout.LINE_START);
        body.add(resizeDescRow);

        body.add(new JSeparator(JSeparator.HORIZONTAL));

        // Resize toggle, input-mode radios and linked dimension fields.
        resizeCB.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            setResizeEnabled(resizeCB.isSelected());
            // Switching resize on applies the 1000 px default cap. Switching it off restores the
            // original size so the fields describe the unchanged carrier.
            if (resizeCB.isSelected()) setDefaultValues();
            else setMaxValues();
            scheduleCapacityRefresh();
        }});

        // A mode switch only changes which fields are editable. The dimension values stay the
        // same, so no capacity refresh is needed.
        ActionListener modeChanged = new ActionListener() { public void actionPerformed(ActionEvent e) { applyInputMode(); } };
        dimensionsRB.addActionListener(modeChanged);
        percentRB.addActionListener(modeChanged);
        imageWidthTF.getDocument().addDocumentListener(linked(LinkSource.WIDTH));
        imageHeightTF.getDocument().addDocumentListener(linked(LinkSource.HEIGHT));
        imagePercentageTF.getDocument().addDocumentListener(linked(LinkSource.PERCENT));

        // ---- Preserve-metadata checkbox ----
        JPanel metaRow = row();
        preserveMetaCB = new JCheckBox(s("ssecore.SteganogramDialog.PreserveMetadata"));
        preserveMetaCB.setSelected(false); // default OFF
        preserveMetaCB.setToolTipText(s("ssecore.SteganogramDialog.PreserveMetadataHint"));
        metaRow.add(preserveMetaCB, BorderLayout.LINE_START);
        body.add(metaRow);

        body.add(new JSeparator(JSeparator.HORIZONTAL));

        // ---- Capacity row + inline Cancel button (Cancel is hidden until an upscale starts) ----
        JPanel capRow = row();
        capacityLabel = new JLabel(s("ssecore.SteganogramDialog.CapacityDash"));
        capRow.add(capacityLabel, BorderLayout.LINE_START);
        cancelUpscaleButton = new JButton(s("ssecore.FilePayload.Cancel"));
        cancelUpscaleButton.setMargin(new Insets(0, 8, 0, 8));
        cancelUpscaleButton.setVisible(false);
        cancelUpscaleButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            capacityCancel = true;
            // The button is disabled so repeated clicks do nothing. The flag is picked up by the
            // next upscale progress callback.
            cancelUpscaleButton.setEnabled(false);
        }});
        capRow.add(cancelUpscaleButton, BorderLayout.LINE_END);
        body.add(capRow);

        // ---- carrier preview ----
        carrierPreviewLabel = new JLabel("", SwingConstants.CENTER);
        carrierPreviewLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        if (fileMode) {
            carrierPreviewLabel.setToolTipText(s("ssecore.SteganogramDialog.DropFileHint"));
        }
        installCarrierDrop(carrierPreviewLabel);

        // ---- button row: "Create Steganogram" + "Cancel" + "Change Carrier" ----
        JPanel buttonPane = new JPanel(new GridBagLayout());
        buttonPane.setBorder(new EmptyBorder(12, 8, 12, 8));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;

        continueButton = new JButton(s("ssecore.SteganogramDialog.CreateSteganogram"));
        continueButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            onContinue();
        }});

        JButton cancelButton = new JButton(s("ssecore.text.Cancel"));
        cancelButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            result = null;
            setVisible(false);
            dispose();
        }});

        JButton changeCarrierBtn = new JButton(s("ssecore.SteganogramDialog.ChangeCarrier"));
        changeCarrierBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            chooseCarrier();
        }});

        // Honor Helpers.affirmativeButtonOnRight(): the affirmative button goes either at the
        // trailing end of the button row or leftmost.
        if (Helpers.affirmativeButtonOnRight()) {
            buttonPane.add(changeCarrierBtn, gbc);
            buttonPane.add(new JLabel("   "), gbc);
            buttonPane.add(cancelButton, gbc);
            buttonPane.add(new JLabel("   "), gbc);
            buttonPane.add(continueButton, gbc);
        } else {
            buttonPane.add(continueButton, gbc);
            buttonPane.add(new JLabel("   "), gbc);
            buttonPane.add(cancelButton, gbc);
            buttonPane.add(new JLabel("   "), gbc);
            buttonPane.add(changeCarrierBtn, gbc);
        }

        // ---- assemble: [carrier preview][rows][buttons] ----
        add(carrierPreviewLabel, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.SOUTH);

        // This runs last, once every resize widget exists, so all sub-controls start out disabled.
        setResizeEnabled(false);
    }

    /** Gray helper line with a font one point smaller. */
    private JLabel grayLabel(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(Helpers.adaptFg(GRAY));
        l.setFont(l.getFont().deriveFont(l.getFont().getSize2D() - 1));
        return l;
    }

    /** Numeric-only text field with the shared filter + preferred size + center alignment. */
    private FilteredTextField newNumField(int width, int maxChars) {
        FilteredTextField tf = new FilteredTextField();
        // Only digits are accepted. Five characters allow dimensions up to 99999, and three allow
        // percentages up to 999.
        tf.setAllowedChars(ALLOWED_CHARS, maxChars);
        tf.setPreferredSize(new Dimension(width, 24));
        tf.setHorizontalAlignment(SwingConstants.CENTER);
        return tf;
    }

    private void updateAlgorithmDesc() {
        algorithmDescLabel.setText(f5RB.isSelected()
                ? s("ssecore.SteganogramDialog.AlgorithmF5Desc")
                : s("ssecore.SteganogramDialog.AlgorithmJuniwardDesc"));
    }

    private String resizeDescription() {
        String base = s("ssecore.SteganogramDialog.ResizeDescLanczos");
        return base + " " + (NativeUpscaler.isNativeCodeAvailable()
                ? s("ssecore.SteganogramDialog.ResizeDescAI")
                : s("ssecore.SteganogramDialog.ResizeDescNoAI"));
    }

    private void setResizeEnabled(boolean enabled) {
        dimensionsRB.setEnabled(enabled);
        percentRB.setEnabled(enabled);
        keepAspectCB.setEnabled(enabled && dimensionsRB.isSelected());
        applyInputMode(enabled);
    }

    private void applyInputMode() { applyInputMode(resizeCB.isSelected()); }

    private void applyInputMode(boolean resizeEnabled) {
        boolean dims = dimensionsRB.isSelected();
        imageWidthTF.setEnabled(resizeEnabled && dims);
        imageHeightTF.setEnabled(resizeEnabled && dims);
        imagePercentageTF.setEnabled(resizeEnabled && !dims);
        keepAspectCB.setEnabled(resizeEnabled && dims);
    }

    // -------- capacity / sizing callbacks --------

    /** Caller-supplied callback that runs the encrypt path on the given framed payload and
     * returns the resulting ciphertext byte size. */
    public interface PayloadEncryptedSizer {
        /** @throws Exception on any failure of the encrypt path &mdash; the dialog catches it
         *                    and treats the live capacity check as unavailable for that payload. */
        int encryptedSize(byte[] framedPayload) throws Exception;
    }

    /** Which numeric field drives the linked-recompute. */
    private enum LinkSource { WIDTH, HEIGHT, PERCENT }

    private DocumentListener linked(final LinkSource src) {
        return new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { onChange(); }
            public void removeUpdate(DocumentEvent e)  { onChange(); }
            public void insertUpdate(DocumentEvent e)  { onChange(); }
            private void onChange() {
                // Programmatic updates set this lock, so their setText calls do not cascade back
                // into the linked recompute.
                if (textFieldsChangeLock) return;
                try {
                    if      (src == LinkSource.WIDTH)  onWidthChange();
                    else if (src == LinkSource.HEIGHT) onHeightChange();
                    else                               onPercentChange();
                } catch (NumberFormatException ignore) {}
                scheduleCapacityRefresh();
            }
        };
    }

    private void onWidthChange() {
        String t = imageWidthTF.getText().trim();
        if (t.isEmpty()) return;
        int w = Integer.parseInt(t);
        if (w < 1) return;
        // With aspect kept, height follows width. For example, ratio 1.5 and width 900 give height
        // 600.
        int h = keepAspectCB.isSelected() ? (int) Math.round(w / ratio) : currentInt(imageHeightTF, originalHeight);
        // Percent always tracks width here. For example, 900 out of an original 3000 gives 30.
        int pct = (int) Math.round(((double) w / originalWidth) * 100);
        setValues(w, h, pct);
    }

    private void onHeightChange() {
        String t = imageHeightTF.getText().trim();
        if (t.isEmpty()) return;
        int h = Integer.parseInt(t);
        if (h < 1) return;
        int w = keepAspectCB.isSelected() ? (int) Math.round(h * ratio) : currentInt(imageWidthTF, originalWidth);
        // Percent tracks height here. For example, 600 out of an original 2000 gives 30.
        int pct = (int) Math.round(((double) h / originalHeight) * 100);
        setValues(w, h, pct);
    }

    private void onPercentChange() {
        String t = imagePercentageTF.getText().trim();
        if (t.isEmpty()) return;
        int pct = Integer.parseInt(t);
        // Zero is ignored and the fields are left as typed. getFinalDimensions later rejects
        // anything below MIN_SIDE.
        if (pct < 1) return;
        // Both sides scale from the original. For example, 4000x3000 at 25 gives 1000x750.
        int w = (int) Math.round(originalWidth * (pct / 100.0));
        int h = (int) Math.round(originalHeight * (pct / 100.0));
        setValues(w, h, pct);
    }

    private int currentInt(FilteredTextField tf, int fallback) {
        try { return Integer.parseInt(tf.getText().trim()); } catch (Exception e) { return fallback; }
    }

    /** Populates the dimension fields with the default &le; {@link #LONGER_SIDE_DEFAULT} cap
     * and MUST be called after {@code originalWidth}/{@code originalHeight} are known. */
    private void setDefaultValues() {
        textFieldsChangeLock = true;
        // A carrier whose longer side is already 1000 or less keeps its own size at 100%.
        int w = originalWidth, h = originalHeight, pct = 100;
        // Landscape caps the width and everything else caps the height, so a square takes the else
        // branch. For example, 4000x3000 gives 1000x750 at 25%, and 3000x4000 gives 750x1000 at
        // 25%.
        if (ratio > 1) {
            if (w > LONGER_SIDE_DEFAULT) {
                w = LONGER_SIDE_DEFAULT;
                h = (int) Math.round(w / ratio);
                pct = (int) Math.round(((double) w / originalWidth) * 100);
            }
        } else {
            if (h > LONGER_SIDE_DEFAULT) {
                h = LONGER_SIDE_DEFAULT;
                w = (int) Math.round(h * ratio);
                pct = (int) Math.round(((double) h / originalHeight) * 100);
            }
        }
        imageWidthTF.setText(Integer.toString(w));
        imageHeightTF.setText(Integer.toString(h));
        imagePercentageTF.setText(Integer.toString(pct));
        textFieldsChangeLock = false;
    }

    private void setMaxValues() {
        textFieldsChangeLock = true;
        imageWidthTF.setText(Integer.toString(originalWidth));
        imageHeightTF.setText(Integer.toString(originalHeight));
        imagePercentageTF.setText("100");
        textFieldsChangeLock = false;
    }

    /** Defensive: wraps in invokeLater so leaf-change listeners don't re-enter the cascade. */
    private void setValues(final int w, final int h, final int pct) {
        // The write is deferred because Swing forbids changing a Document from inside that
        // Document's own listener, and this runs from a DocumentListener. The lock stops the three
        // setText calls from re-entering onChange.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            textFieldsChangeLock = true;
            imageWidthTF.setText(Integer.toString(w));
            imageHeightTF.setText(Integer.toString(h));
            imagePercentageTF.setText(Integer.toString(pct));
            textFieldsChangeLock = false;
        }});
    }

    /** @return {width,height}, or {@code null} if invalid. */
    private int[] getFinalDimensions() {
        // With resize off the original size is returned, never null.
        if (!resizeCB.isSelected()) {
            return new int[] { originalWidth, originalHeight };
        }
        try {
            int w = Integer.parseInt(imageWidthTF.getText().trim());
            int h = Integer.parseInt(imageHeightTF.getText().trim());
            // Sides below MIN_SIDE (3 px) or unparsable text give null, and callers show the
            // neutral label or refuse to continue. There is no upper bound here.
            if (w < MIN_SIDE || h < MIN_SIDE) return null;
            return new int[] { w, h };
        } catch (Exception e) {
            return null;
        }
    }

    // -------- carrier swap --------

    /** Loads the supplied carrier file, refreshes the preview thumbnail, and re-runs the
     * capacity probe. Does NOT pack &mdash; the caller is responsible for that. */
    private void applyCarrier(File file) throws Exception {
        // This reads the file and sets originalWidth, originalHeight and ratio. If it throws,
        // nothing below runs, so the previous carrier, preview and fields stay in effect.
        BufferedImage hdpiThumbnail = getThumbnail(file);
        // The normal-size variant is scaled down from the HiDPI thumbnail rather than from the
        // full image.
        BufferedImage normalThumbnail = getThumbnail(hdpiThumbnail, false);

        ImageIcon thumbnail = null;
        try {
            List<Image> images = new ArrayList<Image>();
            images.add(normalThumbnail);
            images.add(hdpiThumbnail);
            // BaseMultiResolutionImage is looked up reflectively; if unavailable the
            // fallback below uses a regular ImageIcon.
            Class<?> multiImageClass = Class.forName("java.awt.image.BaseMultiResolutionImage");
            Object multiImageObject = multiImageClass.getConstructor(new Class[] { Image[].class })
                    .newInstance(new Object[] { images.toArray(new Image[0]) });

            thumbnail = new ImageIcon((Image) multiImageObject);
        } catch (Exception ignore) {}

        if (thumbnail == null) {
            thumbnail = new ImageIcon(normalThumbnail);
        }

        // The carrier is switched only after the image has loaded successfully.
        this.carrierFile = file;
        carrierPreviewLabel.setIcon(thumbnail);
        originalSizeLabel.setText(
                s("ssecore.SteganogramDialog.Original")
                        .replace("<1>", Integer.toString(originalWidth))
                        .replace("<2>", Integer.toString(originalHeight)));

        // Pick the right default in/out-of-resize mode now that the carrier is known.
        if (resizeCB.isSelected()) setDefaultValues();
        else setMaxValues();
        scheduleCapacityRefresh();
    }

    /** Opens an image file picker and applies the selection; shows an invalid-image message
     * in the capacity label on failure. */
    private void chooseCarrier() {
        File picked = Helpers.showOpenFileDialog(parentFrame, carrierFile.getParentFile(),
                "Images", "jpg", "jpeg", "png", "bmp", "tif", "tiff");
        if (picked == null) return;
        try {
            applyCarrier(picked);
            pack();
        } catch (Exception ex) {
            // The previously loaded carrier stays active. Only the capacity label reports the
            // rejected file.
            showInvalidImage(picked);
        }
    }

    /** Installs a file drop target: in file mode a dropped file becomes the embed file,
     * otherwise it replaces the carrier. */
    private void installCarrierDrop(final JLabel target) {
        new DropTarget(target, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent dtde) {
                try {
                    // The drop must be accepted before the transferable's file list may be read.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (files != null && !files.isEmpty()) {
                        if (fileMode) {
                            // Only the first dropped file is used. In file mode it replaces the
                            // embed payload, and the carrier is left alone.
                            setEmbedFile(files.get(0));
                        } else {
                            applyCarrier(files.get(0));
                            pack();
                        }
                    }
                    dtde.dropComplete(true);
                } catch (Exception ex) {
                    // Any failure, such as an unreadable image or file, reports the drop as
                    // unsuccessful and leaves the current state as it was.
                    dtde.dropComplete(false);
                }
            }
        }, true);
    }

    private void showInvalidImage(File file) {
        capacityLabel.setForeground(Helpers.adaptFg(Color.RED));
        // The label renders HTML, so a name containing "&", "<" or ">" is escaped so it shows as
        // literal text instead of markup.
        String fn = file.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        capacityLabel.setText("<html><div style='width:360px'>"
                + s("ssecore.SteganogramDialog.InvalidImage")
                + "<br><b>" + fn + "</b></div></html>");
    }

    // -------- file-mode embed-file callbacks --------

    private void chooseEmbedFile() {
        File picked = Helpers.showOpenFileDialog(parentFrame,
                carrierFile != null ? carrierFile.getParentFile() : null,
                s("ssecore.SteganogramDialog.EmbedFile") + " (*.*)", "*");
        if (picked == null) return;
        setEmbedFile(picked);
    }

    private void setEmbedFile(File picked) {
        try {
            rawFileData = Files.readAllBytes(picked.toPath());
            payloadFilename = picked.getName();
            framedPayload = PayloadHelper.encodeFile(payloadFilename, rawFileData);
            updateEmbedStatus();
            recomputeEncryptedPayloadSize();
            // recomputeEncryptedPayloadSize() defines its own done() continuation
        } catch (Exception ex) {
            updateEmbedStatus();
        }
    }

    private void clearEmbedFile() {
        rawFileData = null;
        payloadFilename = null;
        framedPayload = null;
        encryptedPayloadSize = -1;
        updateEmbedStatus();
        scheduleCapacityRefresh();
    }

    private void updateEmbedStatus() {
        if (embedStatusLabel == null) return;
        if (rawFileData != null) {
            embedStatusLabel.setForeground(Helpers.adaptFg(Color.BLACK));
            embedStatusLabel.setText(payloadFilename + "  (" + humanReadableSize(rawFileData.length) + ")");
            if (clearEmbedButton != null) clearEmbedButton.setVisible(true);
        } else {
            embedStatusLabel.setForeground(Helpers.adaptFg(GREEN));
            embedStatusLabel.setText(s("ssecore.SteganogramDialog.DropHint"));
            if (clearEmbedButton != null) clearEmbedButton.setVisible(false);
        }
    }

    // -------- encrypted-size / capacity probe orchestration --------

    /** Triggers the encrypted-size probe off the EDT, then schedules a debounced capacity refresh
     * on completion. Without a payload or sizer the size is reset to -1 and the refresh is
     * scheduled immediately. */
    private void recomputeEncryptedPayloadSize() {
        // The current payload is captured, so a later swap or clear does not change what this
        // worker measures.
        final byte[] framed = framedPayload;
        if (framed != null && sizer != null) {
            new SwingWorker<Integer, Void>() {
                private String method;
                @Override protected Integer doInBackground() throws Exception {
                    int sz = sizer.encryptedSize(framed);
                    // The codec is read from a static right after the call, on the same worker
                    // thread that ran the encrypt path.
                    method = Encryptor.lastTextCompressionMethod;
                    return sz;
                }
                @Override protected void done() {
                    // A payload picked or cleared meanwhile has its own size; this one is stale.
                    if (framed != framedPayload) return;
                    try {
                        // done() runs on the EDT. get() rethrows a sizer failure wrapped in an
                        // ExecutionException, which is caught below.
                        encryptedPayloadSize = get();
                        payloadCompressionMethod = method;
                    } catch (Exception ex) {
                        encryptedPayloadSize = -1; // probe failed -> blind-trust path in updateCapacityLabel()
                        payloadCompressionMethod = null;
                    }
                    // The capacity refresh waits for the size, because updateCapacityLabel
                    // compares against encryptedPayloadSize.
                    scheduleCapacityRefresh();
                }
            }.execute();
            return;
        }
        // With no payload or no sizer the size is unknown. Text mode then allows Continue, and
        // file mode stays neutral.
        encryptedPayloadSize = -1;
        scheduleCapacityRefresh();
    }

    /** Debounces capacity refresh: input bumps a generation counter and restarts the timer;
     * when the timer fires, the current parameters are snapshotted and the
     * probe runs off-thread. The generation counter is also what invalidates stale in-flight
     * probes before they reach {@link #updateCapacityLabel(int)}. */
    private void scheduleCapacityRefresh() {
        if (carrierFile == null) return;
        // Bumping the generation here invalidates any probe already queued or running, even before
        // the timer fires.
        capacityGen++;
        showCapacityWorking();
        // The timer is created on first use and fires once per restart.
        if (capacityDebounce == null) {
            capacityDebounce = new Timer(CAPACITY_DEBOUNCE_MS, new ActionListener() {
                public void actionPerformed(ActionEvent e) { launchCapacityProbe(); }
            });
            capacityDebounce.setRepeats(false);
        }
        // Each call pushes the firing back by the full delay, so only the last edit of a burst
        // launches a probe. For example, edits at 0, 100 and 200 ms give a single probe at about
        // 450 ms.
        capacityDebounce.restart();
    }

    /** Shows the "Working&#8230;" placeholder and disables Continue without touching
     * the carrier file or encrypted size. */
    private void showCapacityWorking() {
        capacityLabel.setForeground(Helpers.adaptFg(GRAY));
        capacityLabel.setText(s("ssecore.SteganogramDialog.CapacityWorking"));
        continueButton.setEnabled(false);
    }

    /** Snapshots widget state on the EDT, then submits the capacity probe to
     * {@link #capacityExec} so the heavy work (resize + analyze) never blocks the EDT. The
     * eventual result is delivered back via {@link SwingUtilities#invokeLater} guarded by the
     * generation counter. A resize cache hit skips the "Upscaling&#8230;" phase. */
    private void launchCapacityProbe() {
        if (carrierFile == null) return;
        // All widget state is read here on the EDT because the worker thread must not touch Swing
        // components. A null result means invalid dimensions, and no probe is run for it.
        final int[] dims = getFinalDimensions();
        if (dims == null) { showCapacityNeutral(); return; }
        final File carrier = carrierFile;
        final int quality = qualitySlider.getValue();
        final int alg = f5RB.isSelected() ? 1 : 0;
        // This generation is captured on the EDT. Every later UI update from this probe compares
        // it with the live counter and drops itself once a newer refresh has bumped it.
        final long gen = capacityGen;
        // Reset the cancel flag at probe start so a leftover flag from a previous probe
        // does not abort this one. Set only by the Cancel button listener.
        capacityCancel = false;
        // Decide once here whether this probe needs to upscale (larger than the original and
        // not already cached).
        final boolean willUpscale = (dims[0] > originalWidth || dims[1] > originalHeight)
                && !Helpers.isCarrierResizeCached(carrier, dims[0], dims[1]);

        capacityExec.submit(new Runnable() { public void run() {
            // A probe queued behind a slower one on the single worker thread can already be stale
            // by the time it starts, so it skips all work.
            if (gen != capacityGen) return; // already superseded by a newer input
            try {
                RawImage resized;
                if (willUpscale) {
                    setCapacityPhase(gen, "ssecore.SteganogramDialog.CapacityUpscaling");
                    setCancelButtonVisible(gen, true);
                    // Cancellable progress callback: returning true asks the upscaler to stop.
                    // A stale generation also cancels so a superseded probe drops the upscale.
                    NativeUpscaler.Progress cb = new NativeUpscaler.Progress() {
                        @Override public boolean onProgress(int done, int total) {
                            showUpscaleProgress(gen, done, total);
                            // Returning true asks the upscaler to stop. That happens when the user
                            // pressed Cancel or when a newer input or dispose() has advanced the
                            // generation.
                            return capacityCancel || gen != capacityGen;
                        }
                    };
                    try {
                        resized = Helpers.loadToRawImage(carrier, dims[0], dims[1], cb);
                    } finally {
                        // Hide the cancel button on every exit path (success / failure / cancel).
                        setCancelButtonVisible(gen, false);
                    }
                } else {
                    resized = Helpers.loadToRawImage(carrier, dims[0], dims[1]);
                }
                // If superseded or the dialog was closed mid-upscale, bail before probing.
                if (gen != capacityGen) return;
                setCapacityPhase(gen, "ssecore.SteganogramDialog.CapacityComputing");
                final int cap = Encryptor.probeSteganogramCapacity(resized, quality, alg);
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    if (gen != capacityGen) return; // stale: a newer input has superseded us
                    updateCapacityLabel(cap);
                }});
            } catch (NativeUpscaler.CancelledException ce) {
                // Cancelled mid-upscale: restore neutral label so the user can adjust size and
                // retry. The generation guard still applies.
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    if (gen != capacityGen) return;
                    showCapacityNeutral();
                }});
            } catch (Exception e) {
                // The carrier could not be loaded or probed at these settings; saying so replaces
                // the working placeholder. The generation guard still applies.
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    if (gen != capacityGen) return;
                    showInvalidImage(carrier);
                }});
            }
        }});
    }

    /** Upscale progress update, routed through {@code invokeLater} so
     * {@code setText}/setForeground run on the EDT. Skipped when the generation has advanced. */
    private void showUpscaleProgress(final long gen, final int done, final int total) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            if (gen != capacityGen) return;
            capacityLabel.setForeground(Helpers.adaptFg(GRAY));
            capacityLabel.setText(s("ssecore.SteganogramDialog.CapacityUpscaling") + "  " + done + "/" + total);
            continueButton.setEnabled(false);
        }});
    }

    /** Shows / hides the inline Cancel button next to the capacity label on the EDT. Showing
     * is skipped for a stale generation; hiding always applies. */
    private void setCancelButtonVisible(final long gen, final boolean visible) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            if (cancelUpscaleButton == null) return;
            // A stale show is dropped, but a hide always applies, so a superseded probe's button
            // cannot stay on screen.
            if (visible && gen != capacityGen) return; // stale show: the new probe is in charge
            if (visible) cancelUpscaleButton.setEnabled(true);
            cancelUpscaleButton.setVisible(visible);
            // Force a layout pass on the parent panel after the visibility flip.
            cancelUpscaleButton.getParent().revalidate();
            cancelUpscaleButton.getParent().repaint();
        }});
    }

    /** Continuation helper &mdash; dispatch a phase-label update on the EDT guarded by gen. */
    private void setCapacityPhase(final long gen, final String key) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            if (gen != capacityGen) return;
            capacityLabel.setForeground(Helpers.adaptFg(GRAY));
            capacityLabel.setText(s(key));
            continueButton.setEnabled(false);
        }});
    }

    /** Neutral state for invalid dimensions or a cancelled upscale. */
    private void showCapacityNeutral() {
        capacityLabel.setForeground(Helpers.adaptFg(GRAY));
        capacityLabel.setText(s("ssecore.SteganogramDialog.CapacityDash"));
        continueButton.setEnabled(false);
    }

    private void updateCapacityLabel(int capacityBytes) {
        // File mode without a chosen file: neutral state.
        if (fileMode && rawFileData == null) {
            capacityLabel.setForeground(Helpers.adaptFg(GRAY));
            capacityLabel.setText(s("ssecore.SteganogramDialog.CapacityDash"));
            continueButton.setEnabled(false);
            return;
        }
        if (encryptedPayloadSize < 0) {
            // Encrypted size unknown (probe failed or not run): show the neutral label but
            // allow Continue, leaving the final verdict to the save path.
            capacityLabel.setForeground(Helpers.adaptFg(GRAY));
            capacityLabel.setText(s("ssecore.SteganogramDialog.CapacityDash"));
            continueButton.setEnabled(true);
            return;
        }

        // The comparison is inclusive: a 10240-byte encrypted payload fits a 10240-byte capacity.
        boolean fits = encryptedPayloadSize <= capacityBytes;
        String key = fits ? "ssecore.SteganogramDialog.CapacityFitsHR"
                          : "ssecore.SteganogramDialog.CapacityExceededHR";
        // Append "(LZMA)" / "(Kanzi)" only when one of those codecs was used; any other
        // method (or none) renders with no suffix.
        String m = payloadCompressionMethod;
        String methodSuffix = ("LZMA".equals(m) || "Kanzi".equals(m)) ? ("  (" + m + ")") : "";
        capacityLabel.setForeground(Helpers.adaptFg(fits ? GREEN : Color.RED));
        capacityLabel.setText(Helpers.pinCharsAsHtml(s(key)
                .replace("<1>", humanReadableSize(capacityBytes))
                .replace("<2>", humanReadableSize(encryptedPayloadSize) + methodSuffix),
                '✔', '✖'));
        // Continue is enabled only when the measured payload fits.
        continueButton.setEnabled(fits);
    }

    // -------- result --------

    /** Snapshots widget state into a {@link SteganogramEditorResult} and closes the modal. */
    private void onContinue() {
        int[] dims = getFinalDimensions();
        // Invalid dimensions keep the dialog open. With resize on, the fields are reset to the
        // default cap.
        if (dims == null) {
            // Invalid dimensions: reset the fields to defaults and stay open.
            if (resizeCB.isSelected()) setDefaultValues();
            return;
        }
        int alg = f5RB.isSelected() ? 1 : 0;
        result = new SteganogramEditorResult(
                dims[0], dims[1],
                qualitySlider.getValue(),
                alg,
                carrierFile,
                fileMode ? rawFileData : null,
                fileMode ? payloadFilename : null,
                preserveMetaCB.isSelected(),
                originalWidth, originalHeight,
                NativeUpscaler.isNativeCodeAvailable());
        setVisible(false);
        dispose();
    }

    // -------- helpers --------

    static String humanReadableSize(long bytes) {
        // Examples: 1023 gives "1023 B", 1536 rounds to "2 KB", and 1572864 gives "1.5 MB".
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return Math.round(bytes / 1024.0) + " KB";
        // Locale.US keeps "." as the decimal separator regardless of the default locale.
        if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** Loads {@code imageFile} and returns a HiDPI-scaled thumbnail; seeds {@link #originalWidth},
     * {@link #originalHeight}, {@link #ratio} as a side effect. */
    private BufferedImage getThumbnail(File imageFile) throws Exception {
        BufferedImage image = ImageIO.read(imageFile);
        // ImageIO.read returns null when no installed reader recognises the file, so that is
        // turned into an exception.
        if (image == null) throw new IllegalStateException(s("ssecore.SteganogramDialog.InvalidImage"));
        originalWidth = image.getWidth();
        originalHeight = image.getHeight();
        // Ratio is width over height. For example, 4000x3000 gives about 1.333, and values above 1
        // mean landscape.
        ratio  = ((double)originalWidth / originalHeight);
        return getThumbnail(image, true);
    }

    /** See {@link #THUMBNAIL_LONGER_SIDE_MAX} for the sizing rationale. */
    private BufferedImage getThumbnail(BufferedImage image, boolean hdpi) throws Exception {
        double scale = 1;
        if (hdpi) {
            try {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice defaultScreen = ge.getDefaultScreenDevice();
                // This is the desktop scale factor, for example 2.0 on a 200% display.
                scale = defaultScreen.getDefaultConfiguration().getDefaultTransform().getScaleX();
            } catch (Exception ex) {
                // no screen information — leave scale at 1.0
            }
            // Scale is floored at 1, so the HiDPI cap is never below the logical cap.
            if (scale < 1) scale = 1;
        }

        int ow = image.getWidth();
        int oh = image.getHeight();
        double r = ((double) ow / oh);

        int longerSide = ow > oh ? ow : oh;
        // Example: at scale 1.5 the HiDPI cap is 525, so a 4000x3000 image becomes 525x394. The
        // non-HiDPI pass then reduces it to 350x263.
        int cap = (int) Math.round(THUMBNAIL_LONGER_SIDE_MAX * (hdpi ? scale : 1));
        // Images already under the cap keep their size, so a thumbnail is never enlarged.
        if (longerSide > cap) longerSide = cap;

        int newWidth;
        int newHeight;
        // A square image takes the else branch, and both sides come out equal.
        if (ow > oh) {
            newWidth = longerSide;
            newHeight = (int) Math.round(newWidth / r);
        } else {
            newHeight = longerSide;
            newWidth = (int) Math.round(r * newHeight);
        }
        // Final defensive clamp: a degenerate aspect ratio (e.g. a 1xN strip) can drive a
        // rounded side to 0. Keep the thumbnail >= MIN_SIDE px on both axes.
        newWidth = Math.max(MIN_SIDE, newWidth);
        newHeight = Math.max(MIN_SIDE, newHeight);

        ResampleOp resizeOp = new ResampleOp(newWidth, newHeight);
        resizeOp.setFilter(ResampleFilters.getLanczos3Filter());
        return resizeOp.filter(image, null);
    }
}
