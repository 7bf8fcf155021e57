/*
 * A SwingWorker that fetches the describe of one object off the event thread and keeps only its
 * Rich Text Area fields. Each field is kept as a {label, apiName} pair, sorted by label. When it
 * finishes, done() runs on the event thread and rebuilds the panel's checkbox list through the
 * shared panel fields. It sets a hint text when no field matches or when loading fails.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.SwingWorker;

final class RichTextFieldLoader extends SwingWorker<List<String[]>, Void> {
    private String objectName;
    private RichTextExportPanel panel;

    RichTextFieldLoader(RichTextExportPanel panel, String objectName) {
        this.panel = panel;
        this.objectName = objectName;
    }

    @Override
    protected List<String[]> doInBackground() throws Exception {
        // A describe without a "fields" array yields an empty list, which done() reports as no
        // rich text fields.
        org.json.JSONArray fields = panel.client.describeSObject(objectName).optJSONArray("fields");
        List<String[]> richFields = new ArrayList<>();
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                org.json.JSONObject f = fields.getJSONObject(i);
                // "textarea" type with extraTypeInfo="richtextarea" is a Rich Text Area.
                String type = f.optString("type", "").toLowerCase();
                String extra = f.optString("extraTypeInfo", "").toLowerCase();
                if ("textarea".equals(type) && "richtextarea".equals(extra))
                    richFields.add(new String[] { f.optString("label", ""), f.optString("name", "") });
            }
            // Case-insensitive sort on the label (index 0), so "account notes" and "Body" order as
            // a, B.
            richFields.sort(Comparator.comparing(p -> p[0].toLowerCase()));
        }
        return richFields;
    }

    @Override
    protected void done() {
        try {
            // get() rethrows any failure from doInBackground, wrapped, so describe or network
            // errors end up in the catch below.
            List<String[]> richFields = get();
            // Called before the empty check, so the old selection is cleared even when the new
            // object has no rich text fields.
            panel.clearFieldSelection();
            if (richFields.isEmpty()) {
                panel.fieldsHint.setText("No rich text fields found on this object.");
                return;
            }
            panel.fieldsHint.setText("Select one or more fields to export images from:");
            // The layout is set again on every load, stacking one checkbox per row.
            panel.fieldsPanel.setLayout(new BoxLayout(panel.fieldsPanel, BoxLayout.Y_AXIS));
            for (String[] fd : richFields) {
                JCheckBox cb = new JCheckBox(fd[0] + " (" + fd[1] + ")");
                // Keeps the API name on the box itself, so it can be read back without parsing the
                // "Label (ApiName)" text.
                cb.putClientProperty("apiName", fd[1]);
                cb.setOpaque(false);
                cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                cb.setAlignmentX(Component.LEFT_ALIGNMENT);
                panel.fieldCheckBoxes.add(cb);
                panel.fieldsPanel.add(cb);
            }
            // Checkboxes are added to a container that may already be on screen, so it must be
            // laid out and repainted again before they appear.
            panel.fieldsPanel.revalidate();
            panel.fieldsPanel.repaint();
        } catch (Exception ex) {
            panel.fieldsHint.setText("Failed to load fields: " + ex.getMessage());
        }
    }
}
