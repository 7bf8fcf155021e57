/*
 * Opens a run's output folder with the desktop's file manager when column 7 of a run table is
 * clicked, reading the path from that row of the RunTableModel.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JTable;

final class JobHistoryFolderClickListener extends MouseAdapter {
    private JTable table;
    private JobListPanel.RowModel rowModel;

    JobHistoryFolderClickListener(JobListPanel.RowModel rowModel, JTable table) {
        this.rowModel = rowModel;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        // rowAtPoint gives -1 for a click below the last row, so that case is skipped, as are runs
        // with a null or blank folder.
        if (col == 7 && row >= 0) {
            String path = rowModel.model.outputPathAt(row);
            if (path == null || path.isBlank())
                return;
            try {
                // A missing folder is created first so there is something to open; any failure,
                // including a platform without Desktop support, ends in an error dialog.
                java.io.File dir = new java.io.File(path);
                if (!dir.exists())
                    dir.mkdirs();
                java.awt.Desktop.getDesktop().open(dir);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(table,
                        "Could not open folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
