/*
 * A modal, undecorated-looking wait box holding a message label and an indeterminate progress bar.
 * Its close button does nothing, so the only way it goes away is a dispose() call from the code
 * doing the work.
 */
package com.bralelix.sse.components;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Modal "please wait" box with a message and a running progress bar. The caller starts its worker,
 * then calls {@link #showDialog()}, which blocks until the worker calls {@code dispose()}.
 */
public class WaitDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Frame parent;

	/**
	 * @param parent  owner frame, may be null
	 * @param message text shown above the progress bar
	 */
	public WaitDialog(Frame parent, String message) {
		// Modal, so showDialog blocks its caller until dispose() is called.
		super(parent, "", true);
		this.parent = parent;
		// Only the worker may close it, so the user cannot dismiss it while the work runs.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(new EmptyBorder(16, 20, 16, 20));
		content.add(new JLabel(message), BorderLayout.PAGE_START);
		JProgressBar bar = new JProgressBar();
		// Indeterminate, because the dialog is never told how much work is done.
		bar.setIndeterminate(true);
		content.add(bar, BorderLayout.CENTER);
		setContentPane(content);
	}

	/** Shows the dialog centred on its owner; blocks until {@code dispose()} is called. */
	public void showDialog() {
		// pack sizes the dialog to the message before it is centred on the owner.
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}
}
