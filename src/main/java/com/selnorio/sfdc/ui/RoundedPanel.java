package com.selnorio.sfdc.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Card behind each saved connection in the list: a non-opaque panel that
 * fills a rounded rectangle in its background colour.
 */
final class RoundedPanel extends JPanel {
    private ConnectionPanel.ConnectionCellRenderer renderer;

    RoundedPanel(ConnectionPanel.ConnectionCellRenderer renderer, LayoutManager layout) {
        super(layout);
        this.renderer = renderer;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy so the antialiasing hint and colour set here don't carry over to the
        // Graphics that super and the children paint with.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getBackground());
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
        g2.dispose();
        // The rounded fill is drawn first, so whatever super paints lands on top of it.
        super.paintComponent(g);
    }
}
