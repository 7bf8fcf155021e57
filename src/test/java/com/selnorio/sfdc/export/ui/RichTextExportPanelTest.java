package com.selnorio.sfdc.export.ui;

import static com.selnorio.sfdc.export.ui.NotesScreensKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

class RichTextExportPanelTest {

    /**
     * Output prefix for the Acme account: the record Id, then the field's API name, then the file.
     */
    private static final String ACME = "001000000000001AAA/Description__c/";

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

    /** Account.Description__c of the Accounts whose name does not contain "Initech": its images, or the field as PDF. */
    @ParameterizedTest
    @ValueSource(strings = {"imagesOnlyRadio", "pdfRadio"})
    void exportsTheRichTextFieldOfTheFilteredRecords(String mode) throws Exception {
        SalesforceClient client = login(standIn);
        JobScheduler scheduler = new JobScheduler();
        RichTextExportPanel panel = onEdt(() -> new RichTextExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        pick(panel, "objectList", "Account");
        // Both the field checkboxes and the filter field options load after the pick, so the test
        // waits for both.
        await(() -> onEdt(() -> !panel.fieldCheckBoxes.isEmpty() && panel.fieldOptionsModel.getSize() > 0));
        onEdt(() -> {
            // Each checkbox carries its field's API name as the client property "apiName".
            panel.fieldCheckBoxes.stream().filter(cb -> "Description__c".equals(cb.getClientProperty("apiName")))
                    .forEach(cb -> cb.setSelected(true));
            RichTextExportPanel.FilterRow row = new RichTextExportPanel.FilterRow();
            // The filter row uses the loaded FieldOption for Name, found by its API name.
            for (int i = 0; i < panel.fieldOptionsModel.getSize(); i++)
                if (panel.fieldOptionsModel.getElementAt(i).apiName.equals("Name")) row.field = panel.fieldOptionsModel.getElementAt(i);
            row.operator = "Does Not Contain";
            row.value = "Initech";
            panel.filterModel.rows.add(row);
            // mode is a radio button's field name, so the same test runs once for each output
            // mode.
            click(panel, mode);
            ((JTextField) control(panel, "outputDirField")).setText(home.resolve("out").toString());
            click(panel, "startExportButton");
            return null;
        });

        JobRun run = awaitRun(scheduler);
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        // Both modes record the run under the type name "Rich Text Images".
        assertEquals("Rich Text Images", run.jobTypeName);
        Map<String, String> files = readTree(Path.of(run.outputDirectory));
        if (mode.equals("imagesOnlyRadio")) {
            // Images mode writes exactly Acme's two images, named image_1 and image_2, each equal
            // to its stub blob.
            assertEquals(Map.of(ACME + "image_1.png", blob("rta-chart.png"), ACME + "image_2.png", blob("rta-team.png")), files);
        } else {
            // PDF mode writes one export.pdf for each remaining record, here records ...001 and
            // ...002.
            assertEquals(Set.of(ACME + "export.pdf", "001000000000002AAA/Description__c/export.pdf"), files.keySet());
            String acme = files.get(ACME + "export.pdf");
            // Acme's PDF holds the field's text and at least one image XObject.
            assertTrue(acme.startsWith("%PDF") && acme.contains("Quarterly chart") && acme.contains("/Subtype /Image"));
        }
    }

    /** When the objects can't be listed (here the org can't be reached) the Object Scope section says so. */
    @Test
    void saysWhenTheObjectsCannotBeListed() throws Exception {
        SalesforceClient client = login(standIn);
        standIn.stop();
        RichTextExportPanel panel = onEdt(() -> new RichTextExportPanel(client, new ExportJobRunner(client), new JobScheduler(), "conn-1"));
        // Passes once some label's text begins with the "Failed to load objects: " prefix.
        assertNotNull(await(() -> onEdt(() -> label(panel, "Failed to load objects: "))));
    }

    /** The first label under the component whose text starts with the prefix, or null. */
    private static JLabel label(java.awt.Container c, String prefix) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JLabel l && l.getText() != null && l.getText().startsWith(prefix)) return l;
            JLabel found = child instanceof java.awt.Container box ? label(box, prefix) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static String blob(String name) throws Exception {
        // Read as Latin-1 to match readTree, so image bytes compare equal as strings.
        return new String(Files.readAllBytes(Path.of("stubs/data/blobs", name)), StandardCharsets.ISO_8859_1);
    }

    /** The field as PDF: inline bold in bold, bullets as bullets, self-closed breaks, headings wrapped inside the page. */
    @org.junit.jupiter.api.Test
    void pdfShowsBoldBulletsAndBreaksAndWrapsHeadingsToThePage() throws Exception {
        String heading = "Renewal plan for the whole Globex group of companies and partners in every region";
        // The first paragraph equals the stub text that exportGlobexPdf replaces. It is followed
        // by a list, three line-break forms (one with a newline inside the tag) and a long h1.
        String pdf = exportGlobexPdf("<p>Partner since 2021. <b>No images.</b></p><ul><li>Pipelines</li></ul>"
                + "<p>Line one<br/>Line two<br\n/>Line three</p><h1>" + heading + "</h1>");

        // The plain sentence is set in /F1 at 11 points, and the bold one follows directly in /F2
        // at 11 points, in the next text object.
        assertTrue(java.util.regex.Pattern.compile("/F1 11 Tf [^(]*\\(Partner since 2021\\.\\) Tj ET\nBT /F2 11 Tf [^(]*"
                + "\\(No images\\.\\)").matcher(pdf).find(), pdf);
        assertTrue(pdf.contains("(\u0095 Pipelines)"), pdf);   // WinAnsiEncoding's bullet
        // Each line break starts a new text line, so each part is its own string.
        assertTrue(pdf.contains("(Line one)") && pdf.contains("(Line two)") && pdf.contains("(Line three)"), pdf);
        // Every /F2 run at 18 points is a heading line. Joining them with single spaces must give
        // the heading back, so wrapping broke only between words.
        java.util.List<String> lines = java.util.regex.Pattern.compile("/F2 18 Tf [^(]*\\((.*)\\) Tj").matcher(pdf)
                .results().map(r -> r.group(1)).toList();
        assertEquals(heading, String.join(" ", lines));
        // At 18 points a line may hold at most 55 characters, since 55 × 18 = 990 = 90 × 11.
        for (String ln : lines) assertTrue(ln.length() * 18 <= 90 * 11, ln);   // no wider than a full 11pt body line
    }

    /** Exports Account.Description__c as PDF from a stand-in whose Globex holds the given HTML; returns Globex's PDF. */
    private String exportGlobexPdf(String html) throws Exception {
        standIn.stop();
        Path src = Path.of("stubs/data"), data = home.resolve("data");
        try (var files = Files.walk(src)) {
            // Files.walk lists each folder before its contents, so copying the root first creates
            // data, then each subfolder before its files.
            for (Path p : files.toList()) Files.copy(p, data.resolve(src.relativize(p).toString()));
        }
        Path set = data.resolve("dataset.json");
        // The HTML is JSON-quoted and its outer quotes are stripped, so it can replace the old
        // text inside the dataset's JSON string.
        Files.writeString(set, Files.readString(set).replace("<p>Partner since 2021. <b>No images.</b></p>",
                org.json.JSONObject.quote(html).replaceAll("^\"|\"$", "")));
        System.setProperty("standin.data", data.toString());
        try { standIn = SalesforceStandIn.start(0, home.resolve("outbox.jsonl")); } finally { System.clearProperty("standin.data"); }

        SalesforceClient client = login(standIn);
        JobScheduler scheduler = new JobScheduler();
        RichTextExportPanel panel = onEdt(() -> new RichTextExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        pick(panel, "objectList", "Account");
        // Only the checkboxes are awaited here because no filter row is added.
        await(() -> onEdt(() -> !panel.fieldCheckBoxes.isEmpty()));
        onEdt(() -> {
            panel.fieldCheckBoxes.stream().filter(cb -> "Description__c".equals(cb.getClientProperty("apiName")))
                    .forEach(cb -> cb.setSelected(true));
            click(panel, "pdfRadio");
            ((JTextField) control(panel, "outputDirField")).setText(home.resolve("out").toString());
            click(panel, "startExportButton");
            return null;
        });
        JobRun run = awaitRun(scheduler);
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        // Globex is record 001000000000002AAA; only its PDF text is returned.
        return readTree(Path.of(run.outputDirectory)).get("001000000000002AAA/Description__c/export.pdf");
    }
}
