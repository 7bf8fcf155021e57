/*
 * Drives NotesExportPanel with a new SalesforceStandIn and home per test, through NotesScreensKit
 * helpers. The first test runs each of three formats in individual and merged mode with Account
 * chosen, then checks note bodies, that a Contact's note is absent, the file names each mode
 * writes and, for PDF, the file signature. The second builds a Title filter straight in the filter
 * model and checks it narrows Account's notes, and that switching back to All Objects drops the
 * filter.
 */
package com.selnorio.sfdc.export.ui;

import static com.selnorio.sfdc.export.ui.NotesScreensKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

class NotesExportPanelTest {

    @TempDir Path home;
    SalesforceStandIn standIn;

    @BeforeEach void start() throws Exception {
        System.setProperty("sfdc.exporter.home", home.toString());
        standIn = SalesforceStandIn.start(0, home.resolve("outbox.jsonl"));
    }

    @AfterEach void stop() throws Exception {
        closeWindows();
        standIn.stop();
        System.clearProperty("sfdc.exporter.home");
    }

    /** Export Notes for Account: both kinds of note of Account's records, none of a Contact's, in each format and mode. */
    @ParameterizedTest
    @CsvSource({"txtRadio, txt, individualFilesRadio", "pdfRadio, pdf, individualFilesRadio", "docRadio, docx, individualFilesRadio",
                "txtRadio, txt, mergedRadio", "pdfRadio, pdf, mergedRadio", "docRadio, docx, mergedRadio"})
    void exportsOnlyTheChosenObjectsNotes(String format, String ext, String mode) throws Exception {
        SalesforceClient client = login(standIn);
        JobScheduler scheduler = new JobScheduler();
        NotesExportPanel panel = onEdt(() -> new NotesExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        // Specific Object is chosen first, so the Account pick applies to a single object.
        onEdt(() -> { click(panel, "specificObjectRadio"); return null; });
        pick(panel, "objectList", "Account");
        onEdt(() -> {
            // format and mode are control field names taken from the CsvSource row, and ext is the
            // file extension that format writes.
            click(panel, format);
            click(panel, mode);
            ((JTextField) control(panel, "outputDirField")).setText(home.resolve("out").toString());
            click(panel, "exportButton");
            return null;
        });

        JobRun run = awaitRun(scheduler);
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        assertEquals("Notes", run.jobTypeName);
        Map<String, String> files = readTree(Path.of(run.outputDirectory));
        // All contents are joined so a body is found whichever file holds it, which works for both
        // merged and individual mode.
        String all = String.join("\n", files.values());
        for (String body : List.of("3-year renewal", "Globex plant", "Agreed scope", "send the pricing sheet"))
            assertTrue(all.contains(body), body + " in " + files.keySet());
        // The "10am" text belongs to a Contact's note, so finding it would show notes of other
        // objects leaking in.
        assertFalse(all.contains("10am"), "a Contact's note is left out");
        // Merged mode writes files named Note_ plus the record name, a repeated name getting a "
        // (1)" suffix; individual mode names each file by its note title.
        List<String> expected = mode.equals("mergedRadio")
                ? List.of("Note_Acme Corp", "Note_Acme Corp (1)", "Note_Globex Energy", "Note_Initech Retail")
                : List.of("Follow-up call", "Kickoff meeting", "Renewal terms", "Site visit");
        // Both sides are TreeSets, so the comparison ignores order and a failure lists names
        // sorted.
        assertEquals(new TreeSet<>(expected.stream().map(n -> "Notes/" + n + "." + ext).toList()), new TreeSet<>(files.keySet()));
        if (mode.equals("mergedRadio"))
            assertTrue(all.contains("Renewal terms") && all.contains("Kickoff meeting"), "merged files carry the titles");
        // Every PDF file must begin with the %PDF header.
        if (ext.equals("pdf")) assertTrue(files.values().stream().allMatch(t -> t.startsWith("%PDF")));
    }

    /** A Title filter with Account chosen narrows both kinds of note of Account's records, not the Accounts;
     *  once All Objects is chosen again the filter section is disabled and its rows are left out. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aNoteFilterNarrowsTheChosenObjectsNotes(boolean thenAllObjects) throws Exception {
        SalesforceClient client = login(standIn);
        JobScheduler scheduler = new JobScheduler();
        NotesExportPanel panel = onEdt(() -> new NotesExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        onEdt(() -> { click(panel, "specificObjectRadio"); return null; });
        pick(panel, "objectList", "Account");
        onEdt(() -> {
            NotesExportPanel.FilterCondition c = new NotesExportPanel.FilterCondition();
            // The FieldInfo is built by hand with the operators the panel offers for string
            // fields.
            c.field = new NotesExportPanel.FieldInfo("Title", "Title", "string", NotesExportPanel.FieldInfo.operatorsFor("string"));
            c.operator = "Contains";
            // Contains "n" keeps the Account titles that have an n, Renewal terms and Kickoff
            // meeting, and drops Follow-up call and Site visit.
            c.value = "n";
            panel.filterModel.rows.add(c);
            // Switching back to All Objects disables the filter section, so the row just added
            // must be left out.
            if (thenAllObjects) click(panel, "allObjectsRadio");
            ((JTextField) control(panel, "outputDirField")).setText(home.resolve("out").toString());
            click(panel, "exportButton");
            return null;
        });

        JobRun run = awaitRun(scheduler);
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        // With All Objects, five notes are exported, including titles without an n, which shows
        // the filter row was ignored.
        assertEquals(thenAllObjects
                ? Set.of("Notes/Call notes.txt", "Notes/Follow-up call.txt", "Notes/Kickoff meeting.txt", "Notes/Renewal terms.txt", "Notes/Site visit.txt")
                : Set.of("Notes/Renewal terms.txt", "Notes/Kickoff meeting.txt"),
                readTree(Path.of(run.outputDirectory)).keySet());
    }
}
