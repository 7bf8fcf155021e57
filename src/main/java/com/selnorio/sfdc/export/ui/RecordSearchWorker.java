/*
 * Runs a record search for one object off the event thread and loads the results into the panel's
 * record table. doInBackground builds a SOQL query that selects Name only when the object has a
 * Name field, adds a LIKE filter on Name when search text is given, sorts newest first and caps
 * the result at 200 rows. Each returned record becomes a RecordRow. done runs on the event thread,
 * re-enables the search button, replaces every table row and reports the count or the failure in
 * the status label.
 */
package com.selnorio.sfdc.export.ui;

import java.util.List;

import javax.swing.SwingWorker;

import com.selnorio.sfdc.export.ui.RecordExportPanel.RecordRow;

final class RecordSearchWorker extends SwingWorker<List<RecordRow>, Void> {
    private String objectName;
    private String searchText;
    private RecordExportPanel panel;

    RecordSearchWorker(RecordExportPanel panel, String objectName, String search) {
        this.panel = panel;
        this.objectName = objectName;
        this.searchText = search;
    }

    @Override
    protected List<RecordRow> doInBackground() throws Exception {
        boolean hasName = panel.hasNameField(objectName);
        String soql = hasName
                ? "SELECT Id, Name, CreatedDate FROM " + objectName
                : "SELECT Id, CreatedDate FROM " + objectName;
        // Without a Name field there is nothing to match, so any search text is ignored and the
        // newest 200 records are listed instead.
        if (hasName && !searchText.isEmpty()) {
            // Escape backslashes before quotes so the literal cannot be closed early
            String safe = searchText.replace("\\", "\\\\").replace("'", "\\'");
            // The % on both sides matches the text anywhere in Name.
            soql += " WHERE Name LIKE '%" + safe + "%'";
        }
        soql += " ORDER BY CreatedDate DESC LIMIT 200";
        org.json.JSONArray arr = panel.client.query(soql).optJSONArray("records");
        java.util.ArrayList<RecordRow> list = new java.util.ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject r = arr.getJSONObject(i);
                String id = r.optString("Id", "");
                // Objects without a Name field get an empty name, so every row still fills all
                // three columns.
                String nm = hasName ? r.optString("Name", "") : "";
                String cd = r.optString("CreatedDate", "");
                // Keeps the date (characters 0–9) and the hours and minutes (characters 11–15),
                // dropping the T separator, the seconds and the zone. Shorter values are shown as
                // they are.
                if (cd.length() >= 16)
                    cd = cd.substring(0, 10) + " " + cd.substring(11, 16);
                list.add(new RecordRow(id, nm, cd));
            }
        }
        return list;
    }

    @Override
    protected void done() {
        panel.searchButton.setEnabled(true);
        try {
            List<RecordRow> rows = get();
            panel.recordTableModel.rows.clear();
            panel.recordTableModel.rows.addAll(rows);
            panel.recordTableModel.fireTableDataChanged();
            panel.statusLabel.setText(rows.isEmpty()
                    ? "No records found."
                    : rows.size() + " record(s) found. Check boxes to select.");
        } catch (Exception ex) {
            // get() wraps a failure from doInBackground in an ExecutionException, so the cause
            // carries the useful message.
            Throwable c = ex.getCause() != null ? ex.getCause() : ex;
            panel.statusLabel.setText("Search failed: " + c.getMessage());
        }
    }
}
