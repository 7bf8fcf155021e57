/*
 * Paints a fixed 14 by 13 pixel outlined triangle with a bold "!" centred inside, in the colour
 * given at construction, wherever a Swing Icon is accepted.
 */
package com.selnorio.sfdc.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Small triangle warning icon with an exclamation mark, drawn in the given color.
 */
final class WarningIcon implements Icon {
    private Color color;
    private SettingsDialog owner;

    WarningIcon(SettingsDialog owner, Color color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    public int getIconWidth() {
        return 14;
    }

    @Override
    public int getIconHeight() {
        return 13;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Drawing on a copy lets dispose() discard the stroke, font and hint changes without
        // touching the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The apex sits at the top centre (x+7) and the base along y+13, filling the declared icon
        // size.
        int[] xs = {x + 7, x, x + 14};
        int[] ys = {y, y + 13, y + 13};
        g2.drawPolygon(xs, ys, 3);
        g2.setFont(new Font(Font.DIALOG, Font.BOLD, 8));
        String s = "!";
        int sw = g2.getFontMetrics().stringWidth(s);
        // Centres the mark horizontally, so a 4-pixel-wide glyph starts at x+5; y+11 is the
        // baseline, just above the triangle's base.
        g2.drawString(s, x + (14 - sw) / 2, y + 11);
        g2.dispose();
    }
}
