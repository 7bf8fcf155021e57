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

    private NotesExportPanel owner;

    NotesObjectLoader(NotesExportPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected List<String> doInBackground() throws Exception {
        return owner.client.listSObjects();
    }

    @Override
    protected void done() {
        try {
            List<String> items = get();
            owner.objectListModel.clear();
            items.forEach(owner.objectListModel::addElement);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(owner, "Could not load objects:\n" + FileUtils.rootMessage(e),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
