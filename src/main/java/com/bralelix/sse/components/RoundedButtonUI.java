/*
 * Replaces the button delegate with one shared instance that paints a rounded fill, border and
 * focus ring, then lets BasicButtonUI draw the icon and text on top. install must run before
 * buttons build their UI, because createUI is found through the ButtonUI key at that point.
 * installDefaults turns off the stock fill, border and focus painting, so only this class draws
 * them. Colors are worked out from the button's background and model state on every paint, so the
 * single instance holds no per-button state.
 */
package com.bralelix.sse.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A subtly rounded, minimal UI for buttons, installed by overriding only the
 * {@code ButtonUI} key. Fill/border colors are derived from the button's own
 * background; the rounded fill, border and focus ring are painted in paint(),
 * leaving sizing/insets/text layout to BasicButtonUI.
 *
 * <p>The default (Enter) button gets an accent-colored tint and border.
 */
public class RoundedButtonUI extends BasicButtonUI {

    /**
     * Corner arc diameter in pixels for the outer shape; the focus ring uses ARC - 3.
     */
    private static final int ARC = 12;

    private static final Color ACCENT = new Color(0x3A6EA5);
    /**
     * This background is used in place of a button's background when that is null.
     */
    private static final Color DEFAULT_BG = new Color(0xF0, 0xF0, 0xF0);

    private static final RoundedButtonUI INSTANCE = new RoundedButtonUI();

    /** Registers this class as the ButtonUI delegate. */
    public static void install() {
        String name = RoundedButtonUI.class.getName();
        // The key goes into the developer defaults and, where possible, into the current look and
        // feel's defaults; a failure in the second step is ignored, and the first still applies.
        UIManager.put("ButtonUI", name);
        try {
            UIManager.getLookAndFeelDefaults().put("ButtonUI", name);
        } catch (Throwable ignored) {
        }
    }

    public static ComponentUI createUI(JComponent c) {
        return INSTANCE;
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        // Non-opaque, so the parent paints behind the corners that the rounded fill leaves
        // uncovered.
        b.setOpaque(false);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel m = b.getModel();
        int w = c.getWidth();
        int h = c.getHeight();

        // A copy of the graphics is used, so the hints and strokes set here do not carry into
        // super.paint, which gets the original.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        boolean isDefault = b instanceof JButton && ((JButton) b).isDefaultButton();

        g2.setColor(fillColor(b, m, isDefault));
        // Width and height minus one keep the 1-pixel outline inside the bounds, and the fill
        // shares that box, so the border sits on its edge.
        g2.fillRoundRect(0, 0, w - 1, h - 1, ARC, ARC);

        g2.setColor(borderColor(b, m, isDefault));
        g2.setStroke(new BasicStroke(isDefault ? 1.4f : 1.0f));
        g2.drawRoundRect(0, 0, w - 1, h - 1, ARC, ARC);

        if (b.isEnabled() && b.isFocusable() && b.hasFocus()) {
            // The focus ring is inset 2 pixels with a smaller arc, and its color lies 55% of the
            // way from the accent toward the current fill.
            g2.setColor(blend(ACCENT, fillColor(b, m, isDefault), 0.55));
            g2.setStroke(new BasicStroke(1.0f));
            g2.drawRoundRect(2, 2, w - 5, h - 5, ARC - 3, ARC - 3);
        }

        g2.dispose();

        // The delegate's own paint runs last, so the text and icon land on top of the custom
        // shape.
        super.paint(g, c);
    }

    private static Color fillColor(AbstractButton b, ButtonModel m, boolean isDefault) {
        Color base = b.getBackground();
        if (base == null) {
            base = DEFAULT_BG;
        }
        // A default button is tinted 16% toward the accent, so a 240,240,240 background gives
        // 211,219,228.
        if (isDefault) {
            base = blend(base, ACCENT, 0.16);
        }
        // The checks run in order, so disabled wins over pressed and pressed wins over rollover.
        // Pressed needs both armed and pressed, so dragging off the button drops the darker shade.
        // For example, 211,219,228 pressed becomes 186,193,201.
        if (!b.isEnabled()) {
            return shade(base, 1.04);
        }
        if (m.isArmed() && m.isPressed()) {
            return shade(base, 0.88);
        }
        if (m.isRollover()) {
            return shade(base, 1.05);
        }
        return base;
    }

    private static Color borderColor(AbstractButton b, ButtonModel m, boolean isDefault) {
        Color base = b.getBackground();
        if (base == null) {
            base = DEFAULT_BG;
        }
        // The default button keeps the accent border even when disabled, because this check comes
        // before the enabled test. Other buttons get 74% of the background, so 240 becomes 178.
        if (isDefault) {
            return ACCENT;
        }
        if (!b.isEnabled()) {
            return shade(base, 0.94);
        }
        return shade(base, 0.74);
    }

    /**
     * Each channel is scaled and clamped to 0..255, so a factor above 1 stops at white, and alpha
     * is kept.
     */
    private static Color shade(Color c, double f) {
        return new Color(
                clamp((int) Math.round(c.getRed() * f)),
                clamp((int) Math.round(c.getGreen() * f)),
                clamp((int) Math.round(c.getBlue() * f)),
                c.getAlpha()
        );
    }

    /**
     * A linear mix at fraction t from a to b; the result is always opaque, because the
     * three-argument Color constructor sets alpha to 255.
     */
    private static Color blend(Color a, Color b, double t) {
        return new Color(
                clamp((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t)),
                clamp((int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t)),
                clamp((int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t))
        );
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

}
