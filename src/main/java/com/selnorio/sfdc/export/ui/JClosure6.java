package com.selnorio.sfdc.export.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingWorker;

import com.selnorio.sfdc.export.ui.RichTextExportPanel.FieldOption;

final class JClosure6 extends SwingWorker<List<FieldOption>, Void> {
    private String objectName;
    private RichTextExportPanel panel;

    JClosure6(RichTextExportPanel panel, String objectName) {
        this.panel = panel;
        this.objectName = objectName;
    }

    @Override
    protected List<FieldOption> doInBackground() throws Exception {
        org.b.a fields = panel.exportService.describe(objectName).d("fields");
        List<FieldOption> options = new ArrayList<>();
        if (fields != null) {
            for (int i = 0; i < fields.a.size(); i++) {
                org.b.c f = fields.c(i);
                String label = f.a("label", "");
                String apiName = f.a("name", "");
                String type = f.a("type", "string").toLowerCase();
                String extra = f.a("extraTypeInfo", "").toLowerCase();
                // Skip unsupported field types
                boolean unsupported = ("textarea".equals(type) && "richtextarea".equals(extra)) ||
                        "longtextarea".equals(type) ||
                        "base64".equals(type) ||
                        "anytype".equals(type) ||
                        "complexvalue".equals(type) ||
                        "encryptedstring".equals(type);
                if (unsupported || apiName.isBlank())
                    continue;
                List<String> pv = new ArrayList<>();
                org.b.a pvArr = f.d("picklistValues");
                if (pvArr != null)
                    for (int j = 0; j < pvArr.a.size(); j++) {
                        org.b.c pe = pvArr.c(j);
                        if (pe.a("active", true))
                            pv.add(pe.a("value", ""));
                    }
                options.add(new FieldOption(label, apiName, type, pv));
            }
            options.sort(Comparator.comparing(o -> o.label.toLowerCase()));
        }
        return options;
    }

    @Override
    protected void done() {
        try {
            List<FieldOption> options = get();
            panel.fieldOptionModel.removeAllElements();
            options.forEach(panel.fieldOptionModel::addElement);
            if (panel.filterModel != null) {
                while (panel.filterModel.getRowCount() > 0)
                    panel.filterModel.removeRow(0);
            }
        } catch (Exception ignored) {
        }
    }
}
