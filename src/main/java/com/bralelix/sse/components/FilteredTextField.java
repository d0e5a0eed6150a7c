/*
 * A JTextField whose document filter drops characters outside an allowed set and stops input at a
 * character limit, for typed and pasted text alike.
 */
package com.bralelix.sse.components;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field that accepts only a given set of characters, up to a maximum length.
 */
public class FilteredTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	/**
	 * Restricts what can be typed or pasted: characters not in {@code allowed} are dropped, and
	 * input stops once the text holds {@code maxChars} characters.
	 */
	public void setAllowedChars(final String allowed, final int maxChars) {
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				// An insertion is a replacement of an empty range, so typing and pasting share one
				// filter.
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				// Room left once the replaced range is gone.
				int room = maxChars - (fb.getDocument().getLength() - length);
				StringBuilder sb = new StringBuilder();
				if (text != null) {
					// Rejected characters use no room: pasting "a-b-c" when only letters are
					// allowed and room is 2 keeps "ab".
					for (int i = 0; i < text.length() && sb.length() < room; i++) {
						if (allowed.indexOf(text.charAt(i)) >= 0) sb.append(text.charAt(i));
					}
				}
				// This runs even when nothing passed the filter, so a selection is still deleted
				// by a replacement that adds no characters.
				fb.replace(offset, length, sb.toString(), attrs);
			}
		});
	}
}
