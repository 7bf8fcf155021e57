package com.selnorio.sfdc.export.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

final class LClosure5 extends SwingWorker
{
    private String objectName;
    private JobFieldPanel panel;

    LClosure5(final JobFieldPanel panel, final String objectName)
    {
        this.panel = panel;
        this.objectName = objectName;
        super();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void done()
    {
        try
        {
            final List result = (List)(this.get());
            panel.fieldListModel.removeAllElements();
            result.forEach((Consumer<JobFieldPanel.FieldInfo>) panel.fieldListModel::addElement);
        }
        catch (Exception e)
        {
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final Object doInBackground() throws Exception
    {
        final org.b.c describeResult = panel.client.describeObject(objectName);
        final org.b.a fieldArray = describeResult.d("fields");
        final List result = new ArrayList<>();

        if (fieldArray != null)
        {
            for (int i = 0; i < fieldArray.a.size(); ++i)
            {
                final org.b.c fieldObj;
                final String label = (fieldObj = fieldArray.c(i)).a("label", "");
                final String name = fieldObj.a("name", "");
                final String type = fieldObj.a("type", "string").toLowerCase();
                final List picklist = new ArrayList<>();
                org.b.a pickValues;

                if ((pickValues = fieldObj.d("picklistValues")) != null)
                {
                    for (int j = 0; j < pickValues.a.size(); ++j)
                    {
                        final org.b.c valueObj;

                        if ((valueObj = pickValues.c(j)).a("active", true))
                        {
                            picklist.add(valueObj.a("value", ""));
                        }
                    }
                }

                final boolean exclude = "textarea".equals(type) || "longtextarea".equals(type) || "richtextarea".equals(type) || "base64".equals(type) || "anytype".equals(type) || "complexvalue".equals(type) || "encryptedstring".equals(type);

                if (!exclude)
                {
                    result.add(new JobFieldPanel.FieldInfo(label, name, type, picklist));
                }
            }

            result.sort(Comparator.comparing((JobFieldPanel.FieldInfo f) -> f.label.toLowerCase()));
        }

        return result;
    }
}
