/*
 * A password field that paints hint text while it is empty, and can show a clear button through
 * client properties read by the installed look and feel. setClearButtonEnabled sets both
 * properties together, and when the look and feel then adds its clear button as a child, addImpl
 * narrows that button's margins. The callback wired to that button is clearPassword, which
 * overwrites the document before emptying it.
 */
package com.bralelix.sse.components;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.text.Document;

public class PlaceholderPasswordField extends JPasswordField {

    /**
     * These client property keys and this component name have effect only if the look and feel
     * reads these exact strings.
     */
    private static final String SHOW_CLEAR_BUTTON = "JTextField.showClearButton";
    private static final String CLEAR_CALLBACK = "JTextField.clearCallback";
    private static final String CLEAR_BUTTON_NAME = "TextField.clearButton";

    private String placeholder;

    public PlaceholderPasswordField(){
    }

    public PlaceholderPasswordField(final Document pDoc, final String pText, final int pColumns){
        super(pDoc,pText,pColumns);
    }

    public PlaceholderPasswordField(final int pColumns){
        super(pColumns);
    }

    public PlaceholderPasswordField(final String pText){
        super(pText);
    }

    public PlaceholderPasswordField(final String pText, final int pColumns){
        super(pText,pColumns);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(final String pPlaceholder) {
        placeholder = pPlaceholder;
    }

    /**
     * Show a clear ("×") button in the field's trailing edge. Clicking it
     * runs {@link #clearPassword()} through the clear callback.
     */
    public void setClearButtonEnabled(final boolean pEnabled) {
        // Passing null removes each property, so enabling or disabling always changes the button
        // flag and its callback together.
        putClientProperty(SHOW_CLEAR_BUTTON, pEnabled ? Boolean.TRUE : null);
        putClientProperty(CLEAR_CALLBACK, pEnabled ? (Runnable) this::clearPassword : null);
    }

    @Override
    protected void addImpl(final Component pComp, final Object pConstraints, final int pIndex) {
        super.addImpl(pComp, pConstraints, pIndex);

        // The look and feel adds its clear button like any other child, so it is found by name and
        // type, then given a 3-pixel left and right margin and none above or below.
        if (CLEAR_BUTTON_NAME.equals(pComp.getName()) && pComp instanceof AbstractButton) {
            ((AbstractButton) pComp).setMargin(new Insets(0, 3, 0, 3));
        }
    }

    /**
     * Best-effort clear. Replaces the document contents with blanks before
     * removing them, so the previous password characters are not kept in the
     * field's text buffer. The JVM still gives no guarantee that earlier
     * String instances were zeroed.
     */
    public void clearPassword() {
        try {
            Document doc = getDocument();
            int length = doc.getLength();
            // An empty document needs no overwrite, and returning here skips building a
            // zero-length blank.
            if (length < 1) {
                return;
            }

            char[] blank = new char[length];
            Arrays.fill(blank, ' ');
            // For example, a 6-character password is removed, replaced by six spaces, and then
            // emptied, so document listeners see a remove, an insert and a remove.
            doc.remove(0, length);
            doc.insertString(0, new String(blank), null);
            doc.remove(0, length);
        } catch (Exception e) {
            // If the document throws at any step, plain setText is the fallback, so the field
            // still ends up empty.
            setText("");
        }
    }

    @Override
    protected void paintComponent(final Graphics pG) {
        super.paintComponent(pG);

        // The hint is drawn only when a non-empty placeholder is set and the field holds no text,
        // on top of what super.paintComponent has already drawn.
        if (placeholder == null || placeholder.length() == 0 || getText().length() > 0) {
            return;
        }

        final Graphics2D g = (Graphics2D) pG;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(getDisabledTextColor());
        // A disabled field draws a single space instead, so no hint is visible while it is
        // disabled.
        final String text = isEnabled() ? placeholder : " ";
        Insets insets = getInsets();
        int x = insets.left;
        // In right-to-left orientation the hint is right-aligned: x is the width minus the right
        // inset minus the text width.
        if (!getComponentOrientation().isLeftToRight()) {
            x = getWidth() - insets.right - pG.getFontMetrics().stringWidth(text);
        }
        // The baseline sits one maximum ascent below the top inset, so the tallest glyphs start at
        // the inset.
        g.drawString(text, x, pG.getFontMetrics().getMaxAscent() + insets.top);
    }

}
