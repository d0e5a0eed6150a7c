/*
 * A modal dialog showing an icon chosen from the look and feel's option-pane icons, an HTML label
 * and one OK button that closes it unless a custom listener takes over. A caller builds it, sets
 * the text and optional minimum width, then calls showDialog, which blocks until the dialog
 * closes; showError does all of this for an error message.
 */
package com.bralelix.sse.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Modal message box with an icon, an HTML text and one OK button.
 */
public class MessageDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Type value for an error message. */
	public static final int TYPE_ERROR = 2;
	/** Type value for a warning message. */
	public static final int TYPE_WARNING = 3;

	private final JLabel textLabel = new JLabel();
	private final JButton okButton = new JButton("OK");
	private final Frame parent;
	/**
	 * Kept so addCustomActionListener can remove exactly the listener that is installed now.
	 */
	private ActionListener okListener;
	/**
	 * Starts at 0, which leaves the packed width as it is.
	 */
	private int minimumWidth;

	/**
	 * @param parent owner frame, may be null
	 * @param title  window title
	 * @param type   {@link #TYPE_ERROR} (2), {@link #TYPE_WARNING} (3); any other value shows an
	 *               information message
	 */
	public MessageDialog(Frame parent, String title, int type) {
		// Modal, so setVisible(true) in showDialog blocks the caller until the dialog is gone.
		super(parent, title, true);
		this.parent = parent;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// For example, type 2 picks the error icon, while type 0 or 1 falls through to the
		// information icon.
		String iconKey = type == TYPE_ERROR ? "OptionPane.errorIcon"
				: type == TYPE_WARNING ? "OptionPane.warningIcon" : "OptionPane.informationIcon";
		Icon icon = UIManager.getIcon(iconKey);

		JPanel content = new JPanel(new BorderLayout(12, 12));
		content.setBorder(new EmptyBorder(14, 14, 10, 14));
		// A look and feel without that icon just gets no icon column.
		if (icon != null) content.add(new JLabel(icon), BorderLayout.LINE_START);
		content.add(textLabel, BorderLayout.CENTER);

		okListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		okButton.addActionListener(okListener);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(okButton);
		content.add(buttons, BorderLayout.PAGE_END);

		setContentPane(content);
		// The Enter key then presses OK, which runs whichever listener is installed at that time.
		getRootPane().setDefaultButton(okButton);
	}

	/** Sets the message; may be HTML ({@code <html>...</html>}). */
	public void setText(String text) {
		textLabel.setText(text);
	}

	/** Replaces the OK button's default action (closing the dialog) with the given listener. */
	public void addCustomActionListener(ActionListener listener) {
		// The replacing listener takes over completely: the dialog no longer closes on OK unless
		// that listener disposes it.
		okButton.removeActionListener(okListener);
		okListener = listener;
		okButton.addActionListener(listener);
	}

	/** Sets the least width, in pixels, the dialog is shown with. */
	public void setMinimumWidth(int width) {
		this.minimumWidth = width;
	}

	/** Shows the dialog centred on its owner; blocks until it is closed. */
	public void showDialog() {
		pack();
		// Only the width is raised after pack: a packed width of 220 with a minimum of 300 becomes
		// 300, and the height stays as packed.
		if (getWidth() < minimumWidth) setSize(new Dimension(minimumWidth, getHeight()));
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * Shows a modal error message; both windows report their failures this way.
	 *
	 * @param parent owner frame, may be null
	 * @param htmlFragment the message, HTML without the {@code <html>} wrapper
	 */
	public static void showError(Frame parent, String htmlFragment) {
		// The title is empty; the error icon marks the message type.
		MessageDialog messageDialog = new MessageDialog(parent, "", TYPE_ERROR);
		messageDialog.setMinimumWidth(300);
		messageDialog.setText("<html>" + htmlFragment + "</html>");
		messageDialog.showDialog();
	}
}
