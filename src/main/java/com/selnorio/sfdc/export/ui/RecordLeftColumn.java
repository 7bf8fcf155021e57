package com.selnorio.sfdc.export.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class RecordLeftColumn extends JPanel {
    private RecordExportPanel panel;

    RecordLeftColumn(RecordExportPanel panel, LayoutManager layout) {
        super(layout);
        this.panel = panel;
    }

    // Report no width of its own so the panel never widens the surrounding form
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(0, super.getPreferredSize().height);
    }

    /**
     * A zero minimum lets the layout shrink the column below its content instead of forcing the
     * form wider.
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }
}
