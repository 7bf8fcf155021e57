package com.selnorio.sfdc.export.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.FileUtils;

/**
 * Read-only panel that lets the user browse and view log files from the
 * application's logs/ directory.
 *
 * <p>The top bar contains a combo box listing all log files found in the
 * logs directory (rotated files such as app.log.1 are included via the
 * "*.log{,.*[0-9]}" glob).  Selecting a file loads its content into the text area
 * below.  A Refresh button re-scans the directory and reloads the current
 * selection.
 *
 * <p>The content is read on a background SwingWorker with a short retry loop:
 * if reading fails with an IOException, the worker waits 150 ms and tries
 * again, up to three attempts, before showing an error message instead of
 * crashing.
 *
 * <p>Very large files (> 500 KB) are handled by reading only the tail of the
 * file via RandomAccessFile, showing "[ Showing last 500 KB - file is X MB ]"
 * at the top so the user knows the view is partial.
 *
 * <p>Layout:
 * <pre>
 * ┌──────────────────────────────────────────────────┐
 * │ Log File: [_combo_box_________]  [Refresh][Clear]
 * ├──────────────────────────────────────────────────┤
 * │  (dark terminal-style text area, scrollable)     │
 * │                                                  │
 * ├──────────────────────────────────────────────────┤
 * │ File: &lt;name&gt;   Size: &lt;size&gt;   Last modified: &lt;time&gt;
 * └──────────────────────────────────────────────────┘
 * </pre>
 *
 * What is a SwingWorker?
 * A SwingWorker runs a task on a background thread (so the UI stays
 * responsive) and then safely delivers the result back on the Event Dispatch
 * Thread via the done() callback.  It solves the classic Swing problem where
 * you need to do I/O without blocking the UI thread, but you also need to
 * update UI components after the I/O completes - you cannot touch Swing
 * components from a background thread.
 */
public final class LogViewerPanel extends JPanel {

    /**
     * The zone is required because an Instant carries no date fields of its own, and formatting
     * one without a zone throws. Times appear in the machine's default zone.
     */
    static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    // Resolves to <app-home>/logs/.
    private final Path logsDir = FileUtils.getAppHomeDir().resolve("logs");

    private JComboBox<LogFileItem> logSelector;   // combo box: one entry per .log file
    JTextArea contentArea;                        // scrollable text display (read-only)
    JLabel statusLabel;                           // one-line metadata bar at the bottom

    public LogViewerPanel() {
        setLayout(new BorderLayout(0, 8));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(16, 16, 16, 16));

        // ── Top bar ───────────────────────────────────────────────────────────
        // BorderLayout splits the bar into left (label + combo) and right
        // (action buttons).
        JPanel bar = new JPanel(new BorderLayout(10, 0));
        bar.setOpaque(false);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));

        // Left side - label + file selector
        JPanel leftPart = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        leftPart.setOpaque(false);
        JLabel label = new JLabel("Log File:");
        label.setFont(new Font("Tahoma", Font.BOLD, 15));
        label.setForeground(Color.decode("#6c757d"));
        logSelector = new JComboBox<>();
        logSelector.setFont(new Font("Tahoma", Font.PLAIN, 15));
        logSelector.setPreferredSize(new Dimension(280, 34));
        // JComboBox fires this listener when items are added or removed and when the selection
        // changes, so refreshLogFiles triggers loads by itself. No item exists until
        // refreshLogFiles runs at the end of the constructor, after contentArea and statusLabel
        // are created.
        logSelector.addActionListener(e -> loadSelectedLog());
        leftPart.add(label);
        leftPart.add(logSelector);

        // Right side - Refresh re-scans the directory and reloads the current
        // file; Clear truncates the file to zero bytes after a confirmation.
        JPanel rightPart = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        rightPart.setOpaque(false);

        StyledButton refreshBtn = new StyledButton("Refresh", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        refreshBtn.setPreferredSize(new Dimension(100, 34));
        refreshBtn.addActionListener(e -> {
            refreshLogFiles();
            loadSelectedLog();
        });

        StyledButton clearBtn = new StyledButton("Clear Log", StyledButton.ButtonStyle.DANGER);
        clearBtn.setPreferredSize(new Dimension(110, 34));
        clearBtn.addActionListener(e -> {
            LogFileItem selected = (LogFileItem) logSelector.getSelectedItem();
            // With nothing selected the button does nothing.
            if (selected == null) return;

            int confirm = JOptionPane.showConfirmDialog(this,
                    "Clear the contents of \"" + selected.path.getFileName() + "\"?\n" +
                    "This cannot be undone.",
                    "Clear Log",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (confirm != JOptionPane.YES_OPTION) return;

            try {
                // Without CREATE, a file deleted since the listing makes this throw
                // NoSuchFileException, which is reported in the dialog below. The file is never
                // recreated.
                Files.writeString(selected.path,
                        "",
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                // The view is emptied directly instead of rereading the file just truncated.
                contentArea.setText("");
                statusLabel.setText("Log cleared - " + TIMESTAMP_FORMATTER.format(Instant.now()));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Could not clear log file:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        rightPart.add(refreshBtn);
        rightPart.add(clearBtn);

        bar.add(leftPart, BorderLayout.WEST);
        bar.add(rightPart, BorderLayout.EAST);
        add(bar, BorderLayout.NORTH);

        // ── Text area ─────────────────────────────────────────────────────────
        contentArea = new JTextArea();
        contentArea.setEditable(false);
        contentArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        contentArea.setBackground(Color.decode("#1e1e2e"));
        contentArea.setForeground(Color.decode("#cdd6f4"));
        contentArea.setCaretColor(Color.decode("#cdd6f4"));
        contentArea.setLineWrap(true);
        contentArea.setWrapStyleWord(false);   // false = wrap at character boundaries,
                                               // so long stack-trace lines stay readable
        contentArea.setBorder(new EmptyBorder(10, 12, 10, 12));

        JScrollPane scrollPane = new JScrollPane(contentArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        // ── Status bar ────────────────────────────────────────────────────────
        statusLabel = new JLabel(" ");
        statusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        statusLabel.setForeground(Color.decode("#6c757d"));
        statusLabel.setBorder(new EmptyBorder(4, 2, 0, 0));
        add(statusLabel, BorderLayout.SOUTH);

        // Populate the combo immediately on construction.
        refreshLogFiles();
    }

    // =========================================================================
    // Helpers - combo population and file loading
    // =========================================================================

    /**
     * Scans the logs directory for .log files (including rotated ones) and
     * rebuilds the combo box.  Selection is preserved if the previously
     * selected file still exists after the refresh.
     *
     * The try-with-resources on DirectoryStream closes the directory listing
     * as soon as the names have been collected.
     */
    private void refreshLogFiles() {
        // The selection is captured before removeAllItems clears it.
        LogFileItem previouslySelected = (LogFileItem) logSelector.getSelectedItem();
        logSelector.removeAllItems();

        List<Path> files = new ArrayList<>();
        try {
            if (Files.exists(logsDir)) {
                // The pattern matches "app.log" and rotated names ending in a digit, such as
                // "app.log.1". If the listing fails partway, the names collected so far are still
                // shown.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(logsDir, "*.log{,.*[0-9]}")) {
                    for (Path p : stream) files.add(p);
                }
            }
        } catch (Exception ignore) {
            // If the directory cannot be listed the combo will show
            // "No log files found" rather than crashing the panel
        }

        // Sort by file name (case-sensitive)
        files.sort((p1, p2) ->
                p1.getFileName().toString().compareTo(p2.getFileName().toString()));

        for (Path p : files) logSelector.addItem(new LogFileItem(p));

        // Restore selection if the file is still there
        if (previouslySelected != null) {
            for (int i = 0; i < logSelector.getItemCount(); i++) {
                // Paths are compared rather than item identity, because every refresh creates new
                // LogFileItem instances.
                if (logSelector.getItemAt(i).path.equals(previouslySelected.path)) {
                    logSelector.setSelectedIndex(i);
                    return;
                }
            }
        }

        if (logSelector.getItemCount() > 0) {
            logSelector.setSelectedIndex(0);
        } else {
            contentArea.setText("No log files found in:\n" + logsDir);
            statusLabel.setText("No files");
        }
    }

    /**
     * Loads the selected log file's content into the text area using a
     * background SwingWorker so the UI remains responsive while the file is
     * read.
     *
     * Large files (> 500 KB) are read from the tail only via
     * RandomAccessFile.  The first line of output shows
     * "[ Showing last 500 KB - file is X MB ]" so the user knows the view
     * is partial.
     *
     * The worker is anonymous so it can capture `selected` from the enclosing
     * method's local scope without needing fields.  Java requires the captured
     * variable to be effectively final - fine here because `selected` is a
     * local reference that is never reassigned inside the method.
     */
    private void loadSelectedLog() {
        LogFileItem selected = (LogFileItem) logSelector.getSelectedItem();
        if (selected == null) return;

        new SwingWorker<String, Void>() {
            // These fields are written on the worker thread and read in done(), which runs only
            // after doInBackground has finished.
            private long size;
            private Instant modified;

            private String readWithRetry() throws Exception {
                // Size and modified stay at 0 and null on this path, so the status bar shows "0 B"
                // and "N/A".
                if (!Files.exists(selected.path)) {
                    return "(File not found)";
                }
                // This size only decides between a full read and a tail read and labels the
                // notice. readTail measures the file again, because the file can grow between
                // calls.
                size       = Files.size(selected.path);
                modified   = Files.getLastModifiedTime(selected.path).toInstant();

                // Retry up to 3 times with 150 ms between attempts, e.g. while
                // another process briefly holds a lock on the file
                IOException lastError = null;
                for (int i = 0; i < 3; i++) {
                    // The sleep happens only before the second and third attempts, so a failed
                    // read waits at most 300 ms in total.
                    if (i > 0) Thread.sleep(150);
                    try {
                        return readContent(selected.path, size);
                    } catch (IOException e) {
                        lastError = e;
                    }
                }
                // This line is reached only after all three attempts threw, so lastError is never
                // null here.
                throw lastError;
            }

            @Override
            protected String doInBackground() throws Exception {
                return readWithRetry();
            }

            @Override
            protected void done() {
                // The combo may have moved to another file while this worker was reading. In that
                // case the result is dropped so that a slow read cannot overwrite the newer view.
                // The check compares by path through LogFileItem.equals.
                if (!selected.equals(logSelector.getSelectedItem())) return; // another file was chosen meanwhile
                try {
                    String text = get();
                    contentArea.setText(text);
                    // Scroll to bottom so the newest log lines are visible
                    contentArea.setCaretPosition(contentArea.getDocument().getLength());
                    statusLabel.setText(
                            "File: " + selected.path.getFileName() +
                            "   Size: " + formatSize(size) +
                            "   Last modified: " +
                            (modified != null ? TIMESTAMP_FORMATTER.format(modified) : "N/A"));
                } catch (Exception ex) {
                    contentArea.setText(
                            "Could not read log file - the file is currently locked.\n\n" +
                            "This usually happens when a file-sync process (Google Drive,\n" +
                            "OneDrive, etc.) is uploading the file. Click Refresh to retry.\n\n" +
                            "Detail: " + ex.getMessage());
                    statusLabel.setText("Read failed - click Refresh to retry");
                }
            }
        }.execute();
    }

    /**
     * The L suffix makes the multiplication long, giving 512,000 bytes.
     */
    private static final long MAX_DISPLAY_BYTES = 500 * 1024L; // 500 KB

    /**
     * Reads file content using the most memory-efficient approach for the
     * file's size.  Files up to 500 KB are read in full.  Larger files are
     * truncated to the last 500 KB and prefixed with a notice so the user
     * knows exactly what they are looking at.
     */
    static String readContent(Path path, long fileSize) throws IOException {
        if (fileSize > MAX_DISPLAY_BYTES) {
            // Read only the trailing portion
            byte[] tail = readTail(path);
            String notice = "[ Showing last 500 KB - file is " + formatSize(fileSize) + " ]\n\n";
            // The tail can begin partway through a multi-byte UTF-8 character. When it does, the
            // first characters decode as replacement characters.
            return notice + new String(tail, StandardCharsets.UTF_8);
        }
        try (FileInputStream in = new FileInputStream(path.toFile())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Seeks to (fileSize - MAX_DISPLAY_BYTES) and reads to the end.
     * RandomAccessFile.seek() jumps directly to the byte offset without
     * reading any of the earlier content - fast even for very large files.
     * readFully() guarantees the buffer is completely filled (OS may return
     * fewer bytes from a single read() call).
     */
    private static byte[] readTail(Path path) throws IOException {
        long fileSize = Files.size(path);
        // For a 2,000,000-byte file the offset is 2,000,000 - 512,000 = 1,488,000. If the file
        // shrank below the limit, the offset is 0 and the whole file is read.
        long offset   = Math.max(0, fileSize - MAX_DISPLAY_BYTES);
        // Math.min keeps the length at or below 512,000, so the int cast cannot overflow.
        byte[] buf = new byte[(int) Math.min(MAX_DISPLAY_BYTES, fileSize)];
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
            raf.seek(offset);
            // If the file was truncated after it was measured, readFully throws EOFException. That
            // is an IOException, so the caller retries.
            raf.readFully(buf);
        }
        return buf;
    }

    // Formats a byte count as B, KB or MB.
    static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // For example, 1,536 bytes gives "1.5 KB" and 1,048,576 gives "1 MB". DecimalFormat uses
        // the default locale's decimal separator.
        if (bytes < 1024 * 1024)
            return new java.text.DecimalFormat("#.#").format(bytes / 1024.0) + " KB";
        return new java.text.DecimalFormat("#.##").format(bytes / (1024.0 * 1024.0)) + " MB";
    }

    /**
     * Wrapper for a Path shown in the combo box.  Overrides toString()
     * which is what JComboBox calls for display.  Equality is based on the
     * wrapped path.
     */
    static final class LogFileItem {
        final Path path;

        LogFileItem(Path path) { this.path = path; }

        @Override
        public String toString() { return path.getFileName().toString(); }

        @Override
        public boolean equals(Object o) {
            // equals and hashCode both delegate to path, so they stay consistent with each other.
            return o instanceof LogFileItem && ((LogFileItem) o).path.equals(path);
        }

        @Override
        public int hashCode() { return path.hashCode(); }
    }
}
