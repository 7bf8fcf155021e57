/*
 * End-to-end tests that start the real application with the sfdc.exporter.home system property set
 * to a JUnit temporary folder. The first saves a connection, launches Main, polls for the visible
 * window, logs in over SOAP against a SalesforceStandIn server and builds the dashboard on the
 * event thread to check its tabs and log list. The second checks that the Logs tab shows the last
 * file chosen when two background reads overlap. Both clear the property in finally so later tests
 * do not inherit the folder, and find locates components by type.
 */
package com.selnorio.sfdc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnorio.sfdc.export.ConnectionStore;
import com.selnorio.sfdc.export.LicenseManager;
import com.selnorio.sfdc.export.ui.LogViewerPanel;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.ui.ConnectionPanel;
import com.selnorio.sfdc.util.LicenseStore;

import standin.SalesforceStandIn;

class MainTest {

    @TempDir Path home;

    /** The program opens on the Connections screen with the saved connections; a login builds the dashboard's tabs,
     *  whose Logs tab lists the log but not its handler's lock file. */
    @Test void startsOnConnectionsThenBuildsTheDashboard() throws Exception {
        // FileUtils.getAppHomeDir reads this property on every call, so it must be set before the
        // store and Main touch any files.
        System.setProperty("sfdc.exporter.home", home.toString());
        // Turning logging on makes the app write a log file, which the Logs tab is then expected
        // to list.
        Files.writeString(home.resolve("app.json"), "{\"logging_enabled\": true}");
        // This flag lives in the per-user Preferences store, not in the temporary home, so it
        // outlives the test.
        Preferences.userNodeForPackage(ConnectionPanel.class).putBoolean("app.first.launch", false);
        // The saved connection takes its instance URL from standIn.url(), so it points at whatever
        // address this server got.
        SalesforceStandIn standIn = SalesforceStandIn.start(0, home.resolve("outbox.jsonl"));
        try {
            Connection saved = new Connection();
            saved.id = "conn-1";
            saved.label = "Acme stand-in";
            saved.username = "alice@acme.example";
            saved.instanceUrl = standIn.url();
            saved.authType = Connection.AuthType.USERNAME_PASSWORD;
            new ConnectionStore().save(saved);

            Main.main(new String[0]);
            JFrame frame = null;
            for (int i = 0; i < 100 && frame == null; i++) {
                Thread.sleep(100);
                // Polls up to 100 times at 100 ms, about ten seconds, because the window may
                // become visible only after main returns.
                for (Frame f : Frame.getFrames())
                    if (f instanceof JFrame jf && jf.isVisible()) frame = jf;
            }
            assertNotNull(frame, "no main window");
            // The connections screen is installed as the frame's content pane itself, not nested
            // inside it.
            assertInstanceOf(ConnectionPanel.class, frame.getContentPane());
            JList<?> list = find(frame.getContentPane(), JList.class);
            assertEquals("Acme stand-in", ((Connection) list.getModel().getElementAt(0)).label);

            SalesforceClient client = new SalesforceClient(saved);
            client.loginWithSoap("alice@acme.example", "alicePass1", "ALICETOKEN");
            JFrame window = frame;
            List<String> titles = new ArrayList<>(), logs = new ArrayList<>();
            // Builds the dashboard and reads its tabs in one event-thread task so the reads see
            // the finished UI; checked exceptions are wrapped because a Runnable cannot throw
            // them, and invokeAndWait then reports them as an InvocationTargetException.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    Main.showDashboard(window, client, new LicenseManager(LicenseStore.getInstance()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                JTabbedPane tabs = find(window.getContentPane(), JTabbedPane.class);
                for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
                // Takes the last tab as the Logs tab and its first combo box as the list of log
                // files.
                JComboBox<?> files = find(tabs.getComponentAt(tabs.getTabCount() - 1), JComboBox.class);
                for (int i = 0; i < files.getItemCount(); i++) logs.add(files.getItemAt(i).toString());
                window.dispose();
            });
            assertEquals(List.of("Bulk Download", "Via CSV", "Via List Views", "From Records", "Notes",
                    "Enhanced Notes", "Notes / Excel Export", "Rich Text Images",
                    "Static Resources / Documents", "Job History", "Logs"), titles);
            assertEquals(List.of("sfdc-exporter.log.0"), logs);
        } finally {
            standIn.stop();
            Logger root = Logger.getLogger("");
            // Removes and closes every FileHandler on the root logger so the log file is released
            // and later tests do not keep writing into this temporary folder.
            for (Handler h : root.getHandlers()) if (h instanceof FileHandler) { root.removeHandler(h); h.close(); }
            System.clearProperty("sfdc.exporter.home");
        }
    }

    /** The Logs tab shows the chosen file, even when the read of the file selected before it ends later. */
    @Test void logsTabKeepsTheChosenFileWhenAnEarlierReadEndsLast() throws Exception {
        System.setProperty("sfdc.exporter.home", home.toString());
        try {
            // A folder named a.log shows up as a log entry, but reading it fails; selecting index
            // 1 (b.log) right after construction starts a second read while the first is still
            // running.
            Files.createDirectories(home.resolve("logs/a.log"));   // a folder: its read fails after the retries
            Files.writeString(home.resolve("logs/b.log"), "second log");
            LogViewerPanel[] panel = new LogViewerPanel[1];
            SwingUtilities.invokeAndWait(() -> {
                panel[0] = new LogViewerPanel();
                find(panel[0], JComboBox.class).setSelectedIndex(1);
            });
            // A fixed pause gives both background reads time to end; no completion signal is
            // polled.
            Thread.sleep(1500);
            String[] shown = new String[2];
            SwingUtilities.invokeAndWait(() -> {
                shown[0] = find(panel[0], JTextArea.class).getText();
                // The status label is whichever component sits in the SOUTH slot of the panel's
                // BorderLayout.
                shown[1] = ((JLabel) ((BorderLayout) panel[0].getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText();
            });
            assertEquals("second log", shown[0]);
            assertTrue(shown[1].startsWith("File: b.log"), shown[1]);
        } finally {
            System.clearProperty("sfdc.exporter.home");
        }
    }

    /**
     * Depth-first search returning the first match in component order, or null when none exists;
     * callers dereference the result directly, so a missing component shows up as a
     * NullPointerException.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container box)
            for (Component child : box.getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        return null;
    }
}
