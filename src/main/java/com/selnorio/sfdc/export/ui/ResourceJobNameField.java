/*
 * Draws a grey "Job name (required)" hint inside the text field while it is empty and does not
 * have focus. Otherwise it paints as a normal text field.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextField;

final class ResourceJobNameField extends JTextField
{
    private ResourceExportPanel panel;

    ResourceJobNameField(final ResourceExportPanel panel)
    {
        this.panel = panel;
        super();
    }


    @Override
    protected final void paintComponent(final Graphics graphics)
    {
        super.paintComponent(graphics);

        // The hint is painted only when both conditions hold, so it disappears on the next paint
        // once text is typed or the field gains focus.
        if (this.getText().isEmpty() && !this.isFocusOwner())
        {
            final Graphics2D g2;
            (g2 = (Graphics2D) graphics.create()).setFont(new Font("Tahoma", Font.PLAIN, 15));
            g2.setColor(Color.decode("#6c757d"));
            final FontMetrics fontMetrics = g2.getFontMetrics();
            // The baseline formula centres the text vertically: with height 30, ascent 14 and
            // descent 4 the baseline is (30 + 14 - 4) / 2 = 20. The x position starts 4 pixels
            // inside the left inset.
            g2.drawString("Job name (required)", this.getInsets().left + 4, (this.getHeight() + fontMetrics.getAscent() - fontMetrics.getDescent()) / 2);
            // Releases the copy made above; the original graphics is not disposed.
            g2.dispose();
        }
    }
}
