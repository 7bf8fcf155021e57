/*
 * Draws list cells as a FieldInfo's display name; any other value, including null, shows the "-
 * select field -" prompt.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class ResourceFieldRenderer extends DefaultListCellRenderer
{
    private ResourceExportPanel panel;

    ResourceFieldRenderer(final ResourceExportPanel panel)
    {
        this.panel = panel;
        super();
    }

    @Override
    public final Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
    {
        // The superclass call applies the colours, font and border for the selection and focus
        // state; only the text is replaced afterwards.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setText(value instanceof ResourceExportPanel.FieldInfo info ? info.displayName() : "- select field -");
        return this;
    }
}
