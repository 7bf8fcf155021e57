/*
 * Loads one object's fields on a worker thread, then on the event thread replaces the panel's
 * primary fields, resets selections and filters tied to the previous fields, and re-enables the
 * fields button.
 */
package com.selnorio.sfdc.export.ui;

import java.util.List;

import javax.swing.SwingWorker;

import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.FieldInfo;

final class NotesExcelFieldLoader extends SwingWorker<List<FieldInfo>, Void> {
    private String objectName;
    private NotesExcelExportPanel panel;

    NotesExcelFieldLoader(NotesExcelExportPanel panel, String objectName) {
        this.panel = panel;
        this.objectName = objectName;
    }

    @Override
    protected List<FieldInfo> doInBackground() throws Exception {
        return panel.fetchFields(objectName);
    }

    @Override
    protected void done() {
        try {
            List<FieldInfo> fields = get();
            // Populate primary field data
            panel.primaryFields.clear();
            panel.primaryFields.addAll(fields);
            panel.selectedPrimaryFields.clear();
            // Base64 fields stay in primaryFields but are kept out of the filter field choices.
            panel.primaryFilters.fieldModel.removeAllElements();
            fields.stream()
                    .filter(f -> !"base64".equals(f.type))
                    .forEach(panel.primaryFilters.fieldModel::addElement);
            panel.primaryFilters.filterModel.clearRows();
            panel.primaryFieldsButton.setEnabled(true);
            panel.updatePrimaryLabel();
        } catch (Exception ex) {
            // On failure the field lists are left as they were and the button is not re-enabled
            // here.
            panel.primaryFieldsButton.setText("Failed to load fields");
        }
    }
}
