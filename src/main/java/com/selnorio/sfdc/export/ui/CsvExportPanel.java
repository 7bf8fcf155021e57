/*
 * Builds the Via CSV export tab and turns its form into export jobs. The constructor lays out two
 * weighted columns in a scroll pane and wires listeners that show, hide or enable sub-panels as
 * record type, schedule mode, builder or cron, frequency and folder grouping change. Both buttons
 * call submit, which has buildJobFromForm validate the inputs and fill a JobConfig. An immediate
 * run gets a timestamped folder and executes on a SwingWorker behind a progress dialog, then its
 * JobRun goes to the scheduler's history; a scheduled job needs a unique name and is saved through
 * the scheduler.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export.dialog.ExportProgressDialog;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.controls.FormFields;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.FileUtils;

/**
 * Export tab UI: CSV input, record type, file type, naming, schedule, output directory,
 * job name and the Start Export / Schedule Export buttons. Immediate exports show
 * progress in an {@link ExportProgressDialog}.
 *
 * <p>Immediate runs write into a {@code Manual_Export_<timestamp>} folder inside the
 * chosen output directory.
 */
public final class CsvExportPanel extends JPanel {

    private final SalesforceClient client;
    /**
     * Copied into every JobConfig this panel builds.
     */
    private final String connectionId;
    /**
     * Runs immediate exports on the worker thread; the progress dialog's cancel action calls its
     * cancel method.
     */
    final ExportJobRunner runner;
    /**
     * Provides the saved-job list for the duplicate-name check and the last successful Via CSV
     * time for incremental runs, and stores saved jobs and run history.
     */
    final JobScheduler scheduler;

    // ── Input Section ─────────────────────────────────────────────────────────
    private JTextField    inputField;
    /**
     * Shows how many first-column values look like record IDs after a CSV is chosen, or the read
     * error.
     */
    private JLabel        fileStatusLabel;

    // ── Record Type ───────────────────────────────────────────────────────────
    private JRadioButton fileRecordsButton;
    /**
     * Default choice; decides csvObjectName and whether fileTypeGroup or attachmentTypePanel is
     * shown.
     */
    private JRadioButton otherRecordsButton;

    // ── File Type ─────────────────────────────────────────────────────────────
    private JPanel       fileTypePanel;
    private JRadioButton bothTypesButton;
    private JRadioButton filesOnlyButton;
    private JRadioButton attachmentsOnlyButton;
    private JRadioButton contentDocButton;
    private JRadioButton attachmentButton;
    /**
     * Holds the three file-type radios shown for other records.
     */
    private JPanel       fileTypeGroup;
    /**
     * Holds the ContentDocument / Attachment radios shown only for file records.
     */
    private JPanel       attachmentTypePanel;

    // ── File Naming ───────────────────────────────────────────────────────────
    private JRadioButton originalNameButton;
    /**
     * Selected means files are named by record ID instead of their original name.
     */
    private JRadioButton recordIdNameButton;

    // ── Export Schedule ───────────────────────────────────────────────────────
    private JRadioButton runNowButton;
    /**
     * Selected means buildJobFromForm adds schedule settings, the Schedule Export button shows and
     * the job name becomes editable.
     */
    private JRadioButton scheduleButton;

    // ── Schedule Via (Builder vs Cron) ───────────────────────────────────────
    private JRadioButton builderButton;
    private JRadioButton cronButton;
    /**
     * Section holding the builder/cron toggle and both sub-panels; disabled as a whole while Run
     * immediately is selected.
     */
    private JPanel schedulePanel;

    private JPanel      builderPanel;
    private JPanel      cronPanel;
    private JComboBox<String> frequencyCombo;
    private JSpinner    hourSpinner;
    private JSpinner    minuteSpinner;
    private JSpinner    startDateSpinner;
    private JPanel      weekdayPanel;
    private JPanel      monthDayPanel;
    /**
     * Index 0 is Mon through 6 Sun; buildJobFromForm stores a checked box as index + 1.
     */
    private JCheckBox[] weekdayChecks;
    private JSpinner    dayOfMonthSpinner;
    /**
     * Free-text cron expression, checked by validateCron both on Validate and when a cron job is
     * submitted.
     */
    private JTextField  cronField;
    /**
     * Shows the last Validate result: green text on success, white text on red when invalid.
     */
    private JLabel      cronStatusLabel;

    // ── Output Directory ──────────────────────────────────────────────────────
    private JTextField  outputDirField;
    /**
     * Drives both groupByRecord and whether the Name/ID folder radios are enabled.
     */
    private JCheckBox   groupByFolderCheck;
    private JRadioButton nameFolderButton;
    private JRadioButton idFolderButton;
    private JPanel      folderPanel;

    // ── Incremental ───────────────────────────────────────────────────────────
    private JCheckBox incrementalCheck;

    // ── Job Name ──────────────────────────────────────────────────────────────
    private JPanel     jobNamePanel;
    /**
     * Name for saved jobs; blank is allowed for immediate runs, which then get a generated name.
     */
    private JTextField jobNameField;

    // ── Buttons ───────────────────────────────────────────────────────────────
    private StyledButton startExportButton;
    /**
     * Visible only while Schedule Export is selected, in place of the Start Export button.
     */
    private StyledButton scheduleExportButton;

    public CsvExportPanel(SalesforceClient client,
                       ExportJobRunner runner,
                       JobScheduler scheduler,
                       String connectionId) {
        this.client       = client;
        this.runner       = runner;
        this.scheduler    = scheduler;
        this.connectionId = connectionId;

        // 12-pixel gaps between regions; only the center region is used, holding the scroll pane.
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── Two-column layout ─────────────────────────────────────────────────
        // Left column — Input + Record Type + File Type + Naming (40%)
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.setOpaque(false);

        // Right column — Export Schedule + Output Directory + Job Name + buttons (60%)
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.setOpaque(false);

        // ── LEFT: Input Section ───────────────────────────────────────────────
        JPanel inputSection = createSection("Input File");

        // Read-only so the path can only come from Browse or be cleared with Clear.
        inputField = FormFields.createTextField("No file selected...");
        inputField.setEditable(false);
        inputField.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton browseButton = new StyledButton("Browse...", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseButton.setPreferredSize(new Dimension(90, 34));
        // Only the first comma-separated cell of each line is checked, trimmed and stripped of
        // double quotes, and counted when it is 15 or 18 characters long; a header cell "Id" (2
        // characters) is not counted, but the total line count includes it. The count is only
        // displayed and is not stored in the job.
        browseButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File selected = chooser.getSelectedFile();
                inputField.setText(selected.getAbsolutePath());
                try {
                    List<String> lines = Files.readAllLines(selected.toPath());
                    long ids = lines.stream()
                            .map(l -> l.split(",")[0].trim().replaceAll("\"", ""))
                            .filter(s -> s.length() == 15 || s.length() == 18)
                            .count();
                    fileStatusLabel.setText(String.format("%d record ID(s) found  (%d total lines)", ids, lines.size()));
                } catch (Exception ex) {
                    // Any read failure, including a file that is not valid UTF-8, is reported in
                    // the status label while the path stays in the field.
                    fileStatusLabel.setText("Could not read CSV: " + ex.getMessage());
                }
            }
        });

        StyledButton clearButton = new StyledButton("Clear", StyledButton.ButtonStyle.SECONDARY);
        clearButton.setPreferredSize(new Dimension(70, 34));
        clearButton.addActionListener(e -> {
            // An empty path makes buildJobFromForm refuse to submit until another file is chosen.
            inputField.setText("");
            fileStatusLabel.setText("No file selected.");
        });

        JPanel inputRow = new JPanel(new BorderLayout(6, 0));
        inputRow.setOpaque(false);
        inputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the row's height at 40 so the vertical BoxLayout does not stretch it.
        inputRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        inputRow.add(inputField, BorderLayout.CENTER);

        JPanel inputBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        inputBtns.setOpaque(false);
        inputBtns.add(browseButton);
        inputBtns.add(clearButton);
        inputRow.add(inputBtns, BorderLayout.EAST);

        // Created after the Browse and Clear listeners that update it; they run only on click, by
        // which time the field is set.
        fileStatusLabel = new JLabel("No file selected.");
        fileStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        fileStatusLabel.setForeground(Color.decode("#6c757d"));
        fileStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // CSV format warning — drawn triangle warning icon
        final Color warnColor = Color.decode("#f9ab00");
        // 14x13 icon: triangle apex at (x+7, y), base along y+13; the "!" is centred at x + (14 -
        // textWidth) / 2 on baseline y+11. Drawing on a copy of the Graphics that is disposed
        // afterwards keeps the stroke, hints and font from reaching the rest of the label.
        JLabel warnIcon = new JLabel(new Icon() {
            public int getIconWidth()  { return 14; }
            public int getIconHeight() { return 13; }
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(warnColor);
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Triangle outline
                int[] xp = {x + 7, x, x + 14};
                int[] yp = {y,     y + 13, y + 13};
                g2.drawPolygon(xp, yp, 3);
                // "!" mark
                g2.setFont(new Font("Dialog", Font.BOLD, 8));
                FontMetrics fm = g2.getFontMetrics();
                String em = "!";
                g2.drawString(em, x + (14 - fm.stringWidth(em)) / 2, y + 11);
                g2.dispose();
            }
        });
        JLabel warnText = new JLabel("First column in the CSV file must be the record IDs.");
        warnText.setFont(new Font("Tahoma", Font.PLAIN, 13));
        warnText.setForeground(warnColor);

        JPanel warnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        warnRow.setOpaque(false);
        warnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        warnRow.add(warnIcon);
        warnRow.add(warnText);

        inputSection.add(inputRow);
        inputSection.add(Box.createVerticalStrut(4));
        inputSection.add(fileStatusLabel);
        inputSection.add(Box.createVerticalStrut(2));
        inputSection.add(warnRow);
        leftPanel.add(inputSection);
        leftPanel.add(Box.createVerticalStrut(6));

        // ── LEFT: Record Type ─────────────────────────────────────────────────
        JPanel recordTypePanel = createSection("Record Type");

        otherRecordsButton = createRadio("IDs are other objects  (find all linked files for each record)", true);
        fileRecordsButton  = createRadio("IDs are file records  (Attachment, ContentDocument)", false);

        JLabel recordTypeNote1 = createNote("Other records: all attachments / files linked to each ID are downloaded.");
        JLabel recordTypeNote2 = createNote("File records: downloaded directly without further lookup.");
        recordTypeNote1.setAlignmentX(Component.LEFT_ALIGNMENT);
        recordTypeNote2.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The group keeps the two record-type choices mutually exclusive; every radio pair or trio
        // below uses the same pattern.
        ButtonGroup recordTypeGroup = new ButtonGroup();
        recordTypeGroup.add(otherRecordsButton);
        recordTypeGroup.add(fileRecordsButton);

        recordTypePanel.add(otherRecordsButton);
        recordTypePanel.add(recordTypeNote1);
        recordTypePanel.add(Box.createVerticalStrut(2));
        recordTypePanel.add(fileRecordsButton);
        recordTypePanel.add(recordTypeNote2);
        leftPanel.add(recordTypePanel);
        leftPanel.add(Box.createVerticalStrut(6));

        // ── LEFT: File Type ───────────────────────────────────────────────────
        fileTypePanel = createSection("File Type");

        fileTypeGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        fileTypeGroup.setOpaque(false);
        fileTypeGroup.setAlignmentX(Component.LEFT_ALIGNMENT);

        bothTypesButton        = createRadio("Both (Files & Attachments)", true);
        filesOnlyButton        = createRadio("Files (ContentDocument)", false);
        attachmentsOnlyButton  = createRadio("Attachments", false);

        ButtonGroup fileTypeButtonGroup = new ButtonGroup();
        for (JRadioButton rb : new JRadioButton[]{bothTypesButton, filesOnlyButton, attachmentsOnlyButton}) {
            fileTypeButtonGroup.add(rb);
            fileTypeGroup.add(rb);
        }
        fileTypePanel.add(fileTypeGroup);

        // Conditional sub-panel for file records: ContentDocument vs Attachment
        attachmentTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        attachmentTypePanel.setOpaque(false);
        attachmentTypePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Hidden at start because other records is the default choice.
        attachmentTypePanel.setVisible(false);

        contentDocButton = createRadio("ContentDocument", true);
        attachmentButton = createRadio("Attachment", false);

        ButtonGroup attachTypeGroup = new ButtonGroup();
        for (JRadioButton rb : new JRadioButton[]{contentDocButton, attachmentButton}) {
            attachTypeGroup.add(rb);
            attachmentTypePanel.add(rb);
        }
        fileTypePanel.add(attachmentTypePanel);
        leftPanel.add(fileTypePanel);
        leftPanel.add(Box.createVerticalStrut(6));

        // Toggle: file records panel on/off based on record type selection
        otherRecordsButton.addActionListener(e -> {
            fileTypeGroup.setVisible(true);
            attachmentTypePanel.setVisible(false);
        });
        // Switching record type only swaps which radio set is visible; the hidden set keeps its
        // selection, and buildJobFromForm reads only the set that matches the record type.
        fileRecordsButton.addActionListener(e -> {
            fileTypeGroup.setVisible(false);
            attachmentTypePanel.setVisible(true);
        });

        // ── LEFT: File Naming ─────────────────────────────────────────────────
        JPanel namingPanel = createSection("File Naming");
        originalNameButton = createRadio("Original name", true);
        recordIdNameButton = createRadio("Record ID", false);

        ButtonGroup namingGroup = new ButtonGroup();
        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false);
        namingRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JRadioButton rb : new JRadioButton[]{originalNameButton, recordIdNameButton}) {
            namingGroup.add(rb);
            namingRow.add(rb);
        }
        namingPanel.add(namingRow);
        leftPanel.add(namingPanel);

        // ── RIGHT: Export Schedule ────────────────────────────────────────────
        JPanel scheduleSection = createSection("Export Schedule");
        runNowButton   = createRadio("Run immediately", true);
        scheduleButton = createRadio("Schedule Export", false);
        ButtonGroup scheduleGroup = new ButtonGroup();
        scheduleGroup.add(runNowButton);
        scheduleGroup.add(scheduleButton);
        JPanel scheduleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        scheduleRow.setOpaque(false);
        scheduleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        scheduleRow.add(runNowButton);
        scheduleRow.add(scheduleButton);
        scheduleSection.add(scheduleRow);
        rightPanel.add(scheduleSection);
        rightPanel.add(Box.createVerticalStrut(6));

        // ── RIGHT: Schedule Via (Builder vs Cron) ─────────────────────────────
        builderButton = createRadio("Schedule Builder", true);
        cronButton    = createRadio("Cron Expression", false);

        ButtonGroup builderCronGroup = new ButtonGroup();
        builderCronGroup.add(builderButton);
        builderCronGroup.add(cronButton);

        // Kept in a field so the schedule toggles can enable or disable the whole section at once.
        this.schedulePanel = createSection("Schedule Via");
        JPanel builderCronRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        builderCronRow.setOpaque(false);
        builderCronRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        builderCronRow.add(builderButton);
        builderCronRow.add(cronButton);
        this.schedulePanel.add(builderCronRow);

        // ── Builder Panel ─────────────────────────────────────────────────────
        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false);
        builderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // Row 1: Frequency + Time
        frequencyCombo = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        frequencyCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
        frequencyCombo.setPreferredSize(new Dimension(130, 32));
        // This second maximum size replaces the one set above, capping the combo at 130x32.
        frequencyCombo.setMaximumSize(new Dimension(130, 32));
        // Hour 0–23 starting at 8 and minute 0–59 starting at 0.
        hourSpinner   = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        minuteSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        for (JSpinner sp : new JSpinner[]{hourSpinner, minuteSpinner}) {
            sp.setFont(new Font("Tahoma", Font.PLAIN, 15));
            sp.setPreferredSize(new Dimension(52, 32));
            sp.setMaximumSize(new Dimension(52, 32));
            // The number model gives the spinner a NumberEditor, a DefaultEditor subclass, so the
            // cast holds; its text is centred.
            JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) sp.getEditor();
            editor.getTextField().setHorizontalAlignment(JTextField.CENTER);
        }
        JLabel atLabel   = new JLabel("at");
        JLabel colonSep  = new JLabel(":");
        atLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        colonSep.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel timeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        timeRow.setOpaque(false);
        timeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        timeRow.add(frequencyCombo);
        timeRow.add(atLabel);
        timeRow.add(hourSpinner);
        timeRow.add(colonSep);
        timeRow.add(minuteSpinner);
        builderPanel.add(timeRow);

        // Row 2: Start date
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        // With no bounds the date model starts at the current date and time; the editor shows only
        // the date, but the stored Date keeps its time of day and becomes scheduledAt as is.
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd");
        startDateSpinner.setEditor(dateEditor);
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        startDateSpinner.setMaximumSize(new Dimension(150, 32));
        JLabel startLabel = new JLabel("Start:");
        startLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false);
        startRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        startRow.add(startLabel);
        startRow.add(startDateSpinner);
        builderPanel.add(startRow);

        // Row 3: weekday checkboxes (shown/hidden by frequency)
        String[] dayNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        // Mon–Fri start checked (wd < 5), Sat and Sun unchecked.
        weekdayChecks = new JCheckBox[7];
        weekdayPanel  = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        weekdayPanel.setOpaque(false);
        weekdayPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel daysLabel = new JLabel("Days:");
        daysLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        weekdayPanel.add(daysLabel);
        for (int wd = 0; wd < 7; wd++) {
            weekdayChecks[wd] = new JCheckBox(dayNames[wd], wd < 5);
            weekdayChecks[wd].setOpaque(false);
            weekdayChecks[wd].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdayPanel.add(weekdayChecks[wd]);
        }
        weekdayPanel.setVisible(false);
        builderPanel.add(weekdayPanel);

        // Row 4: day-of-month spinner (shown for Monthly)
        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        dayOfMonthSpinner.setMaximumSize(new Dimension(60, 32));
        JLabel dayOfMonthLabel = new JLabel("Day of month:");
        dayOfMonthLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        monthDayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        monthDayPanel.setOpaque(false);
        monthDayPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        monthDayPanel.add(dayOfMonthLabel);
        monthDayPanel.add(dayOfMonthSpinner);
        monthDayPanel.setVisible(false);
        builderPanel.add(monthDayPanel);

        // Wire frequency combo to show/hide day rows
        frequencyCombo.addActionListener(e -> {
            // Compares the combo's item text literally, as does the switch in buildJobFromForm, so
            // renaming an item means changing both; Weekly and Bi-weekly show the weekday row,
            // Monthly the day-of-month row, and every other choice hides both.
            String sel = (String) frequencyCombo.getSelectedItem();
            boolean weekly  = "Weekly".equals(sel) || "Bi-weekly".equals(sel);
            boolean monthly = "Monthly".equals(sel);
            weekdayPanel.setVisible(weekly);
            monthDayPanel.setVisible(monthly);
        });

        this.schedulePanel.add(builderPanel);

        // ── Cron Panel ────────────────────────────────────────────────────────
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false);
        cronPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        // Hidden until Cron Expression is chosen, since Schedule Builder is the default.
        cronPanel.setVisible(false);

        // Default runs at 08:00 Monday to Friday, in minute hour day month weekday order.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronHint = new JLabel("Format:  minute  hour  day  month  weekday");
        cronHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronHint.setForeground(Color.decode("#6c757d"));
        cronHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton validateButton = new StyledButton("Validate", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        validateButton.setPreferredSize(new Dimension(90, 30));
        // validateCron returns an empty string when valid, otherwise the message shown after the
        // cross.
        validateButton.addActionListener(e -> {
            String validationError = validateCron(cronField.getText().trim());
            if (validationError.isEmpty()) {
                // Success clears opacity so the red background from an earlier failure stops
                // painting; a failure sets it so the background shows.
                cronStatusLabel.setOpaque(false);
                cronStatusLabel.setForeground(Color.decode("#28a745"));
                cronStatusLabel.setText("✓ Valid cron expression");
            } else {
                cronStatusLabel.setOpaque(true);
                cronStatusLabel.setBackground(Color.decode("#d93025"));
                cronStatusLabel.setForeground(Color.WHITE);
                cronStatusLabel.setText("✗ " + validationError);
            }
        });

        // Styled as a link by HTML but handled by a plain mouse listener, so any click on the
        // label opens the help dialog.
        JLabel needHelpLabel = new JLabel("<html><a href='#'>Need Help?</a></html>");
        needHelpLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        needHelpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        needHelpLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { showCronHelp(); }
        });

        JPanel cronBtnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronBtnRow.setOpaque(false);
        cronBtnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronBtnRow.add(needHelpLabel);
        cronBtnRow.add(validateButton);
        cronBtnRow.add(cronStatusLabel);

        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronHint);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronBtnRow);
        this.schedulePanel.add(cronPanel);

        // ── Toggle Builder vs Cron ────────────────────────────────────────────
        builderButton.addActionListener(e -> {
            builderPanel.setVisible(true);
            cronPanel.setVisible(false);
        });
        // Builder and cron panels are swapped by visibility; the hidden one keeps its values and
        // buildJobFromForm reads only the one matching cronButton.
        cronButton.addActionListener(e -> {
            builderPanel.setVisible(false);
            cronPanel.setVisible(true);
        });

        // ── Toggle schedule options and buttons with the schedule mode ────────
        scheduleButton.addActionListener(e -> {
            // Scheduling enables the whole Schedule Via section, then refreshButtons swaps the
            // visible button and the job-name state.
            setEnabledRecursive(this.schedulePanel, true);
            refreshButtons();
        });
        runNowButton.addActionListener(e -> {
            setEnabledRecursive(this.schedulePanel, false);
            refreshButtons();
        });
        // Disabled at start to match the default Run immediately; enabling and disabling reach
        // every descendant, including whichever of builder or cron panel is hidden.
        setEnabledRecursive(this.schedulePanel, false);   // default: run immediately
        rightPanel.add(this.schedulePanel);
        rightPanel.add(Box.createVerticalStrut(6));

        // ── RIGHT: Output Directory ───────────────────────────────────────────
        JPanel outputSection = createSection("Output Directory");

        outputDirField = FormFields.createTextField("Select output folder...");
        outputDirField.setEditable(false);
        // Default: "exports" inside the app home directory
        outputDirField.setText(FileUtils.getAppHomeDir().resolve("exports").toString());

        StyledButton browseOutputButton = new StyledButton("Browse...", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseOutputButton.setPreferredSize(new Dimension(90, 34));
        browseOutputButton.addActionListener(e -> {
            // The chooser opens at the folder currently in the field and accepts directories only.
            JFileChooser chooser = new JFileChooser(outputDirField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                outputDirField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        JPanel outputRow = new JPanel(new BorderLayout(6, 0));
        outputRow.setOpaque(false);
        outputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        outputRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputRow.add(outputDirField, BorderLayout.CENTER);
        outputRow.add(browseOutputButton, BorderLayout.EAST);
        outputSection.add(outputRow);

        groupByFolderCheck = new JCheckBox("Group files by record folder", true);
        groupByFolderCheck.setOpaque(false);
        groupByFolderCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        nameFolderButton = createRadio("Place inside record Name folder", true);
        idFolderButton   = createRadio("Place inside record ID folder", false);
        ButtonGroup folderGroup = new ButtonGroup();
        folderGroup.add(nameFolderButton);
        folderGroup.add(idFolderButton);
        folderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        folderPanel.setOpaque(false);
        folderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        folderPanel.add(nameFolderButton);
        folderPanel.add(idFolderButton);
        // Starts enabled because grouping is checked by default, then follows the checkbox.
        setEnabledRecursive(folderPanel, groupByFolderCheck.isSelected());

        groupByFolderCheck.addActionListener(e -> setEnabledRecursive(folderPanel, groupByFolderCheck.isSelected()));

        // Unchecked by default; when set, an immediate run without lastRunAt takes the scheduler's
        // last successful Via CSV time.
        incrementalCheck = new JCheckBox("Incremental  (only new since last run)");
        incrementalCheck.setOpaque(false);
        incrementalCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));
        outputSection.add(groupByFolderCheck);
        outputSection.add(folderPanel);
        outputSection.add(incrementalCheck);
        rightPanel.add(outputSection);
        rightPanel.add(Box.createVerticalStrut(6));

        // ── RIGHT: Job Name (required before a job can be saved) ──────────────
        jobNamePanel = createSection("Job Name");
        // Caps the section at 72 pixels high so BoxLayout does not stretch it.
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        // Paints a grey placeholder while the field is empty and unfocused; the baseline (height +
        // ascent - descent) / 2 centres the text, e.g. height 36, ascent 15 and descent 4 give 23.
        jobNameField = new JTextField() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    int x = getInsets().left + 4;
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString("Job name (required)", x, y);
                    g2.dispose();
                }
            }
        };
        jobNameField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(Component.LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);
        setEnabledRecursive(jobNamePanel, false);   // disabled until "Schedule Export" is chosen
        rightPanel.add(jobNamePanel);
        rightPanel.add(Box.createVerticalStrut(6));

        // ── RIGHT: Buttons ────────────────────────────────────────────────────
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttonRow.setOpaque(false);
        buttonRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        startExportButton    = new StyledButton("Start Export",    StyledButton.ButtonStyle.PRIMARY);
        scheduleExportButton = new StyledButton("Schedule Export", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        startExportButton.addActionListener(e -> submit(false));
        scheduleExportButton.addActionListener(e -> submit(true));
        startExportButton.setPreferredSize(new Dimension(150, 40));
        scheduleExportButton.setPreferredSize(new Dimension(170, 40));
        scheduleExportButton.setVisible(false);   // hidden since Run immediately is default
        // Both buttons share one centred row; refreshButtons keeps exactly one visible, so they
        // take the same place.
        buttonRow.add(scheduleExportButton);
        buttonRow.add(startExportButton);
        rightPanel.add(buttonRow);

        // ── Build columns layout ──────────────────────────────────────────────
        JPanel columnsPanel = new JPanel(new GridBagLayout());
        columnsPanel.setOpaque(false);

        // Weights 0.4 and 0.6 split spare width between the columns, and the 6-pixel inner insets
        // on each side leave a 12-pixel gap.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill    = GridBagConstraints.BOTH;
        gbc.gridy   = 0;
        gbc.weighty = 1.0;
        gbc.insets  = new Insets(0, 0, 0, 6);
        gbc.weightx = 0.4;
        gbc.gridx   = 0;
        columnsPanel.add(leftPanel, gbc);

        gbc.insets  = new Insets(0, 6, 0, 0);
        gbc.weightx = 0.6;
        gbc.gridx   = 1;
        columnsPanel.add(rightPanel, gbc);

        // Scrollbars appear only when the area is smaller than the two columns; the pane and
        // viewport are transparent so the panel background shows through.
        JScrollPane scrollPane = new JScrollPane(columnsPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);

        add(scrollPane, BorderLayout.CENTER);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Submission
    // ══════════════════════════════════════════════════════════════════════════

    private void submit(boolean schedule) {
        // Null means buildJobFromForm has already shown why the form was rejected.
        JobConfig candidateJob = buildJobFromForm();
        if (candidateJob == null) return;

        // Runs now only when called from Start Export while Run immediately is selected; every
        // other combination falls through to saving the job.
        if (!schedule && !scheduleButton.isSelected()) {
            // "Export Now" — run directly via ExportProgressDialog
            try {
                // The yyyyMMdd_HHmmss stamp gives one subfolder per second; starts within the same
                // second share a folder, since createDirectories does not fail on an existing
                // directory.
                String timestamp = java.time.LocalDateTime.now()
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                Path runDir = Path.of(candidateJob.outputDirectory)
                                  .resolve("Manual_Export_" + timestamp);
                Files.createDirectories(runDir);
                // Only this config is pointed at the subfolder; the form keeps the parent folder
                // for the next run.
                candidateJob.outputDirectory = runDir.toString();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Could not create export folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // When incremental and no lastRunAt is set, the config takes the scheduler's last
            // successful Via CSV time; with none recorded, lastRunAt stays null.
            if (candidateJob.incrementalMode && candidateJob.lastRunAt == null) {
                java.time.Instant lastSuccess = scheduler.getLastSuccessTime("Via CSV");
                if (lastSuccess != null) candidateJob.lastRunAt = lastSuccess;
            }

            // The window ancestor is cast to Frame as the dialog owner; cancelling in the dialog
            // calls the runner's cancel.
            ExportProgressDialog progressDialog = new ExportProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this),
                    "Exporting Files", candidateJob.fileType);
            progressDialog.cancelTask = runner::cancel;
            progressDialog.setOutputFolder(candidateJob.outputDirectory);

            SwingWorker<Void, Void> worker = new SwingWorker<>() {
                @Override
                protected Void doInBackground() throws Exception {
                    JobRun run = new JobRun();
                    run.jobName = candidateJob.jobName;
                    // Same key as the getLastSuccessTime lookup above, so this run can become the
                    // start point for a later incremental run.
                    run.jobTypeName = "Via CSV";
                    run.source    = "MANUAL";
                    run.outputDirectory = candidateJob.outputDirectory != null
                            ? candidateJob.outputDirectory : "";
                    run.startedAt = java.time.Instant.now();
                    run.status    = JobRun.RunStatus.RUNNING;
                    try {
                        // Each progress update from the runner is forwarded unchanged to the
                        // dialog.
                        runner.execute(candidateJob, run, progress -> {
                            progressDialog.updateProgress(progress);
                        });
                        run.finishedAt = java.time.Instant.now();
                        // Any counted error makes the run PARTIAL; only an error-free run is
                        // SUCCESS.
                        run.status = run.errorCount > 0 ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
                    } catch (Exception ex) {
                        run.finishedAt    = java.time.Instant.now();
                        run.status        = JobRun.RunStatus.EXCEPTION;
                        run.errorMessage  = ex.getMessage();
                        // Rethrown after recording so done() receives it through get() and reports
                        // the failure.
                        throw ex;
                    } finally {
                        // Status is still RUNNING only if something other than an Exception
                        // escaped, so no saved run is left RUNNING.
                        if (run.status == JobRun.RunStatus.RUNNING) {
                            run.status     = JobRun.RunStatus.EXCEPTION;
                            run.finishedAt = java.time.Instant.now();
                        }
                        // History is saved on every path; a save failure is shown on the event
                        // thread and does not stop the run from finishing.
                        try { scheduler.saveHistory(run); } catch (Exception ex) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(CsvExportPanel.this,
                                    "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                    }
                    // Reached only when execute completed; after an exception the dialog is told
                    // through fail in done() instead.
                    progressDialog.finish(run.successCount, run.errorCount, run.bytesTransferred);
                    return null;
                }

                @Override
                protected void done() {
                    // get() rethrows the worker's failure; FileUtils.rootMessage turns it into the
                    // text passed to fail.
                    try { get(); } catch (Exception ex) {
                        progressDialog.fail(FileUtils.rootMessage(ex));
                    }
                }
            };

            progressDialog.setVisible(true);
            worker.execute();
            return;
        }

        // Schedule Export — save the job
        String enteredName = jobNameField.getText().trim();

        // A blank name is refused here even though buildJobFromForm would generate one; generated
        // names are kept only for immediate runs.
        if (enteredName.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Job Name is required before saving a job.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
            jobNameField.requestFocusInWindow();
            return;
        }

        // Case-insensitive against every saved job, so "Daily Backup" clashes with "daily backup";
        // the jobId test only skips a job with the same id, and candidateJob always has a fresh
        // random id.
        boolean nameExists = scheduler.listJobs().stream()
                .anyMatch(j -> enteredName.equalsIgnoreCase(j.jobName) && !j.jobId.equals(candidateJob.jobId));
        if (nameExists) {
            JOptionPane.showMessageDialog(this,
                    "A job named \"" + enteredName + "\" already exists.\nPlease choose a different name.",
                    "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
            jobNameField.requestFocusInWindow();
            jobNameField.selectAll();
            return;
        }

        try {
            // On success only the name field is cleared; the rest of the form keeps its values.
            scheduler.saveJob(candidateJob);
            JOptionPane.showMessageDialog(this,
                    "Job \"" + enteredName + "\" saved successfully!",
                    "Saved", JOptionPane.INFORMATION_MESSAGE);
            jobNameField.setText("");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Failed to save job: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns a new JobConfig, or null after a message when the CSV path or output folder is empty
     * or a scheduled cron expression is invalid; the schedule part fills only the fields of the
     * chosen mode.
     */
    private JobConfig buildJobFromForm() {
        String csvPath      = inputField.getText().trim();
        String outputDirStr = outputDirField.getText().trim();

        if (csvPath.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select a CSV file.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        if (outputDirStr.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // ── Job name: use what the user typed, or auto-generate if blank ─────
        String typedName = jobNameField.getText().trim();
        // A blank name becomes "CSV Export " plus the current time in yyyy-MM-dd HH:mm form.
        String jobName   = typedName.isEmpty()
                ? "CSV Export " + java.time.LocalDateTime.now()
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                : typedName;

        JobConfig cfg          = new JobConfig();
        // A new random id on every call, so a built config never shares an id with a saved job.
        cfg.jobId              = UUID.randomUUID().toString();
        cfg.connectionId       = connectionId;
        cfg.jobType            = JobConfig.JobType.CSV_DOWNLOAD;
        cfg.csvFilePath        = csvPath;
        cfg.outputDirectory    = outputDirStr;
        cfg.jobName            = jobName;
        // Mark the record type so the runner knows how to treat each ID
        cfg.csvObjectName      = fileRecordsButton.isSelected() ? "" : "__PARENT__";

        // File type
        cfg.fileType = otherRecordsButton.isSelected()
                ? (filesOnlyButton.isSelected() ? JobConfig.FileType.FILES
                   : attachmentsOnlyButton.isSelected() ? JobConfig.FileType.ATTACHMENTS
                   : JobConfig.FileType.FILES_AND_ATTACHMENTS)
                : (attachmentButton.isSelected() ? JobConfig.FileType.ATTACHMENTS
                                                 : JobConfig.FileType.FILES);

        // Record ID naming only when chosen; otherwise original names are kept.
        cfg.namingMode = recordIdNameButton.isSelected()
                ? JobConfig.NamingMode.RECORD_ID : JobConfig.NamingMode.ORIGINAL;

        // Folder grouping
        cfg.groupByRecord    = groupByFolderCheck.isSelected();
        // Set even when grouping is off; BY_ID only when the ID folder radio is selected.
        cfg.groupFolderMode  = (idFolderButton != null && idFolderButton.isSelected())
                ? JobConfig.GroupFolderMode.BY_ID : JobConfig.GroupFolderMode.BY_NAME;

        // Incremental
        cfg.incrementalMode    = incrementalCheck.isSelected();

        // ── Build scheduler trigger settings ─────────────────────────────────
        if (scheduleButton.isSelected()) {
            // A cron job stores the expression with CRON mode and scheduleType ONE_TIME; the
            // builder fields are not read.
            if (cronButton.isSelected()) {
                String expr = cronField.getText().trim();
                String cronErr = validateCron(expr);
                if (!cronErr.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                            "Invalid cron expression:\n" + cronErr, "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                cfg.scheduleMode     = JobConfig.ScheduleMode.CRON;
                cfg.cronExpression   = expr;
                cfg.scheduleType     = JobConfig.ScheduleType.ONE_TIME;
            } else {
                cfg.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                // Item text maps to a schedule type; "One-time" and anything unmatched fall to
                // ONE_TIME.
                String freq = (String) frequencyCombo.getSelectedItem();
                cfg.scheduleType = switch (freq) {
                    case "Daily"     -> JobConfig.ScheduleType.DAILY;
                    case "Weekly"    -> JobConfig.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> JobConfig.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> JobConfig.ScheduleType.MONTHLY;
                    case "Yearly"    -> JobConfig.ScheduleType.YEARLY;
                    default          -> JobConfig.ScheduleType.ONE_TIME;
                };
                int hh = (Integer) hourSpinner.getValue();
                int mm = (Integer) minuteSpinner.getValue();
                // Zero-padded 24-hour time, e.g. hour 8 and minute 5 give "08:05".
                cfg.setScheduleTime(String.format("%02d:%02d", hh, mm));
                Date startDateVal = (Date) startDateSpinner.getValue();
                // The start Date, including its time of day, is stored as an Instant.
                cfg.scheduledAt = startDateVal.toInstant();
                // Weekdays for Weekly / Bi-weekly
                if (cfg.scheduleType == JobConfig.ScheduleType.WEEKLY || cfg.scheduleType == JobConfig.ScheduleType.BIWEEKLY) {
                    List<Integer> days = new ArrayList<>();
                    for (int i = 0; i < 7; i++) {
                        if (weekdayChecks[i].isSelected()) days.add(i + 1); // 1=Mon … 7=Sun
                    }
                    // E.g. Mon, Wed and Fri checked give [1, 3, 5]; with none checked the list is
                    // empty.
                    cfg.scheduleDaysOfWeek = days;
                }
                // Only Monthly stores a day of month; the spinner allows up to 31 for every month.
                if (cfg.scheduleType == JobConfig.ScheduleType.MONTHLY)
                    cfg.setScheduleDayOfMonth((Integer) dayOfMonthSpinner.getValue());
            }
        } else {
            // Run immediately gets IMMEDIATE and no schedule fields.
            cfg.scheduleType = JobConfig.ScheduleType.IMMEDIATE;
        }

        return cfg;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Public API
    // ══════════════════════════════════════════════════════════════════════════

    /** Update the output directory; blank values are ignored. */
    public void setOutputDirectory(String dir) {
        if (dir != null && !dir.isBlank()) outputDirField.setText(dir);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════════════════════════════

    /** Shows "Schedule Export" when scheduling is chosen and "Start Export" otherwise. */
    private void refreshButtons() {
        boolean saving = scheduleButton.isSelected();
        startExportButton.setVisible(!saving);
        scheduleExportButton.setVisible(saving);
        setEnabledRecursive(jobNamePanel, saving);   // Job Name is only editable when scheduling
    }

    /**
     * Returns a white vertical BoxLayout section with a titled grey line border and inner padding;
     * the unbounded maximum size lets BoxLayout stretch it to the column width.
     */
    private static JPanel createSection(String title) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#ffffff"));
        panel.setBorder(new CompoundBorder(
                new TitledBorder(new LineBorder(Color.decode("#dee2e6")),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return panel;
    }

    /**
     * Transparent, left-aligned radio in the form font; grouping is left to the caller.
     */
    private static JRadioButton createRadio(String text, boolean selected) {
        JRadioButton btn = new JRadioButton(text, selected);
        btn.setOpaque(false);
        btn.setFont(new Font("Tahoma", Font.PLAIN, 15));
        btn.setAlignmentX(Component.LEFT_ALIGNMENT);
        return btn;
    }

    /**
     * Grey small-print label indented 20 pixels so it sits under its radio's text.
     */
    private static JLabel createNote(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setBorder(new EmptyBorder(0, 20, 0, 0));
        return lbl;
    }

    /** Shows the Cron Expression reference help dialog scaled to 60% of the screen. */
    void showCronHelp() {
        // The fixed 480px body width makes the HTML label wrap instead of growing into long lines.
        String html = "<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>"
                + "<h2 style='margin-bottom:4px'>Cron Expression Reference</h2>"
                + "<p>A cron expression has <b>5 fields</b> separated by spaces:</p>"
                + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
                + "<tr style='background:#f0f0f0'><th>Field</th><th>Allowed values</th><th>Special characters</th></tr>"
                + "<tr><td><b>Minute</b></td><td>0 – 59</td><td rowspan='5'>* &nbsp; / &nbsp; - &nbsp; ,</td></tr>"
                + "<tr><td><b>Hour</b></td><td>0 – 23</td></tr>"
                + "<tr><td><b>Day of month</b></td><td>1 – 31</td></tr>"
                + "<tr><td><b>Month</b></td><td>1 – 12 or JAN–DEC</td></tr>"
                + "<tr><td><b>Day of week</b></td><td>0 – 7 (0 &amp; 7 = Sun) or SUN–SAT</td></tr>"
                + "</table>"
                + "<h3 style='margin-top:10px;margin-bottom:4px'>Common examples</h3>"
                + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
                + "<tr style='background:#f0f0f0'><th>Expression</th><th>Meaning</th></tr>"
                + "<tr><td><code>0 8 * * *</code></td><td>Every day at 8:00 AM</td></tr>"
                + "<tr><td><code>30 17 * * MON-FRI</code></td><td>Weekdays at 5:30 PM</td></tr>"
                + "<tr><td><code>0 9 1 * *</code></td><td>1st of every month at 9:00 AM</td></tr>"
                + "<tr><td><code>0 0 1 1 *</code></td><td>Every year on Jan 1 at midnight</td></tr>"
                + "</table>"
                + "</body></html>";

        // Wrap the help text in a scroll pane
        JLabel helpLabel = new JLabel(html);
        helpLabel.setBorder(new EmptyBorder(8, 8, 8, 8));

        JScrollPane helpScroll = new JScrollPane(helpLabel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // 60% of each screen dimension, e.g. a 1920x1080 screen gives 1152x648.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int w = (int)(screen.width  * 0.60);
        int h = (int)(screen.height * 0.60);
        // Scroll pane takes 60% of the screen in each direction
        helpScroll.setPreferredSize(new Dimension(w, h));
        helpScroll.setBorder(null);

        // Queued so it runs after the dialog lays out, leaving the help scrolled to the top.
        SwingUtilities.invokeLater(() ->
            helpScroll.getVerticalScrollBar().setValue(0));

        // Blocks until closed and is owned by the panel's window.
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                helpScroll, "Cron Expression Help", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Validates a 5-field cron expression. Returns empty string on success, error detail on failure. */
    private static String validateCron(String expr) {
        // Blank input fails at once; otherwise whitespace splits it into exactly 5 fields, checked
        // in order so the first bad one is reported. Example: "60 * * * *" gives "Field 'minute':
        // Value 60 out of range [0..59]."
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        String[] fields = expr.trim().split("\\s+");
        if (fields.length != 5) return "Expected 5 fields (minute hour day month weekday), got " + fields.length + ".";
        // Weekday accepts 0–7 so both 0 and 7 stand for Sunday, as the help dialog lists; only
        // month and weekday accept names.
        int[][] ranges   = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[] names   = {"minute","hour","day","month","weekday"};
        String[][] alpha = {null, null, null,
                {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
                {"SUN","MON","TUE","WED","THU","FRI","SAT"}};
        for (int i = 0; i < 5; i++) {
            String err = validateCronField(fields[i], ranges[i][0], ranges[i][1], alpha[i]);
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return "";
    }

    /** Validates a single cron field value. Returns null on success, error message on failure. */
    private static String validateCronField(String val, int min, int max, String[] alpha) {
        // Checks run in order step, list, range, name, number, each recursing into its pieces:
        // "1-10/2" splits on "/" and validates "1-10" as a range, and "1-3,5" splits on "," into a
        // range and a number. "*" and "?" pass in any field.
        if ("*".equals(val) || "?".equals(val)) return null;
        // Steps: */n or n/n
        if (val.contains("/")) {
            String[] sp = val.split("/", 2);
            if (!"*".equals(sp[0])) {
                String err = validateCronField(sp[0], min, max, alpha);
                if (err != null) return err;
            }
            try {
                int step = Integer.parseInt(sp[1]);
                if (step < 1) return "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step value: " + sp[1];
            }
            return null;
        }
        // Lists: a,b,c
        if (val.contains(",")) {
            // Each list part is trimmed and validated alone, so ranges and names can appear inside
            // a list.
            for (String part : val.split(",")) {
                String err = validateCronField(part.trim(), min, max, alpha);
                if (err != null) return err;
            }
            return null;
        }
        // Ranges: a-b
        if (val.contains("-")) {
            // Split at the first hyphen; both ends are checked against the same bounds and names,
            // so "MON-FRI" and "1-5" pass.
            String[] sp = val.split("-", 2);
            String e1 = validateCronField(sp[0], min, max, alpha);
            String e2 = validateCronField(sp[1], min, max, alpha);
            if (e1 != null) return e1;
            if (e2 != null) return e2;
            return null;
        }
        // Alpha names (SUN-SAT / JAN-DEC)
        if (alpha != null) {
            // Names match case-insensitively, so "mon" and "Jan" are accepted.
            for (String name : alpha) {
                if (name.equalsIgnoreCase(val)) return null;
            }
        }
        // Numeric
        try {
            // Anything left must be an integer inside [min, max]; other text is reported as
            // unrecognised.
            int n = Integer.parseInt(val);
            if (n < min || n > max) return "Value " + n + " out of range [" + min + ".." + max + "].";
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + val;
        }
        return null;
    }

    /** Enables or disables a panel and all of its descendants, so greyed radio inputs can't be clicked. */
    private static void setEnabledRecursive(Component comp, boolean enabled) {
        // Depth-first: the component itself, then every child of any Container, which also reaches
        // spinner editors and nested rows.
        comp.setEnabled(enabled);
        if (comp instanceof Container) {
            for (Component child : ((Container) comp).getComponents()) {
                setEnabledRecursive(child, enabled);
            }
        }
    }

}
