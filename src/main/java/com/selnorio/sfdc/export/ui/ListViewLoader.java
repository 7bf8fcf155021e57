/*
 * Queries the ListView records of one object off the event thread and hands them to
 * ListViewExportPanel as {Id, Name} rows. doInBackground escapes the object name into the SOQL and
 * maps each record, using empty strings for absent keys. done runs on the event thread, replaces
 * allViewRows, reapplies filterViews and reports the count or the error in viewStatusLabel.
 */
package com.selnorio.sfdc.export.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Loads the list views of an object as {id, label} rows for the List Views section.
 */
final class ListViewLoader extends SwingWorker<List<String[]>, Void> {
    private String objectName;
    private ListViewExportPanel panel;

    ListViewLoader(ListViewExportPanel panel, String objectName) {
        this.panel = panel;
        this.objectName = objectName;
    }

    @Override
    protected List<String[]> doInBackground() throws Exception {
        // Escape backslashes before quotes so the literal cannot be closed early
        String safe = objectName.replace("\\", "\\\\").replace("'", "\\'");
        // Results come back sorted by Name; a missing records array yields an empty list.
        org.json.JSONArray arr = panel.client.query("SELECT Id, Name FROM ListView WHERE SobjectType = '"
                + safe + "' ORDER BY Name").optJSONArray("records");
        List<String[]> views = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject r = arr.getJSONObject(i);
                views.add(new String[] { r.optString("Id", ""), r.optString("Name", "") });
            }
        }
        return views;
    }

    @Override
    protected void done() {
        try {
            List<String[]> views = get();
            panel.allViewRows.clear();
            panel.allViewRows.addAll(views);
            panel.filterViews();
            panel.viewStatusLabel.setText(views.isEmpty()
                    ? "No list views found."
                    : views.size() + " list view(s) found.");
        } catch (Exception ex) {
            // get() wraps background failures in an ExecutionException, so its cause supplies the
            // message.
            Throwable c = ex.getCause() != null ? ex.getCause() : ex;
            panel.viewStatusLabel.setText("Failed to load list views: " + c.getMessage());
        }
    }
}
