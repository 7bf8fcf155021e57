/*
 * Tests JobListPanel against a JobScheduler whose home is a new temporary folder per test. Runs
 * and jobs are first stored through the scheduler, then the panel is built on the event thread and
 * await polls until its background load has filled the tables. The tests cover history split by
 * source into manual and scheduled subtabs, clearing one subtab once a license setting allows it,
 * and pause, resume and delete reaching the stored job file. Confirmation dialogs are answered by
 * answerYes, which must be started before the click that opens them.
 */
package com.selnorio.sfdc.export.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.util.LicenseStore;

class JobListPanelTest {

    @TempDir Path home;
    JobScheduler scheduler;
    JobListPanel panel;

    @BeforeEach void useTempHome() throws Exception {
        // Set before the scheduler is built in each test, so every test gets its own empty jobs
        // and history.
        System.setProperty("sfdc.exporter.home", home.toString());
        scheduler = new JobScheduler();
    }
    @AfterEach  void clearHome()   { System.clearProperty("sfdc.exporter.home"); }

    @Test
    void manualAndScheduledRunsShowOnTheirOwnSubtabWithTheirFolder() throws Exception {
        saveRun("MANUAL", "Notes run", "/out/Manual_Export_1");
        saveRun("SCHEDULED", "Nightly", "/out/Automatic_Export_1");
        open();
        // Runs are sorted by source: the MANUAL run goes to one table and the SCHEDULED run to the
        // other.
        await(() -> panel.manualRuns.model.getRowCount() == 1 && panel.scheduledRuns.model.getRowCount() == 1);
        assertEquals("Notes run", panel.manualRuns.model.getValueAt(0, 0));
        // Column 5 shows downloaded / failed from saveRun's counts, 3 and 1.
        assertEquals("3 / 1", panel.manualRuns.model.getValueAt(0, 5));
        assertEquals("/out/Manual_Export_1", panel.manualRuns.model.outputPathAt(0));
        assertEquals("Nightly", panel.scheduledRuns.model.getValueAt(0, 0));
        assertEquals("/out/Automatic_Export_1", panel.scheduledRuns.model.outputPathAt(0));
    }

    @Test
    void clearHistoryRemovesOneSourceOnly() throws Exception {
        saveRun("MANUAL", "Notes run", "/out/m");
        saveRun("SCHEDULED", "Nightly", "/out/s");
        open();
        await(() -> panel.manualRuns.model.getRowCount() == 1);
        // The clear link stays hidden until the license allows history deletion.
        assertFalse(panel.manualRuns.clearLink.isVisible());

        LicenseStore.getInstance().settings.put("allow_history_deletion", true);
        // reload makes the panel read the license setting again, which shows the link.
        SwingUtilities.invokeAndWait(panel::reload);
        await(() -> panel.manualRuns.clearLink.isVisible());
        // The helper thread must be running first, because the clear click opens a modal
        // confirmation that blocks invokeAndWait until it is answered.
        answerYes();
        // The clear link is clicked with a synthetic single MOUSE_CLICKED event rather than
        // doClick.
        SwingUtilities.invokeAndWait(() -> panel.manualRuns.clearLink.dispatchEvent(
                new MouseEvent(panel.manualRuns.clearLink, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        await(() -> panel.manualRuns.model.getRowCount() == 0 && panel.scheduledRuns.model.getRowCount() == 1);
        // Only the scheduled run remains in storage, so clearing touched one source.
        assertEquals("SCHEDULED", scheduler.loadHistory(null).get(0).source);
    }

    @Test
    void pauseResumeAndDeleteChangeTheStoredJob() throws Exception {
        JobConfig job = new JobConfig();
        job.jobName = "Nightly";
        job.jobType = JobConfig.JobType.NOTES_DOWNLOAD;
        job.scheduleType = JobConfig.ScheduleType.DAILY;
        scheduler.saveJob(job);
        // The job is stored as jobs/<job id>.job under home, and the file is read back to see each
        // change.
        Path file = home.resolve("jobs").resolve(job.jobId + ".job");
        open();
        await(() -> panel.jobTable.getRowCount() == 1);

        SwingUtilities.invokeAndWait(() -> {
            // Pause acts on the selected row, so the row is selected first.
            panel.jobTable.setRowSelectionInterval(0, 0);
            panel.pauseButton.doClick();
        });
        // Asserted straight after invokeAndWait, so the pause has to be written to the file within
        // the click itself.
        assertTrue(JobConfig.fromJson(new JSONObject(Files.readString(file))).paused);
        // The same button flips to Resume, which the next click relies on.
        await(() -> "Resume".equals(panel.pauseButton.getText()));

        SwingUtilities.invokeAndWait(panel.pauseButton::doClick);
        assertFalse(JobConfig.fromJson(new JSONObject(Files.readString(file))).paused);
        await(() -> "Pause".equals(panel.pauseButton.getText()));

        answerYes();
        SwingUtilities.invokeAndWait(panel.deleteButton::doClick);
        assertFalse(Files.exists(file));
        await(() -> panel.jobTable.getRowCount() == 0);
    }

    private void saveRun(String source, String name, String folder) throws Exception {
        JobRun run = new JobRun();
        run.jobName = name;
        run.source = source;
        run.outputDirectory = folder;
        run.status = JobRun.RunStatus.PARTIAL;
        run.successCount = 3;      // downloaded
        run.errorCount = 1;    // failed
        run.startedAt = Instant.now();
        scheduler.saveHistory(run);
    }

    private void open() throws Exception {
        // The panel is built without a client or runner; only its scheduler and connection id are
        // used here.
        SwingUtilities.invokeAndWait(() -> panel = new JobListPanel(null, null, scheduler, "conn-1"));
    }

    /** Waits until the condition holds on the event thread (the panel loads on a SwingWorker). */
    private static void await(BooleanSupplier condition) throws Exception {
        // A one-element array lets the lambda on the event thread hand its result back to this
        // thread.
        boolean[] ok = {false};
        for (int i = 0; i < 100 && !ok[0]; i++) {
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (!ok[0]) Thread.sleep(50);
        }
        assertTrue(ok[0]);
    }

    /** Answers the next confirmation dialog with Yes (dialogs an earlier test left open are passed over). */
    private static void answerYes() {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    // Only a showing dialog with a Yes/No JOptionPane qualifies, which passes over
                    // plain message dialogs.
                    if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
                            && d.getContentPane().getComponent(0) instanceof JOptionPane pane
                            && pane.getOptionType() == JOptionPane.YES_NO_OPTION) {
                        // Setting the value on the event thread closes the option pane's dialog
                        // with Yes.
                        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
                        return;
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if no dialog ever shows up.
        t.setDaemon(true);
        t.start();
    }
}
