/*
 * Describes the Note object on a worker thread and turns each field into a FieldInfo with label,
 * API name, lowercased type and active picklist values, leaving out fields that can't be filtered.
 * The list is sorted by label and, on the event thread, replaces the panel's field choices; a
 * failure shows an error dialog.
 */
package com.selnorio.sfdc.export.ui;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import com.selnorio.sfdc.util.FileUtils;

/**
 * Loads the Note object's fields in a background thread and populates the field choices.
 */
final class NotesFieldLoader extends SwingWorker<List<NotesExportPanel.FieldInfo>, Void> {

    private NotesExportPanel panel;

    NotesFieldLoader(NotesExportPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    protected List<NotesExportPanel.FieldInfo> doInBackground() throws Exception {
        // Describe the Note object and read its fields
        org.json.JSONArray fieldsArr = panel.client.describeSObject("Note").optJSONArray("fields");
        List<NotesExportPanel.FieldInfo> list = new java.util.ArrayList<>();
        // With no fields array in the describe result, an empty list is returned.
        if (fieldsArr != null) {
            for (int i = 0; i < fieldsArr.length(); i++) {
                org.json.JSONObject f = fieldsArr.getJSONObject(i);
                String label = f.optString("label", "");
                String name  = f.optString("name",  "");
                // Lowercased so a type such as Picklist matches the lowercase names compared below
                // and in the filter editors.
                String type  = f.optString("type",  "string").toLowerCase();
                java.util.List<String> values = new java.util.ArrayList<>();
                org.json.JSONArray picklistArr = f.optJSONArray("picklistValues");
                if (picklistArr != null) {
                    for (int j = 0; j < picklistArr.length(); j++) {
                        org.json.JSONObject pv = picklistArr.getJSONObject(j);
                        // A value missing the active flag counts as active; only values marked
                        // false are skipped.
                        if (pv.optBoolean("active", true)) {
                            values.add(pv.optString("value", ""));
                        }
                    }
                }
                // Always exclude the Notes Body field
                // Exclude large/structural field types that cannot be meaningfully filtered
                boolean excluded = "Body".equalsIgnoreCase(name)
                        || "textarea".equals(type)
                        || "longtextarea".equals(type)
                        || "richtextarea".equals(type)
                        || "base64".equals(type)
                        || "anytype".equals(type)
                        || "complexvalue".equals(type)
                        || "encryptedstring".equals(type);
                if (!excluded) {
                    list.add(new NotesExportPanel.FieldInfo(label, name, type, values));
                }
            }
            // Sorting on the lowercased label makes the order case-insensitive.
            list.sort(java.util.Comparator.comparing(fi -> fi.label.toLowerCase()));
        }
        return list;
    }

    @Override
    protected void done() {
        try {
            List<NotesExportPanel.FieldInfo> fields = get();
            // Cleared only after get() succeeds, so a failed load keeps the previous choices.
            panel.fieldChoices.removeAllElements();
            fields.forEach(panel.fieldChoices::addElement);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(panel, "Could not load the fields of Note:\n" + FileUtils.rootMessage(e),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
