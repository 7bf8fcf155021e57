/*
 * Paints two 14 by 14 pixel icons through one private Icon class. checkIcon and crossIcon each
 * return a new MarkIcon, and its flag picks a green check mark or a red cross. Both are drawn with
 * an antialiased, round-capped 2-pixel stroke at the x and y that Swing passes in.
 */
package com.selnorio.sfdc.ui.controls;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Small painted status icons: a green check mark and a red cross.
 */
public final class StatusIcons {

    private StatusIcons() {
    }

    public static Icon checkIcon() {
        return new MarkIcon(true);
    }

    public static Icon crossIcon() {
        return new MarkIcon(false);
    }

    private static final class MarkIcon implements Icon {
        private final boolean check;

        MarkIcon(boolean check) {
            this.check = check;
        }

        @Override
        public int getIconWidth() {
            return 14;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws on a copy, so the stroke, colour and hints do not leak into the caller's
            // Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            if (check) {
                g2.setColor(Color.decode("#1e8e3e"));
                // The three points sit at offsets (2,7), (6,11) and (12,3). That gives a short
                // stroke down to the bottom and a longer one up to the top right.
                g2.drawPolyline(new int[]{x + 2, x + 6, x + 12}, new int[]{y + 7, y + 11, y + 3}, 3);
            } else {
                g2.setColor(Color.decode("#d93025"));
                g2.drawLine(x + 3, y + 3, x + 11, y + 11);
                g2.drawLine(x + 11, y + 3, x + 3, y + 11);
            }
            g2.dispose();
        }
    }
}
