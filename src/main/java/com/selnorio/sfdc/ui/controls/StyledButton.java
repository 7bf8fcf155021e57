/*
 * Draws a JButton entirely by hand. The constructor turns off Swing's own background, border and
 * focus painting, and paintComponent fills and outlines a rounded rectangle in the colours of the
 * chosen ButtonStyle, then centres the label text over it. The model's rollover and pressed states
 * pick the hover fill, and a disabled button ignores its style and uses fixed greys.
 */
package com.selnorio.sfdc.ui.controls;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * Flat button painted in one of the application's colour styles:
 * a rounded fill (or outline), a hand cursor and a grey disabled state.
 */
public class StyledButton extends JButton {

    /** Colour styles: fill, fill under the mouse, text and outline colour. */
    public enum ButtonStyle {
        /**
         * The four hex values go to fill, hover, text and line in the constructor's parameter
         * order; OUTLINE_PRIMARY gets its outline look from a white fill with coloured text and
         * border.
         */
        PRIMARY("#1a73e8", "#1557b0", "#ffffff", "#1a73e8"),
        SECONDARY("#6c757d", "#5a6268", "#ffffff", "#6c757d"),
        DANGER("#d93025", "#b3261e", "#ffffff", "#d93025"),
        OUTLINE_PRIMARY("#ffffff", "#e8f0fe", "#1a73e8", "#1a73e8");

        final Color fill;
        final Color hover;
        final Color text;
        final Color line;

        /**
         * Each colour is decoded once, when the enum constants are created, not on every paint.
         */
        ButtonStyle(String fill, String hover, String text, String line) {
            this.fill = Color.decode(fill);
            this.hover = Color.decode(hover);
            this.text = Color.decode(text);
            this.line = Color.decode(line);
        }
    }

    private final ButtonStyle style;

    public StyledButton(String text, ButtonStyle style) {
        super(text);
        this.style = style;
        setFont(new Font("Tahoma", Font.BOLD, 13));
        setBorder(new EmptyBorder(8, 16, 8, 16));
        // Without these calls the look-and-feel would paint its own background, border and focus
        // ring under or over the custom drawing; being non-opaque lets the parent show through the
        // corners outside the rounded shape.
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        // Rollover must be on for getModel().isRollover() to report the mouse, which selects the
        // hover fill below.
        setRolloverEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    protected final void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        boolean enabled = isEnabled();
        // A disabled button is never hot, even under the mouse or while pressed.
        boolean hot = enabled && (getModel().isRollover() || getModel().isPressed());
        // Disabled buttons of every style share the same light grey look
        g2.setColor(!enabled ? Color.decode("#e9ecef") : hot ? style.hover : style.fill);
        // Width and height minus one keep the one-pixel outline drawn at the same bounds inside
        // the component.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
        g2.setColor(enabled ? style.line : Color.decode("#dee2e6"));
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);

        g2.setFont(getFont());
        g2.setColor(enabled ? style.text : Color.decode("#adb5bd"));
        FontMetrics fm = g2.getFontMetrics();
        String s = getText();
        // Centres the text, e.g. height 36, ascent 13, descent 3 gives baseline (36 + 13 − 3) / 2
        // = 23, so the glyph box spans 10 to 26 around the middle at 18.
        g2.drawString(s, (getWidth() - fm.stringWidth(s)) / 2,
                (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
        g2.dispose();
    }
}
