/*
 * RowModel pairs each run source with its RunTableModel and Clear History label, and JobTableModel
 * holds the saved jobs. showRuns is the one place where both are refilled, after which the job
 * buttons are re-evaluated from the current selection. Pause or resume, delete and clear each end
 * with reload so the tables catch up with the scheduler. The constructor has to build both
 * subtabs, including jobTable and the job buttons, before its first reload, because showRuns reads
 * them.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.FileUtils;
import com.selnorio.sfdc.util.LicenseStore;

/**
 * The "Job History" tab.
 *
 * <p>Two subtabs, "Manual Exports" and "Scheduled Jobs", list the saved runs
 * split by their source (JobRun.source "MANUAL" / "SCHEDULED"), newest first.
 * Column 7 holds the run's output folder (JobRun.outputDirectory); clicking it
 * opens the folder (JobHistoryFolderClickListener, JobHistoryFolderHoverListener shows the hand cursor).  A
 * "Clear History" link appears on each subtab when Settings allows history
 * deletion.  The "Scheduled Jobs" subtab also lists the saved jobs with
 * Run Now, Pause / Resume and Delete.
 *
 * <p>The runs are read on a background SwingWorker (JobHistoryLoader), which hands
 * them to showRuns on the Event Dispatch Thread.  The main window sets
 * reload() as JobScheduler.uiRefreshCallback; the tab also reloads whenever
 * it is shown.
 */
public final class JobListPanel extends JPanel {

    /**
     * withZone is required: a pattern with date and time fields cannot format a bare Instant
     * without a zone and throws. Times show in the machine's default zone.
     */
    static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    final JobScheduler scheduler;

    /**
     * The first constructor argument must equal JobRun.source exactly, since showRuns matches on
     * it with equals.
     */
    final RowModel manualRuns = new RowModel("MANUAL", "Manual Exports");
    final RowModel scheduledRuns = new RowModel("SCHEDULED", "Scheduled Jobs");

    // Saved scheduled jobs
    final JobTableModel jobModel = new JobTableModel();
    JTable jobTable;
    StyledButton runNowButton, pauseButton, deleteButton;

    public JobListPanel(SalesforceClient client,
                        ExportJobRunner runner,
                        JobScheduler scheduler,
                        String connectionId) {
        this.scheduler = scheduler;

        setLayout(new BorderLayout(0, 8));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        JTabbedPane subTabs = new JTabbedPane(JTabbedPane.TOP);
        subTabs.setFont(new Font("Tahoma", Font.PLAIN, 15));
        subTabs.setBackground(Color.decode("#f8f9fa"));
        subTabs.addTab("  " + manualRuns.title + "  ", createRunsTab(manualRuns, null));
        subTabs.addTab("  " + scheduledRuns.title + "  ", createRunsTab(scheduledRuns, createJobsSection()));
        add(subTabs, BorderLayout.CENTER);

        // The dashboard shows this panel as a tab: reload each time it is shown
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                reload();
            }
        });
        // The first load happens here; componentShown only fires when the panel changes from
        // hidden to shown.
        reload();
    }

    // ── One subtab: its runs, with the Clear History link ─────────────────

    private JPanel createRunsTab(RowModel rows, JPanel jobsSection) {
        JTable table = new JTable(rows.model);
        styleTable(table);
        table.getColumnModel().getColumn(2).setCellRenderer(new StatusCellRenderer());
        table.getColumnModel().getColumn(7).setCellRenderer(new FolderCellRenderer());
        // One preferred width per RunTableModel column, in column order; the array must not be
        // longer than the table's column count or getColumn throws.
        int[] widths = {140, 130, 110, 190, 190, 170, 90, 270};
        for (int i = 0; i < widths.length; i++) table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        table.addMouseListener(new JobHistoryFolderClickListener(rows, table));
        table.addMouseMotionListener(new JobHistoryFolderHoverListener(rows, table));

        // Shown by showRuns when Settings allows history deletion
        rows.clearLink = new JLabel("<html><a href='#' style='color:#d93025'>Clear History</a></html>");
        rows.clearLink.setFont(new Font("Tahoma", Font.PLAIN, 13));
        rows.clearLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        rows.clearLink.setVisible(false);
        rows.clearLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clears only this subtab's runs, keyed by rows.source.
                clearHistory(rows);
            }
        });
        JPanel linkRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        linkRow.setOpaque(false);
        linkRow.add(rows.clearLink);

        JPanel history = createSection("Run History");
        history.add(linkRow, BorderLayout.NORTH);
        history.add(createScrollPane(table), BorderLayout.CENTER);

        JPanel tab = new JPanel(new BorderLayout(0, 10));
        tab.setBackground(Color.decode("#f8f9fa"));
        tab.setBorder(new EmptyBorder(10, 0, 0, 0));
        // Only the Scheduled Jobs subtab gets a jobs section; the manual one passes null.
        if (jobsSection != null) tab.add(jobsSection, BorderLayout.NORTH);
        tab.add(history, BorderLayout.CENTER);
        return tab;
    }

    // ── Saved scheduled jobs: Run Now, Pause / Resume, Delete ─────────────

    private JPanel createJobsSection() {
        // jobTable has no row sorter, so its selected view row is also the index into
        // jobModel.jobs.
        jobTable = new JTable(jobModel);
        styleTable(jobTable);
        jobTable.getColumnModel().getColumn(3).setCellRenderer(new StatusCellRenderer());
        // Every selection change re-evaluates which job buttons are enabled.
        jobTable.getSelectionModel().addListSelectionListener(e -> updateJobButtons());

        runNowButton = new StyledButton("Run Now", StyledButton.ButtonStyle.PRIMARY);
        runNowButton.setPreferredSize(new Dimension(110, 34));
        runNowButton.addActionListener(e -> {
            JobConfig job = selectedJob();
            // No reload here; the job's RUNNING state appears on the next reload.
            if (job != null) scheduler.runJobNow(job.jobId);
        });
        pauseButton = new StyledButton("Pause", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        pauseButton.setPreferredSize(new Dimension(100, 34));
        pauseButton.addActionListener(e -> pauseOrResume());
        deleteButton = new StyledButton("Delete", StyledButton.ButtonStyle.DANGER);
        deleteButton.setPreferredSize(new Dimension(100, 34));
        deleteButton.addActionListener(e -> deleteJob());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(runNowButton);
        buttons.add(pauseButton);
        buttons.add(deleteButton);

        JScrollPane scroll = createScrollPane(jobTable);
        // Width 0 leaves the width to the layout, while height 150 fixes the saved-jobs list so
        // the run history below takes the rest.
        scroll.setPreferredSize(new Dimension(0, 150));

        JPanel section = createSection("Saved Jobs");
        section.add(scroll, BorderLayout.CENTER);
        section.add(buttons, BorderLayout.SOUTH);
        return section;
    }

    private JobConfig selectedJob() {
        int row = jobTable.getSelectedRow();
        // -1 means nothing is selected and gives null; every job action checks for it.
        return row >= 0 ? jobModel.jobs.get(row) : null;
    }

    private void updateJobButtons() {
        JobConfig job = selectedJob();
        // Run Now stays disabled while the scheduler reports the selected job as running.
        runNowButton.setEnabled(job != null && !scheduler.isJobRunning(job.jobId));
        pauseButton.setEnabled(job != null);
        // One button pauses or resumes, its label following the selected job's paused flag.
        pauseButton.setText(job != null && job.paused ? "Resume" : "Pause");
        deleteButton.setEnabled(job != null);
    }

    private void pauseOrResume() {
        JobConfig job = selectedJob();
        if (job == null) return;
        try {
            if (job.paused) scheduler.resumeJob(job.jobId);
            else scheduler.pauseJob(job.jobId);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not update job:\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Reload runs even after a failure, so the table and the button label reflect whatever the
        // scheduler now holds.
        reload();
    }

    private void deleteJob() {
        JobConfig job = selectedJob();
        if (job == null) return;
        int confirm = JOptionPane.showConfirmDialog(this,
                "Delete job \"" + job.jobName + "\"?", "Confirm Delete",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog returns CLOSED_OPTION, which also cancels.
        if (confirm != JOptionPane.YES_OPTION) return;
        try {
            scheduler.removeJob(job.jobId);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not delete job:\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        reload();
    }

    private void clearHistory(RowModel rows) {
        int confirm = JOptionPane.showConfirmDialog(this,
                "Delete all " + rows.title + " history?\nThis cannot be undone.",
                "Clear History",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;
        scheduler.clearHistoryBySource(rows.source);
        reload();
    }

    // ── Loading ───────────────────────────────────────────────────────────

    /** Reloads runs and saved jobs; the main window sets this as JobScheduler.uiRefreshCallback. */
    public final void reload() {
        // A SwingWorker can run only once, so each reload starts a new loader.
        new JobHistoryLoader(this).execute();
    }

    /** Called by JobHistoryLoader on the EDT with all runs, newest first. */
    final void showRuns(List<JobRun> runs) {
        boolean deletionAllowed;
        try {
            // Any failure reading the setting counts as not allowed, which keeps both Clear
            // History links hidden.
            deletionAllowed = LicenseStore.getInstance().isHistoryDeletionAllowed();
        } catch (Exception e) {
            deletionAllowed = false;
        }
        // Both subtabs are rebuilt from the one list by matching run.source; a run whose source is
        // neither MANUAL nor SCHEDULED appears in neither, and the input order is kept within each
        // subtab.
        for (RowModel rows : List.of(manualRuns, scheduledRuns)) {
            rows.model.runs.clear();
            for (JobRun run : runs) {
                if (rows.source.equals(run.source)) rows.model.runs.add(run);
            }
            rows.model.fireTableDataChanged();
            rows.clearLink.setVisible(deletionAllowed);
        }

        // Refill the saved jobs, keeping the selected one selected
        JobConfig selected = selectedJob();
        // The selection was read before this clear because fireTableDataChanged drops it; the loop
        // below selects the row with the same jobId again, or none if that job is gone.
        jobModel.jobs.clear();
        jobModel.jobs.addAll(scheduler.listJobs());
        // Sorted by name ignoring case, e.g. alpha, Beta, gamma.
        jobModel.jobs.sort(Comparator.comparing((JobConfig j) -> j.jobName, String.CASE_INSENSITIVE_ORDER));
        jobModel.fireTableDataChanged();
        for (int i = 0; selected != null && i < jobModel.jobs.size(); i++) {
            if (jobModel.jobs.get(i).jobId.equals(selected.jobId)) jobTable.setRowSelectionInterval(i, i);
        }
        // Buttons are re-evaluated last, since the running state and paused flag may have changed.
        updateJobButtons();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static String formatTime(Instant time) {
        // An unfinished run or a job that has never run has a null time and shows blank.
        return time != null ? TIMESTAMP_FORMATTER.format(time) : "";
    }

    private static void styleTable(JTable table) {
        table.setFont(new Font("Tahoma", Font.PLAIN, 15));
        table.setRowHeight(28);
        table.setFillsViewportHeight(true);
        table.setShowGrid(true);
        table.setGridColor(Color.decode("#dee2e6"));
        // Single selection keeps selectedJob down to one job.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSelectionBackground(Color.decode("#e3f2fd"));
        table.setSelectionForeground(Color.decode("#212529"));
        table.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        table.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        table.getTableHeader().setForeground(Color.decode("#6c757d"));
        // Column 7 must stay column 7 for JobHistoryFolderClickListener and JobHistoryFolderHoverListener
        table.getTableHeader().setReorderingAllowed(false);
    }

    private static JScrollPane createScrollPane(JTable table) {
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    private static JPanel createSection(String title) {
        // BorderLayout lets the Clear History row sit in NORTH above the table, which fills
        // CENTER.
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setBackground(Color.decode("#ffffff"));
        panel.setBorder(new CompoundBorder(
                new TitledBorder(
                        new LineBorder(Color.decode("#dee2e6")),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15),
                        Color.decode("#6c757d")
                ),
                new EmptyBorder(4, 8, 8, 8)
        ));
        return panel;
    }

    // ════════════════════════════════════════════════════════════
    //  RowModel - one subtab's runs
    // ════════════════════════════════════════════════════════════

    static final class RowModel {
        final String source;        // JobRun.source: "MANUAL" or "SCHEDULED"
        final String title;
        /**
         * Each subtab owns its model; showRuns clears and refills it on every reload.
         */
        final RunTableModel model = new RunTableModel();
        /**
         * Assigned by createRunsTab and null until then, so showRuns must not run before both
         * subtabs exist.
         */
        JLabel clearLink;

        RowModel(String source, String title) {
            this.source = source;
            this.title = title;
        }
    }

    // ════════════════════════════════════════════════════════════
    //  RunTableModel - JobRun's fields as JobScheduler.saveHistory stores them
    // ════════════════════════════════════════════════════════════

    static final class RunTableModel extends AbstractTableModel {
        /**
         * This order fixes the indices used elsewhere: column 2 gets the status renderer, and
         * column 7 gets the folder renderer and the click and hover listeners.
         */
        private static final String[] columnNames = {"Job Name", "Type", "Status", "Started", "Finished",
                "Downloaded / Failed", "Size", "Output Folder"};
        final List<JobRun> runs = new ArrayList<>();

        public int    getRowCount()          { return runs.size(); }
        public int    getColumnCount()       { return columnNames.length; }
        public String getColumnName(int col) { return columnNames[col]; }

        public Object getValueAt(int row, int col) {
            JobRun run = runs.get(row);
            return switch (col) {
                case 0  -> run.jobName;                                   // the job's name
                case 1  -> run.jobTypeName;                                        // the screen's label
                case 2  -> run.status;
                case 3  -> formatTime(run.startedAt);
                case 4  -> formatTime(run.finishedAt);
                // e.g. 12 downloaded and 3 failed shows "12 / 3".
                case 5  -> run.successCount + " / " + run.errorCount;  // downloaded / failed
                case 6  -> FileUtils.formatSize(run.bytesTransferred);
                case 7  -> run.outputDirectory;                                  // the run's folder
                default -> "";
            };
        }

        /**
         * Used by the folder listeners; the run table has no sorter, so the view row they pass is
         * also the model row.
         */
        final String outputPathAt(int row) {
            return runs.get(row).outputDirectory;
        }
    }

    // ════════════════════════════════════════════════════════════
    //  JobTableModel - the saved scheduled jobs
    // ════════════════════════════════════════════════════════════

    final class JobTableModel extends AbstractTableModel {
        /**
         * Not static, because the status column asks the enclosing panel's scheduler whether a job
         * is running.
         */
        private final String[] columnNames = {"Job Name", "Schedule", "Last Run", "Status"};
        final List<JobConfig> jobs = new ArrayList<>();

        public int    getRowCount()          { return jobs.size(); }
        public int    getColumnCount()       { return columnNames.length; }
        public String getColumnName(int col) { return columnNames[col]; }

        public Object getValueAt(int row, int col) {
            JobConfig job = jobs.get(row);
            return switch (col) {
                case 0  -> job.jobName;
                // Cron jobs show "Cron: " plus the expression, e.g. "Cron: 0 8 * * MON-FRI"; other
                // jobs join the schedule type and time, and trim drops the trailing space when the
                // time is empty.
                case 1  -> job.scheduleMode == JobConfig.ScheduleMode.CRON
                        ? "Cron: " + job.cronExpression
                        : (job.scheduleType + " " + job.scheduleTime).trim();
                case 2  -> formatTime(job.lastRunAt);
                // Running wins over paused, so a paused job that is still executing shows RUNNING.
                case 3  -> scheduler.isJobRunning(job.jobId) ? "RUNNING" : job.paused ? "PAUSED" : "ACTIVE";
                default -> "";
            };
        }
    }

    // ════════════════════════════════════════════════════════════
    //  Renderers
    // ════════════════════════════════════════════════════════════

    static final class StatusCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // super sets the text, background and selection colors first; only the foreground is
            // replaced afterwards.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // String.valueOf turns an enum status into its name and null into "null"; any value
            // not listed, such as EXCEPTION, gets the default color.
            setForeground(Color.decode(switch (String.valueOf(value)) {
                case "SUCCESS", "ACTIVE"                -> "#1e8e3e";
                case "RUNNING"                          -> "#1a73e8";
                case "PARTIAL", "PAUSED", "CANCELLED"   -> "#6c757d";
                default                                 -> "#d93025";
            }));
            return this;
        }
    }

    static final class FolderCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The text is wrapped in an HTML underline so the cell reads as a link; a null path
            // shows as empty.
            setText("<html><u>" + (value != null ? value.toString() : "") + "</u></html>");
            setForeground(Color.decode("#1a73e8"));
            return this;
        }
    }
}
