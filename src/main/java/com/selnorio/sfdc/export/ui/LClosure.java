package com.selnorio.sfdc.export.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LClosure extends MouseAdapter
{
    private JobFieldPanel panel;

    LClosure(final JobFieldPanel panel)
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
