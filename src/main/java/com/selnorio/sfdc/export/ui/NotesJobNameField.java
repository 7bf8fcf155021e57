package com.selnorio.sfdc.export.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextField;

/**
 * JTextField that shows a grey "Job name (required)" hint whenever it is
 * empty and does not have keyboard focus.
 *
 * What is paintComponent?
 * Swing calls paintComponent() whenever the component needs to be redrawn.
 * Always call super.paintComponent() first - that draws the actual text and
 * background.  After that you are free to draw anything else on top using
 * the Graphics2D object passed in as a parameter.
 */
final class NotesJobNameField extends JTextField {

    private NotesExportPanel panel;

    NotesJobNameField(NotesExportPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn only when the field is empty and unfocused, so the hint disappears as soon as the
        // field gains focus.
        if (getText().isEmpty() && !isFocusOwner()) {
            // Works on a copy so the font and colour changes do not affect later painting; the
            // copy is disposed below.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
            g2.setColor(Color.decode("#6c757d"));
            // Baseline y is (height + ascent − descent) / 2. For example, height 30, ascent 15 and
            // descent 4 give 20. The text starts 4 pixels past the left inset.
            FontMetrics fm = g2.getFontMetrics();
            // Vertically centre the hint text in the field's height
            g2.drawString("Job name (required)", getInsets().left + 4,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }
}
