/*
 * Drives EnhancedNotesExportPanel the way a user would against a SalesforceStandIn server: it
 * picks Account, waits for the field lists, adds a Name filter, selects fields, sets grouping and
 * folder naming, then exports. It waits for the scheduler's JobRun and compares every file under
 * the output folder with the expected note HTML and mapping CSV. The statically imported
 * NotesScreensKit helpers run steps on the event thread, click controls by name and wait.
 */
package com.selnorio.sfdc.export.ui;

import static com.selnorio.sfdc.export.ui.NotesScreensKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

class EnhancedNotesExportPanelTest {

    @TempDir Path home;
    SalesforceStandIn standIn;

    /**
     * Each test gets its own server, writing its outbox file inside that test's temporary home.
     */
    @BeforeEach void start() throws Exception {
        System.setProperty("sfdc.exporter.home", home.toString());
        standIn = SalesforceStandIn.start(0, home.resolve("outbox.jsonl"));
    }

    @AfterEach void stop() throws Exception {
        // Windows are closed before the server stops and the home property is cleared.
        closeWindows();
        standIn.stop();
        System.clearProperty("sfdc.exporter.home");
    }

    /** Accounts whose name does not contain "Acme": their ContentNotes as HTML files, flat or in a folder per parent
     *  record named by its Name or ID, and the mapping CSV. */
    @ParameterizedTest
    @CsvSource({"false, nameFolderButton, ''", "true, nameFolderButton, Initech Retail/", "true, idFolderButton, 001000000000003AAA/"})
    void exportsFilteredParentsNotesAndMapping(boolean group, String folderNaming, String folder) throws Exception {
        // Three cases: no grouping (the name-folder choice then has no effect and the note sits
        // directly under Account/), grouped by record name, and grouped by record ID; the third
        // CSV column is the subfolder expected under Account/.
        SalesforceClient client = login(standIn);
        JobScheduler scheduler = new JobScheduler();
        EnhancedNotesExportPanel panel = onEdt(() -> new EnhancedNotesExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        onEdt(() -> { click(panel, "specificObjectButton"); return null; });
        pick(panel, "parentList", "Account");
        // Picking the parent object loads its fields in the background, so the test waits until
        // the filter model and both field lists are filled.
        await(() -> onEdt(() -> panel.parentFieldModel.getSize() > 0 && !panel.parentFields.isEmpty() && !panel.contentNoteFields.isEmpty()));
        // All model edits and clicks run in one event-thread task; if no Name entry exists in the
        // field model, row.field stays null.
        onEdt(() -> {
            EnhancedNotesExportPanel.FilterRow row = new EnhancedNotesExportPanel.FilterRow();
            for (int i = 0; i < panel.parentFieldModel.getSize(); i++)
                if (panel.parentFieldModel.getElementAt(i).apiName.equals("Name")) row.field = panel.parentFieldModel.getElementAt(i);
            row.operator = "Does Not Contain";
            row.value = "Acme";
            panel.filterModel.rows.add(row);
            panel.parentFields.stream().filter(f -> f.apiName.equals("Name")).forEach(panel.selectedParentFields::add);
            panel.contentNoteFields.stream().filter(f -> f.apiName.equals("Title")).forEach(panel.selectedContentNoteFields::add);
            ((JCheckBox) control(panel, "groupByParentCheck")).setSelected(group);
            click(panel, folderNaming);
            ((JTextField) control(panel, "outputDirField")).setText(home.resolve("out").toString());
            // Exporting hands the run to the scheduler, and awaitRun waits for its result.
            click(panel, "exportNowButton");
            return null;
        });

        JobRun run = awaitRun(scheduler);
        // The run's error message becomes the failure text when the status is not SUCCESS.
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        Map<String, String> files = readTree(Path.of(run.outputDirectory));
        // readTree maps relative paths to contents; only the one record not matching the filter
        // should export, giving one HTML note and a mapping CSV with a header and a single row.
        assertEquals(Map.of(
                "Account/" + folder + "Follow-up call.html", Files.readString(Path.of("stubs/data/blobs/note-followup.html")),
                "mapping_Account_ContentNote.csv", "Account.Name,ContentNote.Title\nInitech Retail,Follow-up call\n"), files);
    }
}
