/*
 * Fetches the object names on a worker thread and, on the event thread, replaces the panel's
 * object list model with them; a failure shows an error dialog.
 */
package com.selnorio.sfdc.export.ui;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import com.selnorio.sfdc.util.FileUtils;

/**
 * Fetches the list of object names in a background thread and populates
 * the object list model.
 */
final class NotesObjectLoader extends SwingWorker<List<String>, Void> {

    private NotesExportPanel panel;

    NotesObjectLoader(NotesExportPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    protected List<String> doInBackground() throws Exception {
        return panel.client.listSObjects();
    }

    @Override
    protected void done() {
        try {
            List<String> items = get();
            // Cleared only after get() has returned, so a failed fetch leaves the previous list in
            // place.
            panel.objectListModel.clear();
            items.forEach(panel.objectListModel::addElement);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(panel, "Could not load objects:\n" + FileUtils.rootMessage(e),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
