/*
 * Opens the panel's field picker on any mouse click, whatever the button or click count.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ResourceFieldPickerOpener extends MouseAdapter
{
    private ResourceExportPanel panel;

    ResourceFieldPickerOpener(final ResourceExportPanel panel)
    {
        this.panel = panel;
        super();
    }

    @Override
    public final void mouseClicked(final MouseEvent event)
    {
        panel.openFieldPicker();
    }
}
