/*
 * Starts the desktop exporter and swaps its window from the Connections screen to a per-org
 * dashboard after login. main sets a JVM networking property, the look and feel, optional file
 * logging and usage tracking, then creates the licence manager, connection store and the single
 * static scheduler before building the frame on the Swing event thread. The ConnectionPanel's
 * login callback calls showDashboard, which builds the export tabs with fresh runners from
 * runner(), links folder choices between tabs, and re-points the shared scheduler at the new
 * client. setupLogging and restart are standalone static utilities.
 */
package com.selnorio.sfdc;

import com.formdev.flatlaf.FlatLightLaf;
import com.selnorio.sfdc.export.ConnectionStore;
import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export.LicenseManager;
import com.selnorio.sfdc.export.UsageTracker;
import com.selnorio.sfdc.export.ui.EnhancedNotesExportPanel;
import com.selnorio.sfdc.export.ui.ExportPanel;
import com.selnorio.sfdc.export.ui.CsvExportPanel;
import com.selnorio.sfdc.export.ui.ListViewExportPanel;
import com.selnorio.sfdc.export.ui.RecordExportPanel;
import com.selnorio.sfdc.export.ui.ResourceExportPanel;
import com.selnorio.sfdc.export.ui.JobListPanel;
import com.selnorio.sfdc.export.ui.LogViewerPanel;
import com.selnorio.sfdc.export.ui.NotesExportPanel;
import com.selnorio.sfdc.export.ui.NotesExcelExportPanel;
import com.selnorio.sfdc.export.ui.RichTextExportPanel;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.mail.EmailService;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.ConnectionPanel;
import com.selnorio.sfdc.ui.SettingsDialog;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.FileUtils;
import com.selnorio.sfdc.util.LicenseStore;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Entry point: creates the stores, the licence manager and the scheduler, and shows the
 * Connections screen; a login replaces it with the dashboard of export screens for that org.
 */
public final class Main {

    /**
     * Records logged here reach the root logger's handlers, including the file handler once
     * setupLogging has run.
     */
    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    /**
     * Current file handler on the root logger, kept so a later setupLogging call can remove and
     * close it before adding a new one; only touched inside the synchronized setupLogging.
     */
    private static FileHandler logHandler;
    /**
     * One scheduler per process, created in main before the frame exists; every dashboard built by
     * showDashboard reuses it and overwrites its runner, notifier and refresh callback.
     */
    private static JobScheduler scheduler;
    /**
     * Set on the first showDashboard call so saved jobs are loaded into the scheduler once per
     * process, not again after each later login.
     */
    private static boolean jobsLoaded;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // Let the HTTP clients answer a proxy's Basic challenge for HTTPS tunnels too (read once, before any client)
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        FlatLightLaf.setup();
        LicenseStore store = LicenseStore.getInstance();
        // File logging is attached before the tracker, licence manager, connection store and
        // scheduler are created, so log records from their setup can reach the file.
        if (store.isLoggingEnabled()) setupLogging();
        UsageTracker.initialize(store.getActivationId(), "1.0.0");
        LicenseManager licenseManager = new LicenseManager(store);
        ConnectionStore connectionStore = new ConnectionStore();
        scheduler = new JobScheduler();

        // The frame and its panels are built on the event dispatch thread; the licence manager and
        // connection store created above are captured by the lambda.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("SFDC File Exporter");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(1280, 860);
            frame.setLocationRelativeTo(null);
            // On a successful login the panel passes the SalesforceClient to this callback, which
            // replaces this same frame's content with the dashboard.
            frame.setContentPane(new ConnectionPanel(connectionStore, licenseManager,
                    client -> showDashboard(frame, client, licenseManager)));
            frame.setVisible(true);
        });
    }

    /** Replaces the window's content with the export screens for the logged-in org. */
    static void showDashboard(JFrame frame, SalesforceClient client, LicenseManager licenseManager) {
        // The connection's settings id is handed to every panel; each runner(...) call builds a
        // separate ExportJobRunner, so every tab holds its own instance.
        String id = client.settings.id;
        ExportPanel bulk = new ExportPanel(client, runner(client, licenseManager), scheduler, id);
        CsvExportPanel csv = new CsvExportPanel(client, runner(client, licenseManager), scheduler, id);
        RecordExportPanel records = new RecordExportPanel(client, runner(client, licenseManager), scheduler, id);
        NotesExportPanel notes = new NotesExportPanel(client, runner(client, licenseManager), scheduler, id);
        EnhancedNotesExportPanel enhancedNotes = new EnhancedNotesExportPanel(client, runner(client, licenseManager), scheduler, id);
        NotesExcelExportPanel notesExcel = new NotesExcelExportPanel(client, runner(client, licenseManager), scheduler, id);
        JobListPanel history = new JobListPanel(client, runner(client, licenseManager), scheduler, id);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(new Font("Tahoma", Font.PLAIN, 13));
        tabs.addTab("Bulk Download", bulk);
        tabs.addTab("Via CSV", csv);
        tabs.addTab("Via List Views", new ListViewExportPanel(client, runner(client, licenseManager), scheduler, id));
        tabs.addTab("From Records", records);
        tabs.addTab("Notes", notes);
        tabs.addTab("Enhanced Notes", enhancedNotes);
        tabs.addTab("Notes / Excel Export", notesExcel);
        tabs.addTab("Rich Text Images", new RichTextExportPanel(client, runner(client, licenseManager), scheduler, id));
        tabs.addTab("Static Resources / Documents", new ResourceExportPanel(client, runner(client, licenseManager), scheduler, id));
        tabs.addTab("Job History", history);
        // Failing to read the logging flag only leaves out the Logs tab and writes a warning; the
        // rest of the dashboard is still built.
        try {
            if (LicenseStore.getInstance().isLoggingEnabled()) tabs.addTab("Logs", new LogViewerPanel());
        } catch (Exception e) {
            LOG.warning("Could not read the logging setting: " + e.getMessage());
        }
        // Job History reloads whenever its tab becomes selected, so runs saved from other tabs
        // show up without a manual refresh.
        tabs.addChangeListener(e -> {
            if (tabs.getSelectedComponent() == history) history.reload();
        });

        // A folder chosen on Bulk Download or From Records becomes the other screens' folder
        Consumer<String> shareFolder = dir -> {
            csv.setOutputDirectory(dir);
            notes.setOutputDirectory(dir);
            enhancedNotes.setOutputDirectory(dir);
            notesExcel.setOutputDirectory(dir);
        };
        // Only Bulk Download and From Records publish folder choices; the list-view, rich-text and
        // resource tabs are not in shareFolder and keep their own folders.
        bulk.outputDirListeners.add(shareFolder);
        records.folderListeners.add(shareFolder);

        // These fields are overwritten on every login, so scheduled jobs run through yet another
        // fresh runner, notify through an EmailService for the most recently shown client, and
        // refresh the history tab built here.
        scheduler.runner = runner(client, licenseManager);
        scheduler.notifier = new EmailService(client);
        scheduler.uiRefreshCallback = history::reload;
        // On later logins only the runner, notifier and callback change; jobs loaded by the first
        // dashboard stay in the scheduler.
        if (!jobsLoaded) {
            jobsLoaded = true;
            scheduler.loadJobs();
        }

        JLabel org = new JLabel(client.settings.orgName + "  ·  " + client.settings.userName);
        org.setFont(new Font("Tahoma", Font.BOLD, 14));
        org.setForeground(Color.decode("#212529"));
        StyledButton settings = new StyledButton("Settings", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        // A new SettingsDialog is built on each click, owned by the main frame.
        settings.addActionListener(e -> new SettingsDialog(frame, client, licenseManager).show());
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.decode("#dee2e6")),
                BorderFactory.createEmptyBorder(10, 16, 10, 16)));
        header.add(org, BorderLayout.WEST);
        header.add(settings, BorderLayout.EAST);

        JPanel dashboard = new JPanel(new BorderLayout());
        dashboard.add(header, BorderLayout.NORTH);
        dashboard.add(tabs, BorderLayout.CENTER);
        // Swapping the content pane needs revalidate to lay out the new component tree and repaint
        // to draw it in place of the Connections screen.
        frame.setContentPane(dashboard);
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Builds an unshared runner for the client and attaches the licence manager as its licence
     * provider.
     */
    private static ExportJobRunner runner(SalesforceClient client, LicenseManager licenseManager) {
        ExportJobRunner runner = new ExportJobRunner(client);
        runner.licenseProvider = licenseManager;
        return runner;
    }

    /** Logs to rotating files in the app home's logs folder; safe to call again. */
    public static synchronized void setupLogging() {
        try {
            Path dir = FileUtils.getAppHomeDir().resolve("logs");
            Files.createDirectories(dir);
            Logger root = Logger.getLogger("");
            // On a repeat call the previous handler is detached and closed first, so the root
            // logger never holds two file handlers from this method and the old file is released.
            if (logHandler != null) {
                root.removeHandler(logHandler);
                logHandler.close();
            }
            // Rotates at 5_000_000 bytes across 5 files and appends to the existing log, so
            // records from earlier runs are kept.
            logHandler = new FileHandler(dir.resolve("sfdc-exporter.log").toString(), 5_000_000, 5, true);
            logHandler.setFormatter(new SimpleFormatter());
            root.addHandler(logHandler);
            // Loggers without a level of their own then pass INFO and above and drop finer
            // records.
            root.setLevel(Level.INFO);
        } catch (Exception e) {
            // Any failure, such as an unwritable app home folder, only logs a warning; the program
            // goes on without a new file handler.
            LOG.warning("Could not set up file logging: " + e.getMessage());
        }
    }

    /** Starts the program anew in a new process and ends this one. */
    public static void restart() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        List<String> command = new ArrayList<>();
        // Uses the current process's launch command when the platform reports it, otherwise the
        // java binary under java.home.
        command.add(info.command().orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Reported arguments are reused as they are; when none are reported the command gets only
        // the class path and this class, so other launch options are not carried over.
        info.arguments().ifPresentOrElse(a -> command.addAll(List.of(a)), () -> command.addAll(
                List.of("-cp", System.getProperty("java.class.path"), Main.class.getName())));
        try {
            // The child shares this process's console streams; this process exits with status 0
            // only after start succeeds, and on failure it keeps running and logs a warning.
            new ProcessBuilder(command).inheritIO().start();
            System.exit(0);
        } catch (Exception e) {
            LOG.warning("Could not restart: " + e.getMessage());
        }
    }
}
