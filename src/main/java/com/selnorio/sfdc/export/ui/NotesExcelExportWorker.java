/*
 * Runs one parent-to-child export on a worker thread and records it as a job-history run.
 * doInBackground fills a JobRun, delegates the export to the panel with the progress dialog, and
 * tries to save the run whatever the outcome. A failure is rethrown so done, on the event thread,
 * can report it to the dialog.
 */
package com.selnorio.sfdc.export.ui;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import com.selnorio.sfdc.export.dialog.ExportProgressDialog;
import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.FieldInfo;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.util.FileUtils;

final class NotesExcelExportWorker extends SwingWorker<Void, Void> {
    private String parentObject;
    private String childObject;
    private Path exportFolder;
    private List<FieldInfo> parentFields;
    private List<FieldInfo> childFields;
    private String parentFilter;
    private String childFilter;
    private boolean excelMode;
    private Path outputFile;
    private ExportProgressDialog dialog;
    private NotesExcelExportPanel panel;

    NotesExcelExportWorker(NotesExcelExportPanel panel, String parentObject, String childObject, Path exportFolder,
            List<FieldInfo> parentFields, List<FieldInfo> childFields, String parentFilter, String childFilter, Path outputFile,
            ExportProgressDialog dialog) {
        this.panel = panel;
        this.parentObject = parentObject;
        this.childObject = childObject;
        this.exportFolder = exportFolder;
        this.parentFields = parentFields;
        this.childFields = childFields;
        this.parentFilter = parentFilter;
        this.childFilter = childFilter;
        this.excelMode = false;
        this.outputFile = outputFile;
        this.dialog = dialog;
    }

    @Override
    protected Void doInBackground() throws Exception {
        JobRun run = new JobRun();
        run.jobName     = parentObject + " \u2192 " + childObject;
        run.jobTypeName = "Notes / Excel Export";
        run.source      = "MANUAL";
        run.outputDirectory = exportFolder.toString();
        run.startedAt   = Instant.now();
        run.status      = JobRun.RunStatus.RUNNING;
        try {
            // Checked before anything is exported; if it throws, the run is still saved with
            // status EXCEPTION and the thrown message.
            panel.runner.assertExportAllowed();
            int total = panel.exportRecords(parentObject, childObject,
                    parentFields, childFields, parentFilter, childFilter,
                    excelMode, outputFile, dialog);
            // The count returned by exportRecords is stored as both the success count and the file
            // total.
            run.successCount = total;
            run.totalFiles    = total;
            run.status        = JobRun.RunStatus.SUCCESS;
        } catch (Exception ex) {
            run.status = JobRun.RunStatus.EXCEPTION;
            run.errorMessage = ex.getMessage();
            // Rethrown so get() in done sees the failure; the finally block runs first and saves
            // the run.
            throw ex;
        } finally {
            // Status is still RUNNING here only when a Throwable that is not an Exception escaped,
            // since the catch handles every Exception; that case is recorded as EXCEPTION too.
            if (run.status == JobRun.RunStatus.RUNNING)
                run.status = JobRun.RunStatus.EXCEPTION;
            run.finishedAt = Instant.now();
            try { panel.scheduler.saveHistory(run); } catch (Exception ex) {
                // This runs on the worker thread, so the dialog is queued onto the event thread; a
                // failed save is reported but does not replace the export's own result or
                // exception.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
                        "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
            }
        }
        return null;
    }

    @Override
    protected void done() {
        try { get(); }
        catch (Exception ex) { dialog.fail(FileUtils.rootMessage(ex)); }
    }
}
