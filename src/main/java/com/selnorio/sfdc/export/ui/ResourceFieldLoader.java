/*
 * Fetches an object's field list off the Swing event thread and shows it in the panel's field
 * list. The background step reads the describe result's "fields" array and collects each field's
 * active picklist values. It leaves out long-text, rich-text, binary, any-type, complex-value and
 * encrypted fields, then sorts the rest by label. done() runs on the event thread and replaces the
 * contents of panel.fieldListModel. A failure shows an error dialog unless the load was cancelled.
 */
package com.selnorio.sfdc.export.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import com.selnorio.sfdc.util.FileUtils;

final class ResourceFieldLoader extends SwingWorker<List<ResourceExportPanel.FieldInfo>, Void>
{
    private String objectName;
    private ResourceExportPanel panel;

    ResourceFieldLoader(final ResourceExportPanel panel, final String objectName)
    {
        this.panel = panel;
        this.objectName = objectName;
        super();
    }

    @Override
    protected final void done()
    {
        try
        {
            // get() rethrows a background failure wrapped in an ExecutionException, or throws
            // CancellationException if the load was cancelled; the model is cleared only after
            // this succeeds, so a failed load leaves the previous list in place.
            final List<ResourceExportPanel.FieldInfo> result = this.get();
            panel.fieldListModel.removeAllElements();
            result.forEach(panel.fieldListModel::addElement);
        }
        catch (Exception e)
        {
            if (!isCancelled()) // a cancelled load gave way to the other object's
                JOptionPane.showMessageDialog(panel, "Could not load the fields of " + objectName + ":\n"
                        + FileUtils.rootMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected final List<ResourceExportPanel.FieldInfo> doInBackground() throws Exception
    {
        // Any exception from the describe call ends the background step here and is reported by
        // done().
        final org.json.JSONObject describeResult = panel.client.describeSObject(objectName);
        final org.json.JSONArray fieldArray = describeResult.optJSONArray("fields");
        final List<ResourceExportPanel.FieldInfo> result = new ArrayList<>();

        // If "fields" is missing, the result stays empty and done() still empties the model.
        if (fieldArray != null)
        {
            for (int i = 0; i < fieldArray.length(); ++i)
            {
                final org.json.JSONObject fieldObj;
                final String label = (fieldObj = fieldArray.getJSONObject(i)).optString("label", "");
                final String name = fieldObj.optString("name", "");
                // A missing type counts as "string"; lowercasing lets the exclusion check below
                // match regardless of case.
                final String type = fieldObj.optString("type", "string").toLowerCase();
                final List<String> picklist = new ArrayList<>();
                org.json.JSONArray pickValues;

                if ((pickValues = fieldObj.optJSONArray("picklistValues")) != null)
                {
                    for (int j = 0; j < pickValues.length(); ++j)
                    {
                        final org.json.JSONObject valueObj;

                        // A value with no "active" flag is treated as active and kept.
                        if ((valueObj = pickValues.getJSONObject(j)).optBoolean("active", true))
                        {
                            picklist.add(valueObj.optString("value", ""));
                        }
                    }
                }

                final boolean exclude = "textarea".equals(type) || "longtextarea".equals(type) || "richtextarea".equals(type) || "base64".equals(type) || "anytype".equals(type) || "complexvalue".equals(type) || "encryptedstring".equals(type);

                if (!exclude)
                {
                    result.add(new ResourceExportPanel.FieldInfo(label, name, type, picklist));
                }
            }

            // Sorting on the lowercased label puts "account Name" before "Billing City"; List.sort
            // is stable, so equal labels keep their describe order.
            result.sort(Comparator.comparing((ResourceExportPanel.FieldInfo f) -> f.label.toLowerCase()));
        }

        return result;
    }
}
