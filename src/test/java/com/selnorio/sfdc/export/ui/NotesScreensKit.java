package com.selnorio.sfdc.export.ui;

import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;

import standin.SalesforceStandIn;

/** Drives the notes and rich-text screens as a person would, for their tests. */
final class NotesScreensKit {

    private NotesScreensKit() { }

    static SalesforceClient login(SalesforceStandIn standIn) throws Exception {
        Connection c = new Connection();
        c.instanceUrl = standIn.url();
        SalesforceClient client = new SalesforceClient(c);
        client.loginWithSoap("alice@acme.example", "alicePass1", "ALICETOKEN");
        return client;
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        // One-element arrays let the lambda hand its result and any exception back to the calling
        // thread.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = task.call(); } catch (Exception e) { error[0] = e; }
        });
        // Rethrown on the test thread so that a failure inside the task fails the test;
        // invokeAndWait itself throws if called from the event thread.
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** Polls until the probe answers something other than null or false. */
    static <T> T await(Callable<T> probe) throws Exception {
        // 300 tries with 100 ms sleeps give up after about 30 seconds.
        for (int i = 0; i < 300; i++) {
            T t = probe.call();
            // Treating Boolean.FALSE like null lets a boolean probe such as "size() > 0" be
            // awaited.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** A screen's own (private) control, by its field name. */
    @SuppressWarnings("unchecked")
    static <T> T control(Object screen, String name) throws Exception {
        // getDeclaredField looks only at the screen's own class, not at its superclasses.
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(screen);
    }

    static void click(Object screen, String name) throws Exception {
        ((AbstractButton) control(screen, name)).doClick();
    }

    /** Selects the "Label (ApiName)" entry of an object list once it has loaded. */
    static void pick(Object screen, String listName, String apiName) throws Exception {
        JList<String> list = control(screen, listName);
        // The list fills in later, so this polls until an entry appears whose extracted API name
        // matches, e.g. "Account" from an entry of the form "Label (Account)".
        String entry = await(() -> onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (apiName.equals(SalesforceClient.extractApiName(list.getModel().getElementAt(i))))
                    return list.getModel().getElementAt(i);
            return null;
        }));
        onEdt(() -> { list.setSelectedValue(entry, true); return null; });
    }

    /** Clicks a button whose action ends in a message box; answers the box and returns its message. */
    static String clickThroughMessage(Object screen, String buttonName) throws Exception {
        AbstractButton b = control(screen, buttonName);
        // Uses invokeLater rather than invokeAndWait because the button's action stays inside its
        // modal message box until the box is closed, so waiting for the click would never return.
        SwingUtilities.invokeLater(b::doClick);
        // A dialog counts only once it is showing and its first content component is a
        // JOptionPane.
        JDialog box = await(() -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JOptionPane) return d;
            return null;
        }));
        String message = onEdt(() -> String.valueOf(((JOptionPane) box.getContentPane().getComponent(0)).getMessage()));
        // Disposing the box lets the click's action carry on.
        onEdt(() -> { box.dispose(); return null; });
        return message;
    }

    /** The first run the scheduler has recorded. */
    static JobRun awaitRun(JobScheduler scheduler) throws Exception {
        // Polls until loadHistory(null) returns at least one run.
        return await(() -> scheduler.loadHistory(null).stream().findFirst().orElse(null));
    }

    /** Every file under the folder, relative path → its text (PDF as Latin-1, DOCX through POI). */
    static Map<String, String> readTree(Path root) throws IOException {
        Map<String, String> texts = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Sorted so the map's order is the same on every run.
            for (Path p : files.filter(Files::isRegularFile).sorted().toList()) {
                // Backslashes become slashes so the keys also match on Windows.
                String name = root.relativize(p).toString().replace('\\', '/');
                if (name.endsWith(".docx")) {
                    try (var doc = new XWPFDocument(Files.newInputStream(p)); var x = new XWPFWordExtractor(doc)) {
                        texts.put(name, x.getText());
                    }
                } else {
                    // Latin-1 maps each byte to one char, so binary files such as PDFs and PNGs
                    // compare byte for byte as strings.
                    texts.put(name, new String(Files.readAllBytes(p), java.nio.charset.StandardCharsets.ISO_8859_1));
                }
            }
        }
        return texts;
    }

    static void closeWindows() throws Exception {
        // Disposes every window, including dialogs left open by a failed test.
        onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
    }
}
