package com.selnorio.sfdc.export.ui;

import java.util.List;

import javax.swing.SwingWorker;

final class KClosure2 extends SwingWorker<List, Void> {
    private JobListPanel panel;

    KClosure2(JobListPanel panel) {
        this.panel = panel;
    }

    @Override
    protected List doInBackground() throws Exception {
        return panel.jobStore.loadHistory(null);
    }

    @Override
    protected void done() {
        try {
            panel.showRuns(get());
        } catch (Exception ignored) {
        }
    }
}
