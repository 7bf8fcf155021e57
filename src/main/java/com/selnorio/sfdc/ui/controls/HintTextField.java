package com.selnorio.sfdc.ui.controls;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * JTextField that shows a grey hint whenever it is empty and does not have
 * keyboard focus. FormFields.createTextField hands these out.
 */
public class HintTextField extends JTextField {

    private final String hint;

    HintTextField(String hint) {
        this.hint = hint;
        styleField(this);
    }

    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintHint(this, g, hint);
    }

    /** Tahoma font and the light form border shared by the text and password fields. */
    static void styleField(JTextField field) {
        field.setFont(new Font("Tahoma", Font.PLAIN, 15));
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
    }

    /** Draws the hint over an empty, unfocused field, vertically centred. */
    static void paintHint(JTextField field, Graphics g, String hint) {
        if (field.getText().isEmpty() && !field.isFocusOwner()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setFont(field.getFont().deriveFont(Font.ITALIC));
            g2.setColor(Color.decode("#6c757d"));
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(hint, field.getInsets().left + 2,
                    (field.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }
}
