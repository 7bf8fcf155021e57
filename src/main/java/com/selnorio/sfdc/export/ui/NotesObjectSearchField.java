/*
 * Search box whose placeholder is painted rather than stored, so getText stays empty while the
 * hint shows.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextField;

/**
 * JTextField that shows a grey "Search Object" hint whenever it is empty
 * and does not have keyboard focus.
 */
final class NotesObjectSearchField extends JTextField {

    private NotesExportPanel panel;

    NotesObjectSearchField(NotesExportPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty() && !isFocusOwner()) {
            // Drawing on a copy keeps the font and colour changes off the shared Graphics; the
            // copy is disposed after use.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
            g2.setColor(Color.decode("#6c757d"));
            FontMetrics fm = g2.getFontMetrics();
            // The baseline centres the text: for height 30, ascent 15 and descent 4 it is (30 + 15
            // - 4) / 2 = 20.
            g2.drawString("Search Object", getInsets().left + 4,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }
}
