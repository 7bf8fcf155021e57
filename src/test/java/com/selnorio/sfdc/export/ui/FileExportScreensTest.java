/*
 * Drives the file export screens (ExportPanel, CsvExportPanel, ListViewExportPanel and
 * RecordExportPanel) through their own widgets on the Swing event thread, and also calls
 * ExportJobRunner directly, against a SalesforceStandIn server whose data decides which files each
 * export writes. One static setup points the exporter home property at a temporary folder, starts
 * the server, logs a SalesforceClient in and creates one JobScheduler, so every test shares the
 * same session, home and run history. A screen test starts a manual run, then finishedRun polls
 * that shared history for the run under the test's own output folder, checks it and returns its
 * run folder; files then lists what landed there as forward-slash relative paths. The private
 * validators are reached by reflection, and dismiss closes a modal message dialog and returns its
 * text.
 */
package com.selnorio.sfdc.export.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

/** The file export screens, driven through their own widgets against the stand-in (runs under Xvfb). */
class FileExportScreensTest {

    /**
     * Set once in start; each test writes under its own subfolder of it, which is how finishedRun
     * tells one test's run from another's in the shared history.
     */
    static Path home;
    static SalesforceStandIn standIn;
    static SalesforceClient client;
    /**
     * Shared by every test, so run history and saved jobs pile up across tests; distinct output
     * folders and job names keep the assertions apart.
     */
    static JobScheduler scheduler;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        home = dir;
        System.setProperty("sfdc.exporter.home", dir.toString());
        // The server and its outbox file both live inside the temporary home, so nothing survives
        // the test class.
        standIn = SalesforceStandIn.start(0, dir.resolve("outbox.jsonl"));
        Connection c = new Connection();
        c.instanceUrl = standIn.url();
        client = new SalesforceClient(c);
        // One login for the whole class; aDocumentWhoseVersionLookupFailsCountsAsFailed copies
        // this session's access token into a client of its own.
        client.loginWithSoap("alice@acme.example", "alicePass1", "ALICETOKEN");
        scheduler = new JobScheduler();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
        // System properties are global to the JVM, so clearing this keeps the temporary home from
        // leaking into later test classes.
        System.clearProperty("sfdc.exporter.home");
    }

    @Test
    void bulkDownloadOfOneObjectWithADoesNotContainFilter() throws Exception {
        // The helper leaves Account chosen and its fields loaded, which the field editor below
        // needs in order to offer the Name field.
        ExportPanel p = bulkDownloadOfAccount();
        edt(() -> {
            this.<JTextField>field(p, "outputDirField").setText(home.resolve("bulk").toString());
            // The row is added straight to the model, so the insert has to be fired for the table
            // to know row 0 exists before editCellAt opens its cells.
            p.filterModel.rows.add(new ExportPanel.FilterRow());
            p.filterModel.fireTableRowsInserted(0, 0);
            // Column 1 takes the field, column 2 the operator and column 3 the value, as the three
            // editors opened here show.
            p.filterTable.editCellAt(0, 1);
            // The editor's model is searched by API name, so the row gets the Name field whatever
            // label it shows.
            for (int i = 0; i < p.fieldEditor.model.size(); i++)
                if (p.fieldEditor.model.get(i).apiName.equals("Name")) p.fieldEditor.select(p.fieldEditor.model.get(i));
            p.filterTable.editCellAt(0, 2);
            ((javax.swing.JComboBox<?>) p.filterTable.getEditorComponent()).setSelectedItem("Does Not Contain");
            p.filterTable.editCellAt(0, 3);
            ((JTextField) p.filterTable.getEditorComponent()).setText("acme");
            // A JTable keeps the typed text in the editor until editing stops; without this the
            // value would never reach the filter row before Start is clicked.
            p.filterTable.getCellEditor().stopCellEditing();
            this.<AbstractButton>field(p, "startButton").doClick();
            return null;
        });
        Path dir = finishedRun("Bulk Download", "bulk");
        // Only files of accounts that pass the Does Not Contain filter are expected, both
        // ContentDocument and Attachment, each under kind/record name/file title.
        assertEquals(Set.of("ContentDocument/Globex Energy/Pricing.csv", "ContentDocument/Initech Retail/Follow-up call.snote",
                "Attachment/Globex Energy/signed-form.pdf"), files(dir));
        // A byte-for-byte comparison with the blob under stubs/data/blobs proves the content was
        // downloaded, not just the file name written.
        assertArrayEquals(blob("pricing.csv"), Files.readAllBytes(dir.resolve("ContentDocument/Globex Energy/Pricing.csv")));
    }

    /** The Bulk Download screen with Specific Object Account chosen and its fields loaded. */
    private ExportPanel bulkDownloadOfAccount() throws Exception {
        // Swing components are built on the event thread; edt waits for the constructor to finish
        // there and hands back the panel.
        ExportPanel p = edt(() -> new ExportPanel(client, new ExportJobRunner(client), scheduler, "org"));
        JList<String> objects = field(p, "objectList");
        // The object list fills in the background, so selecting before it is populated would find
        // nothing to select.
        await(() -> objects.getModel().getSize() > 0);
        edt(() -> {
            this.<AbstractButton>field(p, "specificObjectRadio").doClick();
            // Objects are listed under a "Label (ApiName)" text, and the selection has to match
            // that text exactly.
            objects.setSelectedValue("Account (Account)", false);
            return null;
        });
        // Choosing an object starts a field load; the caller's filter rows need those fields to be
        // present.
        await(() -> p.fieldModel.getSize() > 0);
        return p;
    }

    /** A filter with OR stays one condition beside the CSV's ids and beside the Notes job's own conditions. */
    @Test
    void aFilterWithOrStaysOneCondition() throws Exception {
        // Two document ids, one per line with no header row.
        Path csv = Files.writeString(home.resolve("docs.csv"), "069000000000001AAA\n069000000000003AAA\n");
        JobConfig job = engineJob(JobConfig.JobType.CSV_DOWNLOAD, "csv-or");
        job.csvFilePath = csv.toString();
        // If the OR were not kept as one condition beside the id restriction, a Logo document
        // outside the CSV could slip in; only Pricing.csv is expected.
        job.filterSoql = "Title = 'Logo' OR Title = 'Pricing'";
        new ExportJobRunner(client).execute(job, new JobRun(), null);
        assertEquals(Set.of("ContentDocument/Pricing.csv"), files(home.resolve("csv-or")));

        // With groupByRecord false the notes land in the run folder itself, without a record
        // folder, as the expected "Kickoff meeting.txt" shows.
        JobConfig notes = engineJob(JobConfig.JobType.NOTES_DOWNLOAD, "notes-or");
        notes.filterSoql = "Title = 'Kickoff meeting' OR Title = 'Master Services Agreement'";
        new ExportJobRunner(client).execute(notes, new JobRun(), null);
        // Only one of the two titles yields a file, so the Notes job's own conditions still apply
        // alongside the OR.
        assertEquals(Set.of("Kickoff meeting.txt"), files(home.resolve("notes-or")));
    }

    /** A cancelled incremental run sets no marker, so the next run still exports everything. */
    @Test
    void aCancelledIncrementalRunLeavesTheRestForTheNextRun() throws Exception {
        ExportJobRunner runner = new ExportJobRunner(client);
        JobConfig job = engineJob(JobConfig.JobType.BULK_DOWNLOAD, "incremental");
        job.incrementalMode = true;
        // The progress callback cancels the runner on the first progress report, so this run stops
        // before finishing.
        runner.execute(job, new JobRun(), p -> runner.cancel());
        JobRun next = new JobRun();
        JobConfig again = engineJob(JobConfig.JobType.BULK_DOWNLOAD, "incremental");
        again.incrementalMode = true;
        runner.execute(again, next, null);
        // 6 is the full count this server's data yields for a bulk export, the same total the
        // version lookup test below sees as failures; getting all 6 back shows the cancelled run
        // left nothing marked as done.
        assertEquals(6, next.successCount); // recordsFailed holds the items downloaded
    }

    /** A document whose latest version can't be looked up (the session ended after the listing) counts as failed. */
    @Test
    void aDocumentWhoseVersionLookupFailsCountsAsFailed() throws Exception {
        Connection c = new Connection();
        c.instanceUrl = standIn.url();
        // The new client starts with the logged-in session's token, so the listing succeeds.
        c.accessToken = client.settings.accessToken;
        JobRun run = new JobRun();
        new ExportJobRunner(new SalesforceClient(c)).execute(engineJob(JobConfig.JobType.BULK_DOWNLOAD, "lapsed"), run,
                p -> c.accessToken = "ended");
        assertEquals(List.of(0, 6), List.of(run.successCount, run.errorCount)); // downloaded, failed
    }

    /**
     * Builds the smallest config ExportJobRunner needs for a run without a screen: Files type, no
     * record folders, output under home/folder.
     */
    static JobConfig engineJob(JobConfig.JobType type, String folder) {
        JobConfig job = new JobConfig();
        job.jobType = type;
        job.fileType = JobConfig.FileType.FILES;
        job.groupByRecord = false;
        job.outputDirectory = home.resolve(folder).toString();
        return job;
    }

    @Test
    void bulkDownloadOfOneObjectWithoutAFilterExportsOnlyThatObjectsFiles() throws Exception {
        ExportPanel p = edt(() -> new ExportPanel(client, new ExportJobRunner(client), scheduler, "org"));
        JList<String> objects = field(p, "objectList");
        await(() -> objects.getModel().getSize() > 0);
        edt(() -> {
            this.<AbstractButton>field(p, "specificObjectRadio").doClick();
            objects.setSelectedValue("Contact (Contact)", false);
            // Files Only leaves out attachments, so only ContentDocument paths are expected for
            // the Contact records.
            this.<AbstractButton>field(p, "filesOnlyRadio").doClick();
            this.<JTextField>field(p, "outputDirField").setText(home.resolve("bulk-contact").toString());
            this.<AbstractButton>field(p, "startButton").doClick();
            return null;
        });
        Path dir = finishedRun("Bulk Download", "bulk-contact");
        assertEquals(Set.of("ContentDocument/Jane Doe/Master Services Agreement.txt", "ContentDocument/Jane Doe/Follow-up call.snote",
                "ContentDocument/Hank Scorpio/Logo.png"), files(dir));
    }

    @Test
    void viaCsvExportsTheFilesOfTheIdsInTheCsvsFirstColumn() throws Exception {
        // The header row is present and only the first column's ids matter; one is an Account's
        // and one a Contact's, and files of both records are expected.
        Path csv = Files.writeString(home.resolve("ids.csv"), "Id,Name\n001000000000002AAA,Globex\n003000000000002AAA,John\n");
        CsvExportPanel p = edt(() -> new CsvExportPanel(client, new ExportJobRunner(client), scheduler, "org"));
        edt(() -> {
            this.<JTextField>field(p, "inputField").setText(csv.toString());
            p.setOutputDirectory(home.resolve("csv").toString());
            this.<AbstractButton>field(p, "startExportButton").doClick();
            return null;
        });
        Path dir = finishedRun("Via CSV", "csv");
        assertEquals(Set.of("ContentDocument/Globex Energy/Pricing.csv", "Attachment/Globex Energy/signed-form.pdf",
                "Attachment/John Smith/floorplan.png", "Attachment/John Smith/meeting-minutes.txt"), files(dir));
        assertArrayEquals(blob("floorplan.png"), Files.readAllBytes(dir.resolve("Attachment/John Smith/floorplan.png")));
    }

    @Test
    void viaListViewsLoadsTheObjectsViewsAndExportsTheFilesOfItsRecords() throws Exception {
        ListViewExportPanel p = edt(() -> new ListViewExportPanel(client, new ExportJobRunner(client), scheduler, "org"));
        JList<String> objects = field(p, "objectList"), views = field(p, "viewList");
        await(() -> objects.getModel().getSize() > 0);
        edt(() -> { objects.setSelectedValue("Account (Account)", false); return null; });
        // Choosing an object starts a list view load; the status label reports how many views came
        // back.
        await(() -> views.getModel().getSize() > 0);
        assertEquals("3 list view(s) found.", edt(p.viewStatusLabel::getText));
        edt(() -> {
            this.<JTextField>field(p, "outputDirField").setText(home.resolve("views").toString());
            // Only the records in this view have their files exported, so every expected path sits
            // under one record name.
            views.setSelectedValue("Technology Accounts", false);
            this.<AbstractButton>field(p, "startButton").doClick();
            return null;
        });
        Path dir = finishedRun("Via List Views", "views");
        assertEquals(Set.of("ContentDocument/Acme Corp/Master Services Agreement.txt", "ContentDocument/Acme Corp/Q3 Report.pdf",
                "ContentDocument/Acme Corp/Kickoff meeting.snote", "Attachment/Acme Corp/invoice-1001.txt"), files(dir));
        assertArrayEquals(blob("contract-v2.txt"),
                Files.readAllBytes(dir.resolve("ContentDocument/Acme Corp/Master Services Agreement.txt")));
    }

    @Test
    void fromRecordsExportsTheTickedRecordAndItsChildObjectIntoARecordFolder() throws Exception {
        RecordExportPanel p = edt(() -> new RecordExportPanel(client, new ExportJobRunner(client), scheduler, "org"));
        // The objectLabels map holding Contact shows the object metadata has loaded, which
        // selectObject below needs.
        await(() -> p.objectLabels.containsKey("Contact"));
        edt(() -> {
            // A throwaway popup menu is passed because selectObject takes one.
            p.selectObject("Account (Account)", new JPopupMenu());
            // Include Children must be on before the search so child object checkboxes appear; the
            // await below waits for the Contact one.
            this.<AbstractButton>field(p, "includeChildrenCheck").doClick();
            this.<JTextField>field(p, "recordSearchField").setText("Acme");
            p.searchButton.doClick();
            return null;
        });
        await(() -> p.childBoxes.containsKey("Contact") && p.recordTableModel.rows.size() == 1);
        edt(() -> {
            p.childBoxes.get("Contact").doClick();
            // The record row is ticked straight in the table model rather than by clicking its
            // cell.
            p.recordTableModel.rows.get(0).selected = true;
            this.<AbstractButton>field(p, "attachmentsTypeRadio").doClick();
            this.<JTextField>field(p, "outputDirField").setText(home.resolve("records").toString());
            this.<AbstractButton>field(p, "downloadButton").doClick();
            return null;
        });
        Path dir = finishedRun("From Records", "records");
        // The parent's own attachments go under Attachment/record name, and the child Contacts'
        // attachments under record name/Contact/Attachment.
        assertEquals(Set.of("Attachment/Acme Corp/invoice-1001.txt", "Acme Corp/Contact/Attachment/floorplan.png",
                "Acme Corp/Contact/Attachment/meeting-minutes.txt"), files(dir));
        assertArrayEquals(blob("meeting-minutes.txt"),
                Files.readAllBytes(dir.resolve("Acme Corp/Contact/Attachment/meeting-minutes.txt")));
    }

    @Test
    void filterLogicValidatorRefusesABadExpression() throws Exception {
        // validateFilterLogic is private and static, hence setAccessible and a null receiver; it
        // takes the expression and the number of filter rows and returns an error message.
        Method m = ExportPanel.class.getDeclaredMethod("validateFilterLogic", String.class, int.class);
        m.setAccessible(true);
        assertEquals("Unmatched opening parenthesis '('.", m.invoke(null, "(1 AND 2", 2));
        // With 2 rows, the valid numbers are 1 and 2, so "1 OR 3" is refused on 3.
        assertEquals("Filter number 3 is out of range (valid: 1–2).", m.invoke(null, "1 OR 3", 2));
    }

    @Test
    void cronValidatorRefusesABadExpression() throws Exception {
        Method m = ExportPanel.class.getDeclaredMethod("validateCron", String.class);
        m.setAccessible(true);
        // validateCron is private and static and returns its error text; in this five-field
        // expression the second field is the hour, so 24 falls outside 0..23.
        assertEquals("Field 'hour': Value 24 out of range [0..23].", m.invoke(null, "0 24 * * MON-FRI"));
    }

    @Test
    void aScheduleWithADuplicateJobNameIsRefused() throws Exception {
        JobConfig existing = new JobConfig();
        existing.jobName = "Nightly";
        existing.jobType = JobConfig.JobType.BULK_DOWNLOAD;
        // Saved straight through the scheduler so the panel finds a job name already taken.
        scheduler.saveJob(existing);
        ExportPanel p = edt(() -> new ExportPanel(client, new ExportJobRunner(client), scheduler, "org"));
        AbstractButton save = edt(() -> {
            this.<AbstractButton>field(p, "scheduleRadio").doClick();
            // The name differs from "Nightly" only in case, so the refusal shows the duplicate
            // check ignores case.
            this.<JTextField>field(p, "jobNameField").setText("NIGHTLY");
            return field(p, "scheduleExportButton");
        });
        // The click opens a modal dialog that blocks the event thread, so it is posted with
        // invokeLater instead of through edt, which would wait on it; the test thread stays free
        // to find and close the dialog.
        SwingUtilities.invokeLater(save::doClick);
        assertEquals("A job named \"NIGHTLY\" already exists.\nPlease choose a different name.", dismiss("Duplicate Job Name"));
        // Only the earlier job is stored, so the refused schedule wrote nothing.
        assertEquals(1, scheduler.listJobs().size());
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** Waits for the screen's manual run into home/folder, checks its history record and returns its run folder. */
    static Path finishedRun(String owner, String folder) throws Exception {
        // Polls up to 300 times, 100 ms apart, about 30 seconds in all.
        for (int i = 0; i < 300; i++) {
            for (JobRun run : scheduler.loadHistory(null)) {
                // Runs of other screens or other tests' folders are skipped; a run must match both
                // the screen's type name and a folder under home/folder.
                if (!owner.equals(run.jobTypeName) || !Path.of(run.outputDirectory).startsWith(home.resolve(folder))) continue;
                assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
                // A successful run also records its start time as the last success time for its
                // job type.
                assertEquals(run.startedAt, scheduler.getLastSuccessTime(owner));
                assertTrue(run.outputDirectory.contains("Manual_Export_"), run.outputDirectory);
                return Path.of(run.outputDirectory);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + owner + " run was recorded");
    }

    static Set<String> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir)) {
            // Paths are made relative to the run folder and backslashes turned into slashes, so
            // the expected sets hold on Windows too.
            return s.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/'))
                    .collect(Collectors.toSet());
        }
    }

    static byte[] blob(String name) throws Exception {
        // Resolved against the working directory, so tests must run from the project root.
        return Files.readAllBytes(Path.of("stubs/data/blobs", name));
    }

    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        // The task runs later on the event thread; get waits at most 30 seconds, and an exception
        // thrown inside comes back wrapped in an ExecutionException.
        SwingUtilities.invokeLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void await(BooleanSupplier condition) throws Exception {
        // The condition is always evaluated on the event thread, up to 300 tries 100 ms apart,
        // then checked once more so a timeout fails with "timed out".
        for (int i = 0; i < 300 && !edt(condition::getAsBoolean); i++) Thread.sleep(100);
        assertTrue(edt(condition::getAsBoolean), "timed out");
    }

    @SuppressWarnings("unchecked")
    <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the panel's own class, not inherited ones;
        // a wrong T shows up as a ClassCastException where the value is used.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Closes the modal message dialog with this title and returns its message. */
    static Object dismiss(String title) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) {
                    // The message is read from the JOptionPane, the dialog content pane's first
                    // component.
                    Object message = ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
                    // Disposing the dialog ends its modal wait, which lets the click that opened
                    // it return.
                    SwingUtilities.invokeLater(d::dispose);
                    return message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Filter logic numbers name the rows as numbered on screen, also when an earlier row is left incomplete. */
    @Test
    void filterLogicNumbersNameTheRowsWhenAnEarlierRowIsIncomplete() throws Exception {
        ExportPanel p = bulkDownloadOfAccount();
        edt(() -> {
            // With an empty first row, the named rows are 2, 3 and 4, so "2 OR 3" must pick the
            // first two names, not the second and third.
            p.filterModel.rows.add(new ExportPanel.FilterRow());   // row 1 left without a field
            for (String name : new String[] {"Acme Corp", "Globex Energy", "Initech Retail"}) {
                ExportPanel.FilterRow row = new ExportPanel.FilterRow();
                for (int i = 0; i < p.fieldModel.getSize(); i++)
                    if (p.fieldModel.getElementAt(i).apiName.equals("Name")) row.field = p.fieldModel.getElementAt(i);
                row.value = name;
                p.filterModel.rows.add(row);
            }
            // Rows were changed directly in the model, so the table is told to redraw all of them.
            p.filterModel.fireTableDataChanged();
            this.<JTextField>field(p, "filterLogicField").setText("2 OR 3");
            this.<AbstractButton>field(p, "filesOnlyRadio").doClick();
            this.<JTextField>field(p, "outputDirField").setText(home.resolve("bulk-logic").toString());
            this.<AbstractButton>field(p, "startButton").doClick();
            return null;
        });
        Path dir = finishedRun("Bulk Download", "bulk-logic");
        // Only files of the first two named accounts are expected; the third name, row 4, is left
        // out by the logic.
        assertEquals(Set.of("ContentDocument/Acme Corp/Master Services Agreement.txt", "ContentDocument/Acme Corp/Q3 Report.pdf",
                "ContentDocument/Acme Corp/Kickoff meeting.snote", "ContentDocument/Globex Energy/Pricing.csv"), files(dir));
    }
}
