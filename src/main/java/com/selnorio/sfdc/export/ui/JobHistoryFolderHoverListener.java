/*
 * Shows a hand cursor while the pointer is over a non-blank output folder in column 7 of a run
 * table, and the default cursor anywhere else.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Cursor;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTable;

final class JobHistoryFolderHoverListener extends MouseMotionAdapter {
    private JTable table;
    private JobListPanel.RowModel rowModel;

    JobHistoryFolderHoverListener(JobListPanel.RowModel rowModel, JTable table) {
        this.rowModel = rowModel;
        this.table = table;
    }

    @Override
    public void mouseMoved(java.awt.event.MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        // Off column 7 the path becomes an empty string, which falls to the default cursor, as
        // does a null path.
        String path = (col == 7 && row >= 0) ? rowModel.model.outputPathAt(row) : "";
        table.setCursor(path != null && !path.isBlank()
                ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                : Cursor.getDefaultCursor());
    }
}
