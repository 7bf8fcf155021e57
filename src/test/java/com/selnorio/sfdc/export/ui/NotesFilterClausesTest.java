package com.selnorio.sfdc.export.ui;

import static com.selnorio.sfdc.export.ui.NotesScreensKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

/** The WHERE clause each notes / rich-text screen builds from its filter rows and filter logic. */
class NotesFilterClausesTest {

    /** field, type, operator, value → the clause every builder writes. */
    private static final String[][] ROWS = {
        {"Name", "string", "Equals", "O'Brien", "Name = 'O\\'Brien'"},
        {"Name", "string", "Not Equals", "Acme", "Name != 'Acme'"},
        {"Name", "string", "Contains", "Acme", "Name LIKE '%Acme%'"},
        {"Name", "string", "Does Not Contain", "Acme", "NOT Name LIKE '%Acme%'"},
        {"Name", "string", "Starts With", "Ac", "Name LIKE 'Ac%'"},
        {"NumberOfEmployees", "int", "Greater or Equal", "25", "NumberOfEmployees >= 25"},
        {"Active__c", "boolean", "Equals", "true", "Active__c = true"},
        {"CustomerSince__c", "date", "Less Than", "2020-01-01", "CustomerSince__c < 2020-01-01"},
        {"Industry", "picklist", "IN", "Energy;Retail", "Industry IN ('Energy', 'Retail')"},
        {"OwnerId", "reference", "Not Equals", "005000000000001AAA", "OwnerId != '005000000000001AAA'"},
    };
    /** A row with no value yet: left out of the clause, its number kept by the rows after it. */
    private static final String[] BLANK = {"Name", "string", "Equals", "", ""};

    /**
     * Turns a list of rows (field, type, operator, value, expected) and a logic string into the
     * clause a screen produces; assertClauses calls it four times per test.
     */
    interface Builder { String build(List<String[]> rows, String logic) throws Exception; }

    @TempDir Path home;
    SalesforceStandIn standIn;
    SalesforceClient client;
    JobScheduler scheduler;

    @BeforeEach void start() throws Exception {
        System.setProperty("sfdc.exporter.home", home.toString());
        standIn = SalesforceStandIn.start(0, home.resolve("outbox.jsonl"));
        client = login(standIn);
        scheduler = new JobScheduler();
    }

    @AfterEach void stop() throws Exception {
        closeWindows();
        standIn.stop();
        // Cleared so this test's folder does not carry into later tests.
        System.clearProperty("sfdc.exporter.home");
    }

    /** Each operator's clause joined by AND, and numbered rows put into the custom logic. */
    private static void assertClauses(Builder builder) throws Exception {
        // With empty logic, all ten clauses are joined with AND in row order, e.g. "Name =
        // 'O\'Brien' AND Name != 'Acme' AND ...".
        assertEquals(Arrays.stream(ROWS).map(r -> r[4]).collect(Collectors.joining(" AND ")),
                builder.build(List.of(ROWS), ""));
        // Rows are numbered from 1 in list order, so 1, 2 and 3 stand for ROWS[3], ROWS[5] and
        // ROWS[8]. Each number becomes its clause in parentheses, while the logic's own operators
        // and brackets stay.
        assertEquals("(NOT Name LIKE '%Acme%') OR ((NumberOfEmployees >= 25) AND (Industry IN ('Energy', 'Retail')))",
                builder.build(List.of(ROWS[3], ROWS[5], ROWS[8]), "1 OR (2 AND 3)"));
        // BLANK is row 1 and is dropped, yet ROWS[3] and ROWS[5] keep the numbers 2 and 3, so "2
        // OR 3" still picks them.
        assertEquals("(NOT Name LIKE '%Acme%') OR (NumberOfEmployees >= 25)",
                builder.build(List.of(BLANK, ROWS[3], ROWS[5]), "2 OR 3"));
        // With a single row the logic text is ignored, even though it names a row 2 that does not
        // exist.
        assertEquals(ROWS[5][4], builder.build(List.<String[]>of(ROWS[5]), "1 OR 2"), "the hidden logic of one row is not applied");
    }

    /**
     * Counts saves within one test so that each saved job gets its own name.
     */
    private int saves;

    /** Saves the screen's job through its Schedule Export button and returns the saved filter. */
    private String savedFilter(Object panel, String name, String button) throws Exception {
        // For example, "Notes 3 #2" is the second save, of a three-row list. The counter keeps
        // names apart when two calls pass the same row count, as the two three-row lists in
        // assertClauses do.
        String jobName = name + " #" + (++saves);
        // The output folder and job name are set on the event thread before the button is pressed.
        onEdt(() -> {
            ((JTextField) control(panel, "outputDirField")).setText(home.resolve("out").toString());
            ((JTextField) control(panel, "jobNameField")).setText(jobName);
            return null;
        });
        // The screen reports the save in a message box, which clickThroughMessage reads and
        // closes.
        assertTrue(clickThroughMessage(panel, button).contains("saved successfully"));
        // Finds the job by its unique name; orElseThrow fails the test if no such job was saved.
        return scheduler.listJobs().stream().filter(j -> j.jobName.equals(jobName)).findFirst().orElseThrow().filterSoql;
    }

    @Test
    void notesScreen() throws Exception {
        NotesExportPanel panel = onEdt(() -> new NotesExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        // Switches the scope radio before the object is picked from objectList.
        onEdt(() -> { click(panel, "specificObjectRadio"); return null; });
        pick(panel, "objectList", "Account");
        assertClauses((rows, logic) -> {
            onEdt(() -> {
                // Cleared first because the same panel serves all four builds of one test.
                panel.filterModel.rows.clear();
                for (String[] r : rows) {
                    NotesExportPanel.FilterCondition c = new NotesExportPanel.FilterCondition();
                    // Unlike the other screens, this FieldInfo gets its operator list from
                    // operatorsFor for the row's type.
                    c.field = new NotesExportPanel.FieldInfo(r[0], r[0], r[1], NotesExportPanel.FieldInfo.operatorsFor(r[1]));
                    c.operator = r[2];
                    c.value = r[3];
                    panel.filterModel.rows.add(c);
                }
                ((JTextField) control(panel, "filterLogicField")).setText(logic);
                return null;
            });
            return savedFilter(panel, "Notes " + rows.size(), "scheduleButton");
        });
    }

    @Test
    void enhancedNotesScreen() throws Exception {
        EnhancedNotesExportPanel panel = onEdt(() -> new EnhancedNotesExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        onEdt(() -> { click(panel, "specificObjectButton"); return null; });
        pick(panel, "parentList", "Account");
        // Waits until the parent's fields have loaded into parentFieldModel before any save.
        await(() -> onEdt(() -> panel.parentFieldModel.getSize() > 0));
        assertClauses((rows, logic) -> {
            onEdt(() -> {
                panel.filterModel.rows.clear();
                for (String[] r : rows) {
                    EnhancedNotesExportPanel.FilterRow f = new EnhancedNotesExportPanel.FilterRow();
                    f.field = new EnhancedNotesExportPanel.FieldInfo(r[0], r[0], r[1], List.of());
                    f.operator = r[2];
                    f.value = r[3];
                    panel.filterModel.rows.add(f);
                }
                ((JTextField) control(panel, "filterLogicField")).setText(logic);
                return null;
            });
            return savedFilter(panel, "Enhanced " + rows.size(), "scheduleSaveButton");
        });
    }

    @Test
    void richTextScreen() throws Exception {
        RichTextExportPanel panel = onEdt(() -> new RichTextExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        pick(panel, "objectList", "Account");
        // Waits for both the field checkboxes and the filter field options of Account to load.
        await(() -> onEdt(() -> !panel.fieldCheckBoxes.isEmpty() && panel.fieldOptionsModel.getSize() > 0));
        // Ticks the first field before any save.
        onEdt(() -> { panel.fieldCheckBoxes.get(0).setSelected(true); return null; });
        assertClauses((rows, logic) -> {
            onEdt(() -> {
                panel.filterModel.rows.clear();
                for (String[] r : rows) {
                    RichTextExportPanel.FilterRow f = new RichTextExportPanel.FilterRow();
                    f.field = new RichTextExportPanel.FieldOption(r[0], r[0], r[1], List.of());
                    f.operator = r[2];
                    f.value = r[3];
                    panel.filterModel.rows.add(f);
                }
                ((JTextField) control(panel, "filterLogicField")).setText(logic);
                return null;
            });
            return savedFilter(panel, "Rich " + rows.size(), "scheduleButton");
        });
    }

    /** Notes / Excel Export has no saved jobs: its builder is called as its Export button calls it. */
    @Test
    void notesExcelScreen() throws Exception {
        // The builder is private, so it is looked up by name and signature and opened with
        // setAccessible.
        Method build = NotesExcelExportPanel.class.getDeclaredMethod("validateAndBuildFilter", NotesExcelExportPanel.FilterPanelState.class);
        build.setAccessible(true);
        assertClauses((rows, logic) -> {
            NotesExcelExportPanel.FilterPanelState fps = new NotesExcelExportPanel.FilterPanelState();
            fps.filterModel = new NotesExcelExportPanel.FilterTableModel();
            fps.logicField = new JTextField(logic);
            for (String[] r : rows) {
                NotesExcelExportPanel.FilterRow f = new NotesExcelExportPanel.FilterRow();
                f.field = new NotesExcelExportPanel.FieldInfo(r[0], r[0], r[1], List.of());
                f.operator = r[2];
                f.value = r[3];
                fps.filterModel.rows.add(f);
            }
            // Invoking with a null receiver works because the method is static; the result is the
            // clause string.
            return (String) build.invoke(null, fps);
        });
    }
}
