/*
 * A SwingWorker that builds the list of fields that can be used in filters for one object, in the
 * background from its describe. Fields whose type cannot be filtered and fields with a blank API
 * name are dropped. Each remaining field becomes a FieldOption with its lowercased type and its
 * active picklist values, and the list is sorted by label. On the event thread, done() replaces
 * the panel's fieldOptionsModel and empties the filter table. Existing filter rows may point at
 * fields of the previously loaded object.
 */
package com.selnorio.sfdc.export.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingWorker;

import com.selnorio.sfdc.export.ui.RichTextExportPanel.FieldOption;

final class RichTextFilterFieldLoader extends SwingWorker<List<FieldOption>, Void> {
    private String objectName;
    private RichTextExportPanel panel;

    RichTextFilterFieldLoader(RichTextExportPanel panel, String objectName) {
        this.panel = panel;
        this.objectName = objectName;
    }

    @Override
    protected List<FieldOption> doInBackground() throws Exception {
        org.json.JSONArray fields = panel.client.describeSObject(objectName).optJSONArray("fields");
        List<FieldOption> options = new ArrayList<>();
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                org.json.JSONObject f = fields.getJSONObject(i);
                String label = f.optString("label", "");
                String apiName = f.optString("name", "");
                // A field with no "type" is treated as "string", which decides its operators and
                // value editor later.
                String type = f.optString("type", "string").toLowerCase();
                String extra = f.optString("extraTypeInfo", "").toLowerCase();
                // Skip unsupported field types
                boolean unsupported = ("textarea".equals(type) && "richtextarea".equals(extra)) ||
                        "longtextarea".equals(type) ||
                        "base64".equals(type) ||
                        "anytype".equals(type) ||
                        "complexvalue".equals(type) ||
                        "encryptedstring".equals(type);
                // A field without an API name could not be used in a query, so it is skipped along
                // with the unsupported types.
                if (unsupported || apiName.isBlank())
                    continue;
                List<String> pv = new ArrayList<>();
                org.json.JSONArray pvArr = f.optJSONArray("picklistValues");
                if (pvArr != null)
                    for (int j = 0; j < pvArr.length(); j++) {
                        org.json.JSONObject pe = pvArr.getJSONObject(j);
                        // An entry without an "active" flag counts as active. Inactive values are
                        // left out of the value dropdown.
                        if (pe.optBoolean("active", true))
                            pv.add(pe.optString("value", ""));
                    }
                options.add(new FieldOption(label, apiName, type, pv));
            }
            // Case-insensitive sort by label, matching the order used by the other field loader.
            options.sort(Comparator.comparing(o -> o.label.toLowerCase()));
        }
        return options;
    }

    @Override
    protected void done() {
        try {
            List<FieldOption> options = get();
            panel.fieldOptionsModel.removeAllElements();
            options.forEach(panel.fieldOptionsModel::addElement);
            // The filter table model may not exist yet on the first load, so it is cleared only
            // when present.
            if (panel.filterModel != null) {
                // Removes row 0 until no rows remain, which empties the table whatever its size.
                while (panel.filterModel.getRowCount() > 0)
                    panel.filterModel.removeRow(0);
            }
        } catch (Exception ex) {
            // On failure the options are still cleared, so no fields from a previous object stay
            // selectable.
            panel.fieldOptionsModel.removeAllElements();
            panel.fieldsHint.setText("Failed to load fields: " + ex.getMessage());
        }
    }
}
