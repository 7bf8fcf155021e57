package com.selnorio.sfdc.export.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

class ResourceExportPanelTest {

    @TempDir Path home;
    SalesforceStandIn standIn;

    @BeforeEach void start() throws Exception {
        System.setProperty("sfdc.exporter.home", home.toString());
        standIn = SalesforceStandIn.start(0, home.resolve("outbox.jsonl"));
    }

    @AfterEach void stop() {
        standIn.stop();
        System.clearProperty("sfdc.exporter.home");
    }

    /** Start Export with one filter row: the matching bodies land under their names, the rest stay out, the run and its bytes are recorded. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "Static Resources | CacheControl | Public | StaticResource/styles.css=styles.css;StaticResource/app.js=app.js",
        "Documents        | Type         | txt    | Document/Marketing/Brand guide.txt=brand-guide.txt;Document/Legal/Retention policy.txt=policy.txt"})
    void startExportWritesOnlyTheFilteredBodies(String choice, String field, String value, String expected) throws Exception {
        // Each case gives the source button text, the filter field, the raw value and
        // "outputPath=blobName" pairs split on ';'. Because '|' is the CSV delimiter, ';' and '='
        // stay inside the last column.
        Connection c = new Connection();
        c.instanceUrl = standIn.url();
        SalesforceClient client = new SalesforceClient(c);
        client.loginWithSoap("alice@acme.example", "alicePass1", "ALICETOKEN");
        JobScheduler scheduler = new JobScheduler();
        ResourceExportPanel panel = onEdt(() -> new ResourceExportPanel(client, new ExportJobRunner(client), scheduler, "conn-1"));
        // Buttons are found by their text, so choice must match the source button's label exactly.
        onEdt(() -> { button(panel, choice).doClick(); return null; });

        // The field list loads after the choice, so this waits for the FieldInfo with the given
        // API name.
        ResourceExportPanel.FieldInfo info = await(() -> onEdt(() -> {
            for (int i = 0; i < panel.fieldListModel.getSize(); i++)
                if (panel.fieldListModel.getElementAt(i).apiName.equals(field)) return panel.fieldListModel.getElementAt(i);
            return null;
        }));
        // The row is added and Start Export is clicked in one event-thread task, so no other UI
        // event runs between the two.
        onEdt(() -> {
            ResourceExportPanel.FieldRow row = new ResourceExportPanel.FieldRow();
            row.field = info;
            row.rawValue = value;
            panel.fieldModel.rows.add(row);
            button(panel, "Start Export").doClick();
            return null;
        });

        // Only one manual run is started, so the first MANUAL history entry is this one.
        JobRun run = await(() -> scheduler.getHistoryBySource("MANUAL").stream().findFirst().orElse(null));
        assertEquals(choice, run.jobTypeName);
        // The run's error message becomes the failure text if the status is not SUCCESS.
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        Path runDir;
        // Takes the first folder under exports as the run's output, since this is the only run in
        // the fresh home.
        try (Stream<Path> dirs = Files.list(home.resolve("exports"))) { runDir = dirs.findFirst().orElseThrow(); }
        String[] pairs = expected.split(";");
        long bytes = 0;
        for (String pair : pairs) {
            // For example, "StaticResource/styles.css=styles.css" means the run folder's
            // StaticResource/styles.css must equal stubs/data/blobs/styles.css byte for byte.
            String[] p = pair.split("=");
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/blobs", p[1])), Files.readAllBytes(runDir.resolve(p[0])), p[0]);
            bytes += Files.size(runDir.resolve(p[0]));
        }
        // bytesTransferred must equal the summed sizes of the expected files.
        assertEquals(bytes, run.bytesTransferred, "the run records the bytes written");
        try (Stream<Path> files = Files.walk(runDir)) {
            // The number of regular files must match the number of pairs, so no record outside the
            // filter was written.
            assertEquals(pairs.length, files.filter(Files::isRegularFile).count(), "only the filtered records are written");
        }
    }

    /** A describe that fails (here: nothing answers at the org's address) is shown, and the field list stays empty. */
    @Test
    void aFailedFieldLoadIsShown() throws Exception {
        Connection c = new Connection();
        // The port was free a moment earlier and was closed again, so the describe has nothing to
        // connect to.
        c.instanceUrl = "http://127.0.0.1:" + freePort();
        SalesforceClient client = new SalesforceClient(c);
        ResourceExportPanel panel = onEdt(() -> new ResourceExportPanel(client, new ExportJobRunner(client), new JobScheduler(), "conn-1"));
        // Waits for a showing dialog titled "Error", closes it and keeps its option pane for the
        // checks below.
        JOptionPane shown = await(() -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && "Error".equals(d.getTitle())) {
                    JOptionPane pane = (JOptionPane) d.getContentPane().getComponent(0);
                    d.dispose();
                    return pane;
                }
            return null;
        }));
        assertTrue(shown.getMessage().toString().startsWith("Could not load the fields of StaticResource:"), shown.getMessage().toString());
        // The failed load leaves fieldListModel empty.
        assertEquals(0, (int) onEdt(panel.fieldListModel::getSize));
    }

    private static int freePort() throws Exception {
        // Opening on port 0 gets a free port from the system; the socket closes on return, so
        // nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = task.call(); } catch (Exception e) { error[0] = e; }
        });
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 300; i++) {
            T t = probe.call();
            // Unlike the kit's await, only null means "not yet".
            if (t != null) return t;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search of the container tree for a button with exactly this text; returns null
     * if none matches.
     */
    private static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (c instanceof Container k) {
                AbstractButton b = button(k, text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
