/*
 * Reads the job history off the Event Dispatch Thread and hands it to JobListPanel.showRuns back
 * on it; a failed load is reported in a dialog instead.
 */
package com.selnorio.sfdc.export.ui;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.util.FileUtils;

final class JobHistoryLoader extends SwingWorker<List<JobRun>, Void> {
    private JobListPanel panel;

    JobHistoryLoader(JobListPanel panel) {
        this.panel = panel;
    }

    @Override
    protected List<JobRun> doInBackground() throws Exception {
        return panel.scheduler.loadHistory(null);
    }

    @Override
    protected void done() {
        try {
            // get() rethrows a failure from doInBackground wrapped in another exception, so
            // rootMessage is used to show the underlying cause.
            panel.showRuns(get());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(panel, "Could not load the job history:\n" + FileUtils.rootMessage(ex),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
