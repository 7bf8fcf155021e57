/*
 * A non-modal Swing dialog that reports the progress of a file export, with one stats section per
 * file type placed side by side, a log area, and a status line. Export code calls updateProgress,
 * appendLog, markRunning and setChildStatus while the export runs, then ends with finish or fail.
 * Each of these methods queues its widget changes onto the Swing event thread with
 * SwingUtilities.invokeLater. The Close button stays disabled and the window's own close control
 * is ignored until finish or fail has run. Cancelling is handed back to the caller through the
 * cancelTask hook.
 */
package com.selnorio.sfdc.export.dialog;

import com.selnorio.sfdc.export2.ContentExporter;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.FileUtils;
import com.selnorio.sfdc.util.LicenseStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Dialog showing progress during a file export.
 * Shows a separate section per file type being exported.
 */
public final class ExportProgressDialog extends JDialog {

    /**
     * Top status line: "Preparing…" at first, "Exporting…" during progress updates, then
     * recoloured by finish or fail.
     */
    private final JLabel statusLabel;
    private final JProgressBar progressBar;
    /**
     * One entry per section label, in constructor order; a Progress phase number selects the
     * entry, so order must match the exporter's phases.
     */
    private final FileTypeSection[] sections;
    private final JTextArea logArea;
    private final StyledButton cancelButton;
    private final StyledButton closeButton;
    private final StyledButton copyErrorButton;
    private final StyledButton upgradeButton;
    private final JLabel openFolderLink;
    /**
     * Created empty and hidden here; markRunning and setChildStatus only change labels already
     * stored in childLabels under a child name.
     */
    public JPanel childObjectsPanel;
    public final Map<String, JLabel> childLabels = new LinkedHashMap<>();
    /**
     * Run by the Cancel button; when null, Cancel only disables itself and changes the status
     * text.
     */
    public Runnable cancelTask;
    /**
     * Set by finish and fail on the calling thread so that progress updates still waiting on the
     * event queue stop writing "Exporting…" over the final status.
     */
    private boolean finished = false;
    private String outputFolder;
    /**
     * Holds only log lines that start with "ERROR" or "Error"; Copy Error prefers this over the
     * full log.
     */
    private final StringBuilder errorLog = new StringBuilder();

    /**
     * Single-section dialog titled "Files".
     */
    public ExportProgressDialog(Frame parent, String objectName) {
        this(parent, objectName, "Files");
    }

    public ExportProgressDialog(Frame parent, String objectName, JobConfig.FileType fileType) {
        this(parent, objectName, sectionNames(fileType));
    }

    /**
     * More than one label switches to a wider layout (780x500 instead of 580x500) and drops the
     * overall progress bar, since each section has its own bar.
     */
    public ExportProgressDialog(Frame parent, String objectName, String... sectionLabels) {
        // Non-modal, so the parent frame stays usable while the export runs.
        super(parent, objectName, false);

        boolean multiSection = sectionLabels.length > 1;
        setSize(multiSection ? 780 : 580, 500);
        setMinimumSize(new Dimension(multiSection ? 680 : 480, 420));
        setLocationRelativeTo(parent);
        // The title-bar close does nothing; the dialog is disposed only by the Close button, which
        // finish or fail enables.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Color.decode("#ffffff"));
        root.setBorder(new EmptyBorder(20, 20, 20, 20));
        setContentPane(root);

        // Status label at top
        statusLabel = new JLabel("Preparing\u2026");
        statusLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
        statusLabel.setForeground(Color.decode("#1a73e8"));
        statusLabel.setOpaque(false);
        statusLabel.setBorder(new EmptyBorder(4, 8, 10, 8));
        root.add(statusLabel, BorderLayout.NORTH);

        // Overall progress bar (shown only for single-section)
        progressBar = new JProgressBar(0, 100);
        progressBar.setPreferredSize(new Dimension(0, 18));
        progressBar.setStringPainted(true);
        progressBar.setForeground(Color.decode("#1a73e8"));
        // Only a single-section dialog shows this bar; with two sections, per-section bars report
        // progress instead.
        progressBar.setVisible(!multiSection);

        // Sections, side by side
        sections = new FileTypeSection[sectionLabels.length];
        JPanel sectionsPanel = new JPanel(new GridLayout(1, sectionLabels.length, 14, 0));
        sectionsPanel.setOpaque(false);
        for (int i = 0; i < sectionLabels.length; i++) {
            sections[i] = new FileTypeSection(sectionLabels[i]);
            sectionsPanel.add(sections[i].panel);
        }

        // Log area
        logArea = new JTextArea(5, 0);
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        logArea.setBackground(Color.decode("#f8f9fa"));
        logArea.setForeground(Color.decode("#6c757d"));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));

        // Buttons
        cancelButton = new StyledButton("Cancel", StyledButton.ButtonStyle.DANGER);
        copyErrorButton = new StyledButton("Copy Error", StyledButton.ButtonStyle.SECONDARY);
        closeButton = new StyledButton("Close", StyledButton.ButtonStyle.SECONDARY);
        upgradeButton = new StyledButton("Upgrade to Pro", StyledButton.ButtonStyle.PRIMARY);
        // Stays disabled until finish or fail, so the dialog cannot be dismissed mid-export.
        closeButton.setEnabled(false);
        copyErrorButton.setVisible(false);
        upgradeButton.setVisible(false);

        // Disables itself after running cancelTask so a second click cannot run the hook again.
        cancelButton.addActionListener(e -> {
            if (cancelTask != null) cancelTask.run();
            cancelButton.setEnabled(false);
            statusLabel.setText("Cancelling...");
        });
        closeButton.addActionListener(e -> dispose());

        copyErrorButton.addActionListener(e -> {
            // Uses collected error lines when there are any, otherwise the whole log; if both are
            // blank nothing is copied and the label does not change.
            String text = errorLog.length() > 0 ? errorLog.toString().trim() : logArea.getText().trim();
            if (!text.isEmpty()) {
                java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection(text);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
                String orig = copyErrorButton.getText();
                copyErrorButton.setText("Copied!");
                // One-shot timer that puts the button text back after 1.5 seconds; Swing timers
                // fire on the event thread.
                Timer t = new Timer(1500, ev -> copyErrorButton.setText(orig));
                t.setRepeats(false);
                t.start();
            }
        });

        upgradeButton.addActionListener(e -> {
            try {
                // Reads the target from the app config key "upgrade_url", falling back to the
                // built-in address; any failure, such as no desktop browsing support or a
                // malformed URI, is shown in an error dialog.
                String upgradeUrl = LicenseStore.getInstance().appConfig.get("upgrade_url", "https://www.paypal.com/ncp/payment/PAYMENT_LINK_ID");
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(upgradeUrl));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not open upgrade page:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        // Open output folder link
        openFolderLink = new JLabel("<html><u>Open Output Folder</u></html>");
        openFolderLink.setFont(new Font("Tahoma", Font.PLAIN, 13));
        openFolderLink.setForeground(Color.decode("#1a73e8"));
        openFolderLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        openFolderLink.setVisible(false);
        // A plain label made to behave like a hyperlink; it is shown only after setOutputFolder
        // receives a non-blank path.
        openFolderLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openOutputFolder();
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(copyErrorButton);
        buttonPanel.add(upgradeButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(closeButton);

        JPanel bottomRow = new JPanel(new BorderLayout(0, 0));
        bottomRow.setOpaque(false);
        bottomRow.setBorder(new EmptyBorder(6, 0, 0, 0));
        bottomRow.add(openFolderLink, BorderLayout.WEST);
        bottomRow.add(buttonPanel, BorderLayout.EAST);

        // Child objects panel (shown above the log)
        childObjectsPanel = new JPanel();
        childObjectsPanel.setLayout(new javax.swing.BoxLayout(childObjectsPanel, javax.swing.BoxLayout.Y_AXIS));
        childObjectsPanel.setBackground(Color.decode("#f8f9fa"));
        childObjectsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                        "Child Objects", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), Color.decode("#212529")),
                new EmptyBorder(4, 8, 6, 8)));
        childObjectsPanel.setAlignmentX(LEFT_ALIGNMENT);
        childObjectsPanel.setVisible(false);

        JPanel bottomPanel = new JPanel(new BorderLayout(0, 8));
        bottomPanel.setOpaque(false);
        // Sits above the log, so showing it pushes the log down without changing the section
        // layout.
        bottomPanel.add(childObjectsPanel, BorderLayout.NORTH);
        bottomPanel.add(logScroll, BorderLayout.CENTER);
        bottomPanel.add(bottomRow, BorderLayout.SOUTH);

        // Main content: progress bar, sections and bottom panel
        JPanel upperPanel = new JPanel(new BorderLayout(0, 10));
        upperPanel.setOpaque(false);
        // Matches the visibility set earlier: in multi-section mode the bar is never added to the
        // layout.
        if (!multiSection) {
            upperPanel.add(progressBar, BorderLayout.NORTH);
        }
        upperPanel.add(sectionsPanel, BorderLayout.CENTER);
        upperPanel.add(bottomPanel, BorderLayout.SOUTH);

        root.add(upperPanel, BorderLayout.CENTER);
    }

    /**
     * Null and unlisted types both give a single "Files" section; FILES_AND_ATTACHMENTS gives two,
     * so phase 0 feeds "ContentDocument (Files)" and phase 1 feeds "Attachment".
     */
    private static String[] sectionNames(JobConfig.FileType fileType) {
        if (fileType == null) return new String[]{"Files"};
        switch (fileType) {
            case DOCUMENTS:             return new String[]{"Documents"};
            case ATTACHMENTS:           return new String[]{"Attachments"};
            case STATIC_RESOURCES:      return new String[]{"Static Resources"};
            case FILES_AND_ATTACHMENTS: return new String[]{"ContentDocument (Files)", "Attachment"};
            default:                    return new String[]{"Files"};
        }
    }

    /**
     * The field is set at once on the calling thread so openOutputFolder sees it; only the link's
     * visibility is deferred, and a null or blank path hides the link.
     */
    public final void setOutputFolder(String folder) {
        outputFolder = folder;
        SwingUtilities.invokeLater(() -> {
            openFolderLink.setVisible(folder != null && !folder.isBlank());
        });
    }

    /**
     * Does nothing for a name that has no entry in childLabels.
     */
    public final void markRunning(String childName) {
        SwingUtilities.invokeLater(() -> {
            JLabel label = childLabels.get(childName);
            if (label != null) {
                label.setText("Running");
                label.setForeground(Color.decode("#1a73e8"));
            }
        });
    }

    /**
     * Completed gives green text; failed gives a padded red badge with white text, so the label
     * has to be made opaque for its background to show.
     */
    public final void setChildStatus(String childName, boolean failed) {
        SwingUtilities.invokeLater(() -> {
            JLabel label = childLabels.get(childName);
            if (label != null) {
                if (!failed) {
                    label.setText("Completed");
                    label.setForeground(Color.decode("#1e8e3e"));
                } else {
                    label.setOpaque(true);
                    label.setBackground(Color.decode("#d93025"));
                    label.setForeground(Color.WHITE);
                    label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
                    label.setText("Failed");
                }
            }
        });
    }

    /**
     * The phase is capped at the last section: with two sections phase 0 goes to the first and any
     * phase of 1 or more to the second; with one section every phase lands on it.
     */
    public final void updateProgress(ContentExporter.Progress p) {
        int idx = Math.min(p.phase(), sections.length - 1);
        SwingUtilities.invokeLater(() -> {
            sections[idx].updateProgress(p.completed(), p.total(), p.bytes());
            // Once finish or fail has set finished, late updates still refresh the stats but leave
            // the final status text alone.
            if (!finished) statusLabel.setText("Exporting\u2026");

            // Update overall progress bar for single-section exports
            if (sections.length == 1) {
                if (p.total() > 0) {
                    // Integer truncation, so 37 of 120 gives 30.83, shown as 30%; 100% appears
                    // only when completed reaches total.
                    int display = (int) ((double) p.completed() / p.total() * 100);
                    progressBar.setValue(display);
                    progressBar.setString(display + "%");
                } else {
                    // A total of zero or less means the total is unknown, so the bar stays empty
                    // and shows a running count such as "12 extracted".
                    progressBar.setValue(0);
                    progressBar.setString(p.completed() + " extracted");
                }
            }
        });
    }

    public final void appendLog(String message) {
        SwingUtilities.invokeLater(() -> {
            // Moving the caret to the end keeps the scroll pane following the newest line.
            logArea.append(message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
        // Checked on the caller's thread, not on the event thread; the prefix match is
        // case-sensitive, so a line starting "error:" is not collected.
        if (message.startsWith("ERROR") || message.startsWith("Error")) {
            errorLog.append(message).append("\n");
        }
    }

    public final void finish(int succeeded, int errors, long bytes) {
        // Set before queueing, so progress tasks already in the queue see it when they run ahead
        // of this one.
        finished = true;
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(100);
            progressBar.setString("100%");

            for (int i = 0; i < sections.length; i++) {
                FileTypeSection sec = sections[i];
                // Handles a single-section export that finished without any progress update: with
                // 5 succeeded and 2 errors the section shows "5 / 7" and 71%, and the bar is then
                // forced to 100% just below.
                if (i == 0 && !sec.started && succeeded > 0 && sections.length == 1) {
                    sec.updateProgress(succeeded, succeeded + errors, bytes);
                }
                // Every section's bar ends at 100%, whatever its last reported value.
                sec.progressBar.setValue(100);
                sec.progressBar.setString("100%");
                // Show "no records" for sections that processed nothing
                if (!sec.started) {
                    sec.filesLabel.setText("0 / 0");
                    sec.downloadedLabel.setText(FileUtils.formatSize(0));
                    sec.successLabel.setText("0");
                    sec.errorsLabel.setText("0");
                    sec.emptyLabel.setVisible(true);
                } else {
                    // Started sections take the errors value passed to finish, since progress
                    // updates never set this label.
                    sec.errorsLabel.setText(String.valueOf(errors));
                }
            }

            statusLabel.setText(errors == 0 ? "Complete" : "Complete (with errors)");
            // Made opaque only for errors so the red background paints; on success the label keeps
            // a transparent background and green text.
            statusLabel.setOpaque(errors > 0);
            if (errors > 0) {
                statusLabel.setBackground(Color.decode("#d93025"));
                statusLabel.setForeground(Color.WHITE);
            } else {
                statusLabel.setForeground(Color.decode("#1e8e3e"));
            }
            cancelButton.setEnabled(false);
            closeButton.setEnabled(true);
            if (errors > 0) {
                // Copy Error appears only when the run reports errors; fail shows it
                // unconditionally.
                copyErrorButton.setVisible(true);
            }
        });
    }

    public final void fail(String error) {
        finished = true;
        // A case-sensitive substring test; a null error gives false, and the log then reads
        // "ERROR: null".
        final boolean dailyLimit = error != null && error.contains("Daily download limit");
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText("Failed");
            statusLabel.setOpaque(true);
            statusLabel.setBackground(Color.decode("#d93025").darker());
            statusLabel.setForeground(Color.WHITE);
            // Called from the event thread, this queues one more task for the log text, while the
            // "ERROR" prefix puts the message into errorLog right away so Copy Error can copy it.
            appendLog("ERROR: " + error);
            cancelButton.setEnabled(false);
            closeButton.setEnabled(true);
            copyErrorButton.setVisible(true);
            if (dailyLimit) {
                upgradeButton.setVisible(true);
            }
        });
    }

    /**
     * Does nothing until setOutputFolder has stored a non-blank path; the folder is created when
     * missing so the system file manager has something to open, and failures appear in an error
     * dialog.
     */
    final void openOutputFolder() {
        if (outputFolder == null || outputFolder.isBlank()) return;
        try {
            File dir = new File(outputFolder);
            if (!dir.exists()) dir.mkdirs();
            java.awt.Desktop.getDesktop().open(dir);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                "Could not open folder:\n" + e.getMessage(),
                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Per-section tracker with its own progress bar and stats. */
    final class FileTypeSection {
        final JPanel panel;
        final JProgressBar progressBar;
        final JLabel filesLabel;
        final JLabel downloadedLabel;
        final JLabel successLabel;
        final JLabel errorsLabel;
        final JLabel emptyLabel;
        /**
         * Becomes true on the first updateProgress call and is never reset; finish uses it to
         * choose between the real stats and the "No records" display.
         */
        boolean started = false;

        FileTypeSection(String label) {
            panel = new JPanel(new BorderLayout(0, 8));
            panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                    label, javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP,
                    new Font("Tahoma", Font.BOLD, 15), Color.decode("#212529")),
                new EmptyBorder(6, 8, 8, 8)));
            panel.setBackground(Color.decode("#f8f9fa"));

            // Progress bar at top of section
            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setPreferredSize(new Dimension(0, 18));
            progressBar.setForeground(Color.decode("#1a73e8"));

            // Stats grid below progress bar
            JPanel gridPanel = new JPanel(new GridLayout(0, 2, 6, 4));
            gridPanel.setOpaque(false);

            filesLabel = createStatRow(gridPanel, "Files:");
            downloadedLabel = createStatRow(gridPanel, "Downloaded:");
            successLabel = createStatRow(gridPanel, "Success:");
            errorsLabel = createStatRow(gridPanel, "Errors:");

            // "No records" label (hidden by default, shown when section has no data)
            emptyLabel = new JLabel("No records found.", SwingConstants.CENTER);
            emptyLabel.setFont(new Font("Tahoma", Font.ITALIC, 13));
            emptyLabel.setForeground(Color.decode("#6c757d"));
            emptyLabel.setVisible(false);

            // Layout: progress bar on top, stats below
            panel.add(progressBar, BorderLayout.NORTH);
            panel.add(gridPanel, BorderLayout.CENTER);
            panel.add(emptyLabel, BorderLayout.SOUTH);
        }

        /**
         * Adds a grey caption and a bold value label to the grid, in that order, and returns the
         * value label, which starts as "-".
         */
        private static JLabel createStatRow(JPanel parent, String label) {
            JLabel lbl = new JLabel(label);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 13));
            lbl.setForeground(Color.decode("#6c757d"));
            parent.add(lbl);
            JLabel val = new JLabel("-");
            val.setFont(new Font("Tahoma", Font.BOLD, 15));
            parent.add(val);
            return val;
        }

        /**
         * Uses the same percentage and unknown-total rules as the overall bar; the errors label is
         * not set here and is only filled in by finish.
         */
        final void updateProgress(int completed, int total, long bytes) {
            started = true;
            if (total > 0) {
                int display = (int) ((double) completed / total * 100);
                progressBar.setValue(display);
                progressBar.setString(display + "%");
                filesLabel.setText(completed + " / " + total);
            } else {
                progressBar.setValue(0);
                progressBar.setString(completed + " extracted");
                filesLabel.setText(String.valueOf(completed));
            }
            downloadedLabel.setText(FileUtils.formatSize(bytes));
            // The success count is simply the completed count, so it matches the number of files
            // done.
            successLabel.setText(String.valueOf(completed));
        }

    }
}
