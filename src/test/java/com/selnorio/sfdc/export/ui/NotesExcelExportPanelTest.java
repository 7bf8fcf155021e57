/*
 * Runs NotesExcelExportPanel against a new SalesforceStandIn and home per test, using the
 * NotesScreensKit helpers to log in, reach controls, click and wait. The test chooses Account,
 * selects Name plus the note fields Title and Body, adds a Does Not Contain filter on Name and, in
 * one variant, two note Title filters joined by "1 OR 2". It then waits for the run record and
 * checks that a single CSV with the expected header and one row was written.
 */
package com.selnorio.sfdc.export.ui;

import static com.selnorio.sfdc.export.ui.NotesScreensKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

class NotesExcelExportPanelTest {

    @TempDir Path home;
    SalesforceStandIn standIn;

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

    /** Accounts whose name does not contain "Globex", joined with their classic notes, as one CSV; note filters
     *  joined by OR narrow those notes only, not the notes of other parents. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void exportsParentFieldsJoinedWithNotesAsCsv(boolean noteFiltersWithOr) throws Exception {
        SalesforceClient client = login(standIn);
        JobScheduler scheduler = new JobScheduler();
        NotesExcelExportPanel panel = onEdt(() -> new NotesExcelExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        pick(panel, "objectList", "Account");
        // Both field lists load in the background after the object is picked, so the await is
        // needed before any field is selected.
        await(() -> onEdt(() -> !panel.primaryFields.isEmpty() && !panel.secondaryFields.isEmpty()));
        onEdt(() -> {
            // Selected fields are added in order, giving the column order Account.Name,
            // Note.Title, Note.Body in the header below.
            panel.primaryFields.stream().filter(f -> f.name.equals("Name")).forEach(panel.selectedPrimaryFields::add);
            for (String n : List.of("Title", "Body"))
                panel.secondaryFields.stream().filter(f -> f.name.equals(n)).forEach(panel.selectedSecondaryFields::add);
            NotesExcelExportPanel.FilterRow row = new NotesExcelExportPanel.FilterRow();
            // The only selected parent field is Name, so this filter drops parents whose Name
            // contains the text.
            row.field = panel.selectedPrimaryFields.get(0);
            row.operator = "Does Not Contain";
            row.value = "Globex";
            panel.primaryFilters.filterModel.rows.add(row);
            // Without OR an empty list is used, so the false case adds no note filters at all.
            for (String title : noteFiltersWithOr ? List.of("Renewal terms", "Call notes") : List.<String>of()) {
                NotesExcelExportPanel.FilterRow note = new NotesExcelExportPanel.FilterRow();
                note.field = panel.selectedSecondaryFields.get(0);
                note.value = title;
                panel.secondaryFilters.filterModel.rows.add(note);
            }
            // The logic numbers the two note filter rows, so either title matches.
            if (noteFiltersWithOr) panel.secondaryFilters.logicField.setText("1 OR 2");
            ((JTextField) control(panel, "outputDirField")).setText(home.resolve("out").toString());
            click(panel, "exportButton");
            return null;
        });

        JobRun run = awaitRun(scheduler);
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        assertEquals("Notes / Excel Export", run.jobTypeName);
        Map<String, String> files = readTree(Path.of(run.outputDirectory));
        assertEquals(1, files.size(), files.keySet().toString());
        String name = files.keySet().iterator().next();
        // The file name carries the object names and a stamp of 8 digits, an underscore and 6
        // digits.
        assertTrue(name.matches("Account_Note_Export_\\d{8}_\\d{6}\\.csv"), name);
        // Both variants expect the same single CRLF-terminated row, so the OR note filters drop no
        // notes here that the parent filter had kept.
        assertEquals("Account.Name,Note.Title,Note.Body\r\n"
                + "Acme Corp,Renewal terms,Customer asked for a 3-year renewal at the current price.\r\n", files.get(name));
    }
}
