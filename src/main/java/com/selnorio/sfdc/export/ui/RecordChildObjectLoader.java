/*
 * Fetches one object's describe result in the background and keeps the child object names that can
 * be offered for export. A child name is kept only if it is non-blank, not flagged
 * deprecatedAndHidden, present as a key in the panel's objectLabels, and free of the listed system
 * suffixes; the names are then de-duplicated and sorted. On the event thread, done() rebuilds the
 * panel's childListPanel with one checkbox per name and records each checkbox in childBoxes. If
 * the list is empty or the background step threw, it shows a single label instead. The panel's
 * package-private fields are used directly, so objectLabels should be filled before execute;
 * otherwise every child is rejected.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/**
 * A SwingWorker runs only once, so each reload needs a new instance; loadChildren creates one per
 * call.
 */
final class RecordChildObjectLoader extends SwingWorker<List<String>, Void> {
    private String objectName;
    private RecordExportPanel panel;

    RecordChildObjectLoader(RecordExportPanel panel, String objectName) {
        this.panel = panel;
        this.objectName = objectName;
    }

    @Override
    protected List<String> doInBackground() throws Exception {
        // Runs off the event thread. Any exception from the describe call leaves doInBackground
        // and reaches done() through get(), which then shows the error label.
        org.json.JSONObject desc = panel.client.describeSObject(objectName);
        // optJSONArray gives null when the key is absent or not an array, hence the null check
        // below; in that case an empty list is returned and done() shows the "none found" label.
        org.json.JSONArray rels = desc.optJSONArray("childRelationships");
        List<String> validNames = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (rels != null) {
            for (int i = 0; i < rels.length(); i++) {
                org.json.JSONObject rel = rels.getJSONObject(i);
                // A missing childSObject becomes the empty string, which the blank check on the
                // next line skips.
                String child = rel.optString("childSObject", "");
                if (child.isBlank() || rel.optBoolean("deprecatedAndHidden", false))
                    continue;
                // Must be a known object
                if (!panel.objectLabels.containsKey(child))
                    continue;
                // Skip internal/history/share objects
                if (child.endsWith("History") || child.endsWith("Share") || child.endsWith("Feed") ||
                        child.endsWith("ChangeEvent") || child.endsWith("__e") ||
                        child.endsWith("__mdt") ||
                        // Skip Big Objects
                        child.endsWith("__b") ||
                        // Other system sub-objects
                        child.endsWith("Tag") || child.endsWith("ViewStat") ||
                        child.endsWith("VoteStat") || child.endsWith("SearchIndex"))
                    continue;
                // Several relationships can name the same child object, for example two lookup
                // fields on one child pointing at this parent. HashSet.add returns false on the
                // repeat, so each child appears once.
                if (seen.add(child))
                    validNames.add(child);
            }
        }
        // Sorted by API name, while done() shows the label from objectLabels, so the visible order
        // follows API names.
        Collections.sort(validNames);
        return validNames;
    }

    @Override
    protected void done() {
        // Removes the loading label placed by loadChildren. childBoxes is not cleared here, so the
        // caller must clear it before starting this worker or stale entries remain.
        panel.childListPanel.removeAll();
        try {
            // get() rethrows a background failure wrapped in an ExecutionException, whose message
            // (shown in the error label) carries the cause's class and message.
            List<String> childNames = get();
            if (childNames.isEmpty()) {
                JLabel none = new JLabel("No child relationships found.");
                none.setFont(new Font("Tahoma", Font.ITALIC, 13));
                none.setForeground(Color.decode("#6c757d"));
                none.setAlignmentX(Component.LEFT_ALIGNMENT);
                panel.childListPanel.add(Box.createVerticalStrut(6));
                panel.childListPanel.add(none);
            } else {
                for (String child : childNames) {
                    // Falls back to the API name when no label is known, although the filter in
                    // doInBackground only keeps names present in objectLabels.
                    String display = panel.objectLabels.getOrDefault(child, child);
                    JCheckBox cb = new JCheckBox(display);
                    cb.setBackground(Color.WHITE);
                    cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    // Each toggle asks the panel to recheck whether every listed box is ticked, so
                    // Select All stays in step with manual changes.
                    cb.addActionListener(e -> panel.syncSelectAllCheck());
                    panel.childListPanel.add(cb);
                    // childBoxes is insertion-ordered, so filterChildren later re-adds the boxes
                    // in this same sorted order. startDownload also reads ticks from here,
                    // including boxes currently hidden by the search filter.
                    panel.childBoxes.put(child, cb);
                }
            }
        } catch (Exception ex) {
            JLabel err = new JLabel("Failed to load: " + ex.getMessage());
            err.setFont(new Font("Tahoma", Font.ITALIC, 13));
            err.setOpaque(true);
            err.setBackground(Color.decode("#d93025"));
            err.setForeground(Color.WHITE);
            err.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            err.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.childListPanel.add(err);
        }
        // Components were added and removed after the last layout pass, so revalidate re-lays out
        // the grid and repaint redraws it; without them the old contents stay on screen.
        panel.childListPanel.revalidate();
        panel.childListPanel.repaint();
    }
}
