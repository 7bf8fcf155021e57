/*
 * Builds the form for exporting Static Resources or Documents and turns its settings into a
 * JobConfig that is either run at once or saved for the scheduler. Choosing the object clears the
 * filter rows and fieldListModel, then starts a ResourceFieldLoader for the new object name. The
 * filter rows live in FieldTableModel, and buildFilterSoql joins the complete ones into one AND
 * condition. A manual run creates a timestamped subfolder, runs ExportJobRunner in a SwingWorker
 * behind a progress dialog and records a JobRun through JobScheduler. A scheduled job is saved
 * only after its name is checked for blanks and duplicates.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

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
 * Static Resources / Documents export panel.
 *
 * Layout:
 *  - Left: Export (Static Resources | Documents), File Naming, Output Directory
 *  - Right: Add Filters (on the chosen object's fields), Export Schedule,
 *    Schedule Via, Job Name and the action buttons
 */
public final class ResourceExportPanel extends JPanel {

    /**
     * Package-private rather than private: the client, the runner and the scheduler carry out
     * every export, history write and job save made from this panel.
     */
    final SalesforceClient client;
    final ExportJobRunner runner;
    final JobScheduler     scheduler;
    private final String   connectionId;

    // Object
    private JRadioButton staticResourcesRadio, documentsRadio;

    // Filters: fields of the chosen object, and the filter rows
    final DefaultComboBoxModel<FieldInfo> fieldListModel = new DefaultComboBoxModel<>();
    /**
     * Holds the filter rows. It is emptied each time the object choice changes, because fields of
     * one object do not apply to the other.
     */
    FieldTableModel fieldModel;
    ResourceFilterTable fieldTable;
    /**
     * The field load currently in flight. It is kept so that selectObject can cancel it before
     * starting the next one.
     */
    private ResourceFieldLoader fieldLoader;

    // File naming
    private JRadioButton originalNameRadio, recordIdRadio;

    // Output folder
    private JTextField   outputDirField;
    /**
     * groupByFolderCheck is enabled only for Documents. placementPanel is enabled only when
     * Documents is chosen and grouping is ticked.
     */
    private JCheckBox    groupByFolderCheck, incrementalCheck;
    private JPanel       placementPanel;
    private JRadioButton placeByNameRadio, placeByIdRadio;

    // Schedule
    private JRadioButton runNowRadio, scheduleRadio;
    /**
     * builderRadio and cronRadio choose whether builderPanel or cronPanel is visible inside
     * schedulePanel. Exactly one of the two panels is shown at a time.
     */
    private JRadioButton builderRadio, cronRadio;
    private JPanel schedulePanel, builderPanel, cronPanel;
    private JComboBox<String> frequencyCombo;
    private JSpinner          hourSpinner, minuteSpinner, startDateSpinner;
    private JPanel            weekdaysPanel, dayOfMonthPanel;
    /**
     * Index 0 is Mon and index 6 is Sun. buildJobConfig stores index + 1, so Monday is 1 and
     * Sunday is 7.
     */
    private JCheckBox[]       dayCheckBoxes;
    private JSpinner          dayOfMonthSpinner;
    private JTextField        cronField;

    // Job name and action buttons
    private JPanel jobNamePanel;
    /**
     * Used only for saved jobs. The name section is enabled only while Schedule Export is
     * selected.
     */
    private ResourceJobNameField jobNameField;
    private StyledButton startButton, scheduleButton;

    /**
     * Builds the left column (object, naming, output folder) and the right column (filters,
     * schedule, job name, actions), then loads the default object's fields. The order matters:
     * selectObject at the end reads fieldTable, groupByFolderCheck and placementPanel, so all
     * three must exist before it runs.
     */
    public ResourceExportPanel(SalesforceClient client,
                         ExportJobRunner runner,
                         JobScheduler scheduler,
                         String connectionId) {
        this.client        = client;
        this.runner        = runner;
        this.scheduler     = scheduler;
        this.connectionId  = connectionId;

        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        JPanel leftCol = new JPanel();
        leftCol.setLayout(new BoxLayout(leftCol, BoxLayout.Y_AXIS));
        leftCol.setOpaque(false);

        // ── Left: Export (which object) ─────────────────────────────
        JPanel objectPanel = ListViewExportPanel.createSection("Export");
        staticResourcesRadio = new JRadioButton("Static Resources", true);
        documentsRadio       = new JRadioButton("Documents");
        ButtonGroup objectGroup = new ButtonGroup();
        JPanel objectRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        objectRow.setOpaque(false); objectRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{staticResourcesRadio, documentsRadio}) {
            NotesExportPanel.styleRadio(r); objectGroup.add(r); objectRow.add(r);
            // A click on either object radio reloads the fields and clears the filters, even when
            // that radio was already selected.
            r.addActionListener(e -> selectObject());
        }
        objectPanel.add(objectRow);
        leftCol.add(objectPanel);
        leftCol.add(Box.createVerticalStrut(6));

        // ── Left: File Naming ───────────────────────────────────────
        JPanel namingPanel = ListViewExportPanel.createSection("File Naming");
        originalNameRadio = new JRadioButton("Original name", true);
        recordIdRadio     = new JRadioButton("Record ID");
        ButtonGroup namingGroup = new ButtonGroup();
        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false); namingRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{originalNameRadio, recordIdRadio}) {
            NotesExportPanel.styleRadio(r); namingGroup.add(r); namingRow.add(r);
        }
        namingPanel.add(namingRow);
        leftCol.add(namingPanel);
        leftCol.add(Box.createVerticalStrut(6));

        // ── Left: Output Directory ──────────────────────────────────
        JPanel outputPanel = ListViewExportPanel.createSection("Output Directory");
        // The field is read-only, so the path changes only through Browse or setOutputDirectory.
        outputDirField = FormFields.createTextField("Select output folder...");
        outputDirField.setEditable(false);
        // Defaults to the exports folder under the application's home directory.
        outputDirField.setText(FileUtils.getAppHomeDir().resolve("exports").toString());
        StyledButton browseBtn = new StyledButton("Browse...", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseBtn.setPreferredSize(new Dimension(90, 34));
        browseBtn.addActionListener(e -> {
            // The chooser opens at the current path. Cancelling leaves the field unchanged.
            JFileChooser fc = new JFileChooser(outputDirField.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                outputDirField.setText(fc.getSelectedFile().getAbsolutePath());
        });
        JPanel dirRow = new JPanel(new BorderLayout(6, 0));
        dirRow.setOpaque(false); dirRow.setAlignmentX(LEFT_ALIGNMENT);
        dirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        dirRow.add(outputDirField, BorderLayout.CENTER);
        dirRow.add(browseBtn, BorderLayout.EAST);
        outputPanel.add(dirRow);

        // Documents live in folders; Static Resources have none, so grouping applies to Documents only
        groupByFolderCheck = new JCheckBox("Group documents by folder", true);
        groupByFolderCheck.setOpaque(false);
        groupByFolderCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));
        placeByNameRadio = new JRadioButton("Place inside folder Name folder", true);
        placeByIdRadio   = new JRadioButton("Place inside folder ID folder");
        ButtonGroup placementGroup = new ButtonGroup();
        placementPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        placementPanel.setOpaque(false); placementPanel.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{placeByNameRadio, placeByIdRadio}) {
            NotesExportPanel.styleRadio(r); placementGroup.add(r); placementPanel.add(r);
        }
        // The placement choice matters only while grouping is on, so the placement radios follow
        // the checkbox.
        groupByFolderCheck.addActionListener(e ->
                ListViewExportPanel.setEnabledRecursive(placementPanel, groupByFolderCheck.isSelected()));

        // Incremental runs use a lastRunAt cutoff. For manual runs, runExport fills that cutoff
        // from the scheduler's last successful run of the same type.
        incrementalCheck = new JCheckBox("Incremental (only new since last run)");
        incrementalCheck.setOpaque(false);
        incrementalCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        outputPanel.add(groupByFolderCheck);
        outputPanel.add(placementPanel);
        outputPanel.add(incrementalCheck);
        leftCol.add(outputPanel);

        JPanel rightCol = new JPanel();
        rightCol.setLayout(new BoxLayout(rightCol, BoxLayout.Y_AXIS));
        rightCol.setOpaque(false);

        // ── Right: Add Filters ──────────────────────────────────────
        fieldModel = new FieldTableModel();

        // Field column renderer shows "Label (API_Name)"
        TableCellRenderer fieldRenderer = (table, value, sel, foc, row, col) -> {
            // Anything that is not a FieldInfo, including a new row's null field, shows the grey
            // placeholder.
            String text = (value instanceof FieldInfo fi) ? fi.displayName() : "";
            JLabel lbl = new JLabel(text.isEmpty() ? "- click to select field -" : text);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lbl.setForeground(text.isEmpty() ? Color.decode("#6c757d") : Color.decode("#212529"));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? table.getSelectionBackground() : table.getBackground());
            lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
            return lbl;
        };

        // Remove column renderer shows ×
        TableCellRenderer removeRenderer = (table, value, sel, foc, row, col) -> {
            // Display only. The click itself is handled by ButtonCellEditor, because the column is
            // editable.
            JLabel lbl = new JLabel("\u00D7", SwingConstants.CENTER);
            lbl.setForeground(Color.decode("#e53935"));
            lbl.setFont(new Font("Tahoma", Font.BOLD, 16));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? table.getSelectionBackground() : table.getBackground());
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return lbl;
        };

        // The table receives this panel, the model, the value-cell renderer, the remove-button
        // editor and the two renderers above. The mouse listener lets a Field cell open its list
        // in one click.
        fieldTable = new ResourceFilterTable(this, fieldModel, new ResourceFieldRenderer(this), new ButtonCellEditor(), fieldRenderer, removeRenderer);
        fieldTable.addMouseListener(new ResourceFieldPickerOpener(this));
        fieldTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fieldTable.setRowHeight(28);
        fieldTable.setFillsViewportHeight(false);
        fieldTable.setShowGrid(true);
        fieldTable.setGridColor(Color.decode("#dee2e6"));
        fieldTable.setSelectionBackground(Color.decode("#e3f2fd"));
        fieldTable.setSelectionForeground(Color.decode("#212529"));
        fieldTable.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        fieldTable.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        fieldTable.getTableHeader().setForeground(Color.decode("#6c757d"));
        fieldTable.setSurrendersFocusOnKeystroke(true);
        TableColumnModel cols = fieldTable.getColumnModel();
        // Column 0 (the row number) and column 4 (the remove button) are held narrow. Field,
        // Operator and Value share the rest.
        cols.getColumn(0).setPreferredWidth(32);  cols.getColumn(0).setMaxWidth(40);  cols.getColumn(0).setMinWidth(30);
        cols.getColumn(1).setPreferredWidth(190);
        cols.getColumn(2).setPreferredWidth(110);
        cols.getColumn(3).setPreferredWidth(140);
        cols.getColumn(4).setPreferredWidth(38);  cols.getColumn(4).setMaxWidth(50);  cols.getColumn(4).setMinWidth(30);

        JScrollPane tableScroll = new JScrollPane(fieldTable);
        tableScroll.setAlignmentX(LEFT_ALIGNMENT);
        // Fixed at 130 pixels high, so more than a few 28-pixel rows scroll inside the table
        // instead of growing the form.
        tableScroll.setPreferredSize(new Dimension(0, 130));
        tableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        tableScroll.getVerticalScrollBar().setUnitIncrement(20);

        JPanel filterPanel = ListViewExportPanel.createSection("Add Filters");
        StyledButton addFilterBtn = new StyledButton("+ Add Filter", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        addFilterBtn.setPreferredSize(new Dimension(110, 28));
        addFilterBtn.setMaximumSize(new Dimension(110, 28));
        addFilterBtn.setAlignmentX(LEFT_ALIGNMENT);
        // Appends a blank FieldRow (no field, Equals, empty value) and scrolls it into view. Blank
        // rows are harmless, because buildFilterSoql skips rows without a field or a value.
        addFilterBtn.addActionListener(e -> {
            fieldModel.rows.add(new FieldRow());
            int last = fieldModel.rows.size() - 1;
            fieldModel.fireTableRowsInserted(last, last);
            fieldTable.scrollRectToVisible(fieldTable.getCellRect(last, 0, true));
        });
        JLabel filterHint = new JLabel("All conditions must match (AND).");
        filterHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        filterHint.setForeground(Color.decode("#6c757d"));
        filterHint.setAlignmentX(LEFT_ALIGNMENT);
        filterPanel.add(addFilterBtn);
        filterPanel.add(Box.createVerticalStrut(6));
        filterPanel.add(tableScroll);
        filterPanel.add(Box.createVerticalStrut(4));
        filterPanel.add(filterHint);
        rightCol.add(filterPanel);
        rightCol.add(Box.createVerticalStrut(6));

        // ── Right: Export Schedule ──────────────────────────────────
        JPanel runPanel = ListViewExportPanel.createSection("Export Schedule");
        runNowRadio   = new JRadioButton("Run immediately", true);
        scheduleRadio = new JRadioButton("Schedule Export");
        ButtonGroup runGroup = new ButtonGroup();
        JPanel runRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        runRow.setOpaque(false); runRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{runNowRadio, scheduleRadio}) {
            NotesExportPanel.styleRadio(r); runGroup.add(r); runRow.add(r);
        }
        runPanel.add(runRow);
        rightCol.add(runPanel);
        rightCol.add(Box.createVerticalStrut(6));

        // ── Right: Schedule Via (Builder / Cron) ────────────────────
        builderRadio = new JRadioButton("Schedule Builder", true);
        cronRadio    = new JRadioButton("Cron Expression");
        ButtonGroup viaGroup = new ButtonGroup();
        schedulePanel = ListViewExportPanel.createSection("Schedule Via");
        JPanel viaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        viaRow.setOpaque(false); viaRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{builderRadio, cronRadio}) {
            NotesExportPanel.styleRadio(r); viaGroup.add(r); viaRow.add(r);
        }
        schedulePanel.add(viaRow);

        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false); builderPanel.setAlignmentX(LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // These exact strings are matched by the visibility listener below and by the switch in
        // buildJobConfig, so a rename must change all three places.
        frequencyCombo = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setPreferredSize(new Dimension(130, 32));
        frequencyCombo.setMaximumSize(new Dimension(130, 32));
        // The time spinners start at 08:00. Their models cap the hour at 0–23 and the minute at
        // 0–59.
        hourSpinner   = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        minuteSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        for (JSpinner s : new JSpinner[]{hourSpinner, minuteSpinner}) {
            s.setFont(new Font("Tahoma", Font.PLAIN, 15));
            s.setPreferredSize(new Dimension(52, 32));
            s.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) s.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        }
        JLabel atLabel = new JLabel("at"); JLabel colonLabel = new JLabel(":");
        atLabel.setFont(new Font("Tahoma", Font.PLAIN, 15)); colonLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel timeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        timeRow.setOpaque(false); timeRow.setAlignmentX(LEFT_ALIGNMENT);
        timeRow.add(frequencyCombo); timeRow.add(atLabel); timeRow.add(hourSpinner); timeRow.add(colonLabel); timeRow.add(minuteSpinner);
        builderPanel.add(timeRow);

        startDateSpinner = new JSpinner(new SpinnerDateModel());
        startDateSpinner.setEditor(new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd"));
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        startDateSpinner.setMaximumSize(new Dimension(150, 32));
        JLabel startLabel = new JLabel("Start:"); startLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel dateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dateRow.setOpaque(false); dateRow.setAlignmentX(LEFT_ALIGNMENT);
        dateRow.add(startLabel); dateRow.add(startDateSpinner);
        builderPanel.add(dateRow);

        // Weekday checkboxes (Weekly / Bi-weekly)
        String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        dayCheckBoxes = new JCheckBox[7];
        weekdaysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        weekdaysPanel.setOpaque(false); weekdaysPanel.setAlignmentX(LEFT_ALIGNMENT);
        JLabel daysLabel = new JLabel("Days:"); daysLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        weekdaysPanel.add(daysLabel);
        for (int i = 0; i < 7; i++) {
            // i < 5 ticks Mon through Fri by default.
            dayCheckBoxes[i] = new JCheckBox(days[i], i < 5);
            dayCheckBoxes[i].setOpaque(false); dayCheckBoxes[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdaysPanel.add(dayCheckBoxes[i]);
        }
        weekdaysPanel.setVisible(false);
        builderPanel.add(weekdaysPanel);

        // Day of month (Monthly)
        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        dayOfMonthSpinner.setMaximumSize(new Dimension(60, 32));
        JLabel domLabel = new JLabel("Day of month:"); domLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dayOfMonthPanel.setOpaque(false); dayOfMonthPanel.setAlignmentX(LEFT_ALIGNMENT);
        dayOfMonthPanel.add(domLabel); dayOfMonthPanel.add(dayOfMonthSpinner);
        dayOfMonthPanel.setVisible(false);
        builderPanel.add(dayOfMonthPanel);

        // Weekday boxes show only for Weekly and Bi-weekly. The day-of-month spinner shows only
        // for Monthly.
        frequencyCombo.addActionListener(e -> {
            String sel = (String) frequencyCombo.getSelectedItem();
            weekdaysPanel.setVisible("Weekly".equals(sel) || "Bi-weekly".equals(sel));
            dayOfMonthPanel.setVisible("Monthly".equals(sel));
        });
        schedulePanel.add(builderPanel);

        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false); cronPanel.setAlignmentX(LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        cronPanel.setVisible(false);
        // The default has five fields: minute 0, hour 8, any day, any month, Monday to Friday.
        // This matches the hint's field order.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        JLabel cronHint = new JLabel("Format:  minute  hour  day  month  weekday");
        cronHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronHint.setForeground(Color.decode("#6c757d"));
        cronHint.setAlignmentX(LEFT_ALIGNMENT);
        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronHint);
        schedulePanel.add(cronPanel);

        builderRadio.addActionListener(e -> { builderPanel.setVisible(true);  cronPanel.setVisible(false); });
        cronRadio.addActionListener(e    -> { builderPanel.setVisible(false); cronPanel.setVisible(true); });
        // Enabling or disabling the schedule section and swapping the action buttons both follow
        // the run mode.
        scheduleRadio.addActionListener(e -> { ListViewExportPanel.setEnabledRecursive(schedulePanel, true);  updateRunMode(); });
        runNowRadio.addActionListener(e   -> { ListViewExportPanel.setEnabledRecursive(schedulePanel, false); updateRunMode(); });
        // Run immediately is the default, so the schedule section starts disabled.
        ListViewExportPanel.setEnabledRecursive(schedulePanel, false);
        rightCol.add(schedulePanel);
        rightCol.add(Box.createVerticalStrut(6));

        // ── Right: Job Name (enabled only when Schedule is selected) ─
        jobNamePanel = ListViewExportPanel.createSection("Job Name");
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        jobNameField = new ResourceJobNameField(this);
        jobNameField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);
        // Also starts disabled. updateRunMode enables it when Schedule Export is chosen.
        ListViewExportPanel.setEnabledRecursive(jobNamePanel, false);
        rightCol.add(jobNamePanel);
        rightCol.add(Box.createVerticalStrut(6));

        // ── Right: Action Row ───────────────────────────────────────
        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        actionRow.setOpaque(false); actionRow.setAlignmentX(LEFT_ALIGNMENT);
        actionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        startButton    = new StyledButton("Start Export",    StyledButton.ButtonStyle.PRIMARY);
        scheduleButton = new StyledButton("Schedule Export", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        startButton.addActionListener(e -> runExport(false));
        scheduleButton.addActionListener(e -> runExport(true));
        startButton.setPreferredSize(new Dimension(150, 40));
        scheduleButton.setPreferredSize(new Dimension(170, 40));
        // Only one action button is visible at a time. updateRunMode swaps them.
        scheduleButton.setVisible(false);
        actionRow.add(scheduleButton);
        actionRow.add(startButton);
        rightCol.add(actionRow);

        // ── GridBagLayout: left 40%, right 60% ─────────────────────
        JPanel mainGrid = new JPanel(new GridBagLayout());
        mainGrid.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        // Both columns stretch vertically. weightx splits extra width 40/60 between left and
        // right.
        gbc.fill = GridBagConstraints.BOTH; gbc.gridy = 0; gbc.weighty = 1;
        gbc.gridx = 0; gbc.weightx = 0.40; gbc.insets = new Insets(0, 0, 0, 6);
        mainGrid.add(leftCol, gbc);
        gbc.gridx = 1; gbc.weightx = 0.60; gbc.insets = new Insets(0, 6, 0, 0);
        mainGrid.add(rightCol, gbc);

        // With no horizontal scrollbar, the columns must fit the width. RecordLeftColumn-style
        // zero widths are not used here, so the weights and minimum sizes decide the split.
        JScrollPane mainScroll = new JScrollPane(mainGrid,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mainScroll.setOpaque(false); mainScroll.getViewport().setOpaque(false);
        mainScroll.setBorder(null);
        add(mainScroll, BorderLayout.CENTER);

        // Loads the Static Resource fields for the default choice and disables the Documents-only
        // grouping controls.
        selectObject();
    }

    // ── Object choice ────────────────────────────────────────────────────────

    private String objectName() { return documentsRadio.isSelected() ? "Document" : "StaticResource"; }

    /** The run label, as JobScheduler names BULK_DOWNLOAD runs of these file types. */
    private String jobTypeName() { return documentsRadio.isSelected() ? "Documents" : "Static Resources"; }

    /** Clears the filter rows and loads the chosen object's fields. */
    private void selectObject() {
        // Cancel editing first. Otherwise a later stop would write into a row index that the clear
        // below removes.
        if (fieldTable.isEditing()) fieldTable.getCellEditor().cancelCellEditing();
        fieldModel.rows.clear();
        fieldModel.fireTableDataChanged();
        fieldListModel.removeAllElements();
        if (fieldLoader != null) fieldLoader.cancel(true); // a late answer must not fill in the other object's fields
        (fieldLoader = new ResourceFieldLoader(this, objectName())).execute();
        // Grouping applies only to Documents. The placement radios also need grouping to be
        // ticked.
        ListViewExportPanel.setEnabledRecursive(groupByFolderCheck, documentsRadio.isSelected());
        ListViewExportPanel.setEnabledRecursive(placementPanel, documentsRadio.isSelected() && groupByFolderCheck.isSelected());
    }

    /** Opens the field list at once when a Field cell is clicked. */
    final void openFieldPicker() {
        // Acts only while the Field column (1) is being edited by a combo box. Any other editor or
        // column is left alone.
        if (fieldTable.getEditingColumn() == 1 && fieldTable.getEditorComponent() instanceof JComboBox<?> combo)
            combo.showPopup();
    }

    // ── Run / Schedule ───────────────────────────────────────────────────────

    private void runExport(boolean schedule) {
        // buildJobConfig has already shown a message when it returns null.
        JobConfig job = buildJobConfig();
        if (job == null) return;

        // This is the manual path: Start was pressed while Run immediately is selected. Everything
        // else falls through to saving a scheduled job.
        if (!schedule && !scheduleRadio.isSelected()) {
            try {
                // Each manual run writes into its own Manual_Export_<yyyyMMdd_HHmmss> folder under
                // the chosen directory. createDirectories also makes any missing parents.
                String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                Path manualDir = Path.of(job.outputDirectory).resolve("Manual_Export_" + ts);
                Files.createDirectories(manualDir);
                job.outputDirectory = manualDir.toString();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Could not create export folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            String jobTypeName = jobTypeName();
            Instant lastSuccess;
            // Only when incremental is ticked and no cutoff is set does it ask the scheduler for
            // the last successful run of this type. Short-circuiting means the lookup happens only
            // then. When there is no earlier success, lastRunAt stays unset.
            if (job.incrementalMode && job.lastRunAt == null
                    && (lastSuccess = scheduler.getLastSuccessTime(jobTypeName)) != null) {
                job.lastRunAt = lastSuccess;
            }
            var dialog = new ExportProgressDialog((Frame) SwingUtilities.getWindowAncestor(this),
                    "Exporting " + jobTypeName, job.fileType);
            // The dialog's cancel action stops the runner.
            dialog.cancelTask = runner::cancel;
            dialog.setOutputFolder(job.outputDirectory);
            SwingWorker<Void, Void> w = new SwingWorker<>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // This run record is what ends up in Job History, whether the export succeeds
                    // or fails.
                    JobRun run = new JobRun();
                    run.jobName     = job.jobName;
                    run.jobTypeName = jobTypeName;
                    run.source      = "MANUAL";
                    run.outputDirectory = job.outputDirectory != null ? job.outputDirectory : "";
                    run.startedAt = Instant.now();
                    run.status    = JobRun.RunStatus.RUNNING;
                    try {
                        runner.execute(job, run, p -> dialog.updateProgress(p));
                        run.finishedAt = Instant.now();
                        // Any per-file error turns the run into PARTIAL instead of SUCCESS.
                        run.status = run.errorCount > 0 ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
                    } catch (Exception ex) {
                        run.finishedAt = Instant.now();
                        run.status    = JobRun.RunStatus.EXCEPTION;
                        run.errorMessage = ex.getMessage();
                        // Rethrown so that done() sees the failure through get() and shows it in
                        // the dialog.
                        throw ex;
                    } finally {
                        // Status is still RUNNING only if something other than an Exception
                        // escaped, such as an Error. The run is then recorded as EXCEPTION before
                        // saving.
                        if (run.status == JobRun.RunStatus.RUNNING) { run.status = JobRun.RunStatus.EXCEPTION; run.finishedAt = Instant.now(); }
                        // A failed history save is reported on the event thread and does not
                        // change the export's outcome.
                        try { scheduler.saveHistory(run); } catch (Exception ex) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(ResourceExportPanel.this,
                                    "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                    }
                    // Reached only when the export finished normally. A thrown exception skips
                    // this line and reaches dialog.fail in done().
                    dialog.finish(run.successCount, run.errorCount, run.bytesTransferred);
                    return null;
                }
                @Override
                protected void done() {
                    // FileUtils.rootMessage(ex) supplies the message that dialog.fail shows for
                    // the failure.
                    try { get(); } catch (Exception ex) { dialog.fail(FileUtils.rootMessage(ex)); }
                }
            };
            dialog.setVisible(true);
            w.execute();
            return;
        }

        // Scheduled — validate job name
        String jobName = jobNameField.getText().trim();
        if (jobName.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Job Name is required before saving a job.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
            jobNameField.requestFocusInWindow();
            return;
        }
        // job.jobId is a fresh random UUID, so any existing job with the same name, compared
        // ignoring case, counts as a duplicate.
        boolean duplicate = scheduler.listJobs().stream()
                .anyMatch(j -> jobName.equalsIgnoreCase(j.jobName) && !j.jobId.equals(job.jobId));
        if (duplicate) {
            JOptionPane.showMessageDialog(this,
                    "A job named \"" + jobName + "\" already exists.\nPlease choose a different name.",
                    "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
            jobNameField.requestFocusInWindow();
            jobNameField.selectAll();
            return;
        }
        try {
            scheduler.saveJob(job);
            JOptionPane.showMessageDialog(this,
                    "Job \"" + jobName + "\" saved successfully!",
                    "Saved", JOptionPane.INFORMATION_MESSAGE);
            // The name is cleared after a save, so the next save must be given a new name.
            jobNameField.setText("");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Failed to save job: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns null, after showing a message, when the output directory is blank or the cron
     * expression is invalid. Otherwise it returns a new job with a fresh id.
     */
    private JobConfig buildJobConfig() {
        String outputDir = outputDirField.getText().trim();
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        // Commit any in-progress cell editor into the model before reading values
        TableCellEditor editor = fieldTable.getCellEditor();
        // stopCellEditing pushes the edited value through setValueAt, so buildFilterSoql sees what
        // is on screen.
        if (editor != null) editor.stopCellEditing();

        JobConfig job = new JobConfig();
        job.jobId           = UUID.randomUUID().toString();
        job.connectionId    = connectionId;
        job.jobType         = JobConfig.JobType.BULK_DOWNLOAD;
        job.fileType        = documentsRadio.isSelected() ? JobConfig.FileType.DOCUMENTS : JobConfig.FileType.STATIC_RESOURCES;
        job.outputDirectory = outputDir;
        // No sobjectNames: the filter goes straight into the StaticResource / Document query
        job.filterSoql      = buildFilterSoql();

        String typedName = jobNameField.getText().trim();
        // A blank name becomes, for example, "Documents Export " followed by the current time as
        // yyyy-MM-dd HH:mm.
        job.jobName = typedName.isEmpty()
                ? jobTypeName() + " Export " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                : typedName;

        job.namingMode      = recordIdRadio.isSelected() ? JobConfig.NamingMode.RECORD_ID : JobConfig.NamingMode.ORIGINAL;
        // Static Resources are never grouped, whatever the checkbox shows.
        job.groupByRecord   = documentsRadio.isSelected() && groupByFolderCheck.isSelected();
        // Set from the radios even when grouping is off.
        job.groupFolderMode = placeByIdRadio.isSelected() ? JobConfig.GroupFolderMode.BY_ID : JobConfig.GroupFolderMode.BY_NAME;
        job.incrementalMode = incrementalCheck.isSelected();

        if (scheduleRadio.isSelected()) {
            if (cronRadio.isSelected()) {
                String expr = cronField.getText().trim();
                // validateCronExpression returns "" for a valid expression and an error text
                // otherwise.
                String err = ListViewExportPanel.validateCronExpression(expr);
                if (!err.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                            "Invalid cron expression:\n" + err,
                            "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                job.scheduleMode   = JobConfig.ScheduleMode.CRON;
                job.cronExpression = expr;
                // In cron mode the schedule type is set to ONE_TIME, and the cron expression is
                // stored next to it.
                job.scheduleType   = JobConfig.ScheduleType.ONE_TIME;
            } else {
                job.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                // Matches the combo strings. Anything unmatched, including "One-time", becomes
                // ONE_TIME.
                job.scheduleType = switch ((String) frequencyCombo.getSelectedItem()) {
                    case "Daily"     -> JobConfig.ScheduleType.DAILY;
                    case "Weekly"    -> JobConfig.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> JobConfig.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> JobConfig.ScheduleType.MONTHLY;
                    case "Yearly"    -> JobConfig.ScheduleType.YEARLY;
                    default          -> JobConfig.ScheduleType.ONE_TIME;
                };
                // Zero-padded to HH:mm, so hour 8 and minute 5 give "08:05".
                job.setScheduleTime(String.format("%02d:%02d", (int) hourSpinner.getValue(), (int) minuteSpinner.getValue()));
                // SpinnerDateModel starts at the moment it was created, and the editor shows only
                // the date, so this Instant keeps that time of day.
                job.scheduledAt = ((Date) startDateSpinner.getValue()).toInstant();
                if (job.scheduleType == JobConfig.ScheduleType.WEEKLY || job.scheduleType == JobConfig.ScheduleType.BIWEEKLY) {
                    List<Integer> dow = new ArrayList<>();
                    // With the default ticks this gives [1, 2, 3, 4, 5]. If no box is ticked, the
                    // list is empty.
                    for (int i = 0; i < 7; i++) if (dayCheckBoxes[i].isSelected()) dow.add(i + 1);
                    job.scheduleDaysOfWeek = dow;
                }
                // Day of month is stored only for Monthly jobs.
                if (job.scheduleType == JobConfig.ScheduleType.MONTHLY)
                    job.setScheduleDayOfMonth((int) dayOfMonthSpinner.getValue());
            }
        } else {
            // A run-now job gets IMMEDIATE and no schedule fields.
            job.scheduleType = JobConfig.ScheduleType.IMMEDIATE;
        }
        return job;
    }

    /** Joins the complete filter rows with AND into a SOQL condition ("" when there are none). */
    private String buildFilterSoql() {
        List<String> clauses = new ArrayList<>();
        for (FieldRow row : fieldModel.rows) {
            // Rows without a field or with a blank value add no clause.
            if (row.field == null || row.rawValue == null || row.rawValue.isBlank()) continue;
            String api = row.field.apiName;
            // A null operator is treated as Equals.
            String op  = row.operator != null ? row.operator : "Equals";
            String raw = row.rawValue;
            String sqlOp = switch (op) {
                case "Equals"           -> "=";
                case "Not Equals"       -> "!=";
                case "Greater Than"     -> ">";
                case "Less Than"        -> "<";
                case "Greater or Equal" -> ">=";
                case "Less or Equal"    -> "<=";
                // Operators that need no mapping (IN, NOT IN, INCLUDES, EXCLUDES, Contains and the
                // rest) pass through unchanged here.
                default                 -> op;
            };
            // Splits on ";", trims each part and quotes it. For example, "a; b" becomes 'a', 'b'.
            String valueList = Arrays.stream(raw.split(";"))
                    .map(s -> "'" + s.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                    .collect(Collectors.joining(", "));
            // Backslashes are escaped before quotes, so the backslash added in front of a quote is
            // not doubled again.
            String text = raw.replace("\\", "\\\\").replace("'", "\\'");
            clauses.add(switch (row.field.type) {
                // Booleans always use "=" with the raw text. For example, IsPublic with value true
                // gives IsPublic = true.
                case "boolean" -> api + " = " + raw;
                // numbers and dates go unquoted, as typed
                case "int", "double", "currency", "percent", "date", "datetime" -> api + " " + sqlOp + " " + raw;
                // op here is INCLUDES or EXCLUDES, giving Field INCLUDES ('a', 'b').
                case "multipicklist" -> api + " " + op + " (" + valueList + ")";
                // Text, id, reference and picklist fields take quoted values. For example,
                // Contains with logo gives Name LIKE '%logo%'.
                default -> switch (op) {
                    case "IN", "NOT IN"     -> api + " " + op + " (" + valueList + ")";
                    case "Contains"         -> api + " LIKE '%" + text + "%'";
                    // NOT goes in front of the whole LIKE comparison, as in NOT Name LIKE '%x%'.
                    case "Does Not Contain" -> "NOT " + api + " LIKE '%" + text + "%'";
                    case "Starts With"      -> api + " LIKE '" + text + "%'";
                    default                 -> api + " " + sqlOp + " '" + text + "'";
                };
            });
        }
        // Two complete rows give "A AND B". No complete rows give "".
        return String.join(" AND ", clauses);
    }

    /**
     * Called after either run-mode radio changes. It shows Start or Schedule, never both, and
     * enables the job name only for scheduling.
     */
    private void updateRunMode() {
        boolean schedMode = scheduleRadio.isSelected();
        startButton.setVisible(!schedMode);
        scheduleButton.setVisible(schedMode);
        ListViewExportPanel.setEnabledRecursive(jobNamePanel, schedMode);
    }

    /** Sets the output directory if the given path is not blank. */
    public final void setOutputDirectory(String path) {
        // Null or blank paths are ignored, leaving the current directory.
        if (path != null && !path.isBlank()) outputDirField.setText(path);
    }

    /** Plain text field editor with consistent font for all value cells. */
    static TableCellEditor createTextEditor(String currentValue) {
        // Delegates to ExportPanel.createTextCellEditor, passing the current value.
        return ExportPanel.createTextCellEditor(currentValue);
    }

    // ── Filter data model ────────────────────────────────────────────────────

    static final class FieldInfo {
        final String label;        // "Resource Name"
        final String apiName;      // "Name"
        final String type;         // "string", "picklist", "reference", etc.
        final List<String> picklistValues;

        FieldInfo(String label, String apiName, String type, List<String> picklistValues) {
            this.label = label; this.apiName = apiName;
            this.type  = type;  this.picklistValues = picklistValues;
        }

        /** Shown in the table and editor: "Resource Name (Name)" */
        String displayName() { return label + " (" + apiName + ")"; }

        /**
         * Combo boxes display items with toString, so the list shows the same text as the table.
         */
        @Override public String toString() { return displayName(); }
        /**
         * Equality and hashing use apiName only, so two FieldInfo objects for the same field match
         * even when their labels or picklist lists differ.
         */
        @Override public boolean equals(Object o) {
            return o instanceof FieldInfo f && apiName.equals(f.apiName);
        }
        @Override public int hashCode() { return apiName.hashCode(); }

        /** Map a Salesforce field type string to allowed operators (SOQL-compatible). */
        static List<String> operatorsFor(String type) {
            // The first entry of each list is the default that setValueAt gives a row when its
            // field is chosen. Unknown types get the text operators.
            return switch (type) {
                case "id", "reference", "picklist" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                case "boolean"       -> List.of("Equals");
                case "multipicklist" -> List.of("INCLUDES", "EXCLUDES");
                case "date", "datetime", "int", "double", "currency", "percent" -> List.of(
                    "Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                default -> List.of("Equals", "Not Equals", "Contains", "Does Not Contain", "Starts With");
            };
        }
    }

    /** One filter row: field + operator + value. */
    static final class FieldRow {
        /**
         * A new row has no field, the Equals operator and an empty value until the user fills it
         * in.
         */
        FieldInfo field    = null;
        String    operator = "Equals";
        String    rawValue = "";
    }

    final class FieldTableModel extends AbstractTableModel {
        /**
         * Column 0 shows the row number and column 4 the remove mark. Columns 1–3 map to field,
         * operator and value.
         */
        private static final String[] COLUMNS = {"#", "Field", "Operator", "Value", ""};
        final List<FieldRow> rows = new ArrayList<>();

        final FieldRow rowAt(int row) { return rows.get(row); }

        @Override public final int     getRowCount()        { return rows.size(); }
        @Override public final int     getColumnCount()     { return COLUMNS.length; }
        @Override public final String  getColumnName(int c) { return COLUMNS[c]; }
        /**
         * Every column except the number is editable. The remove column must be editable so that
         * ButtonCellEditor receives the click.
         */
        @Override public final boolean isCellEditable(int r, int c) { return c != 0; }

        @Override public final Object getValueAt(int r, int c) {
            FieldRow row = rows.get(r);
            return switch (c) {
                // Row numbers are 1-based and come from the position in the list, so they renumber
                // after a removal.
                case 0 -> r + 1;
                case 1 -> row.field;
                case 2 -> row.operator;
                case 3 -> row.rawValue;
                case 4 -> "\u00d7";
                default -> null;
            };
        }

        @Override public final void setValueAt(Object value, int r, int c) {
            FieldRow row = rows.get(r);
            switch (c) {
                case 1 -> {
                    // Choosing a field resets the operator to the first allowed one and clears the
                    // value. For example, a boolean field gets Equals and "".
                    if (value instanceof FieldInfo f) {
                        row.field    = f;
                        row.operator = FieldInfo.operatorsFor(f.type).get(0);
                        row.rawValue = "";
                        // Fires a whole-row update instead of a single-cell update.
                        fireTableRowsUpdated(r, r); // full row update so operator/value reset
                        return;
                    }
                }
                // A null operator falls back to Equals, and a null value falls back to "".
                case 2 -> row.operator = value != null ? value.toString() : "Equals";
                case 3 -> row.rawValue = value != null ? value.toString() : "";
            }
            // A non-FieldInfo value in column 1 leaves the row unchanged but still reaches this
            // update.
            fireTableCellUpdated(r, c);
        }
    }

    /** Multi-select list editor for multi-picklist values (stored ";"-separated). */
    static final class MultiSelectEditor extends AbstractCellEditor implements TableCellEditor {
        private final JButton button;
        /**
         * The selected values joined with ";". This is the form written back to the row's rawValue
         * and split again by buildFilterSoql.
         */
        private String value = "";

        MultiSelectEditor(List<String> options, ResourceExportPanel panel) {
            this.button = new JButton("Select\u2026");
            button.setFont(new Font("Tahoma", Font.PLAIN, 15));
            button.setContentAreaFilled(false);
            button.setBorderPainted(true);
            button.setFocusPainted(false);
            button.addActionListener(e -> {
                // A modal dialog, so setVisible below blocks until OK or Cancel disposes it.
                var dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(panel), "Select Values", true);
                var list = new JList<String>(options.toArray(new String[0]));
                list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                list.setFont(new Font("Tahoma", Font.PLAIN, 15));
                // pre-select
                if (!value.isBlank()) {
                    // Splits the stored value on ";" and selects each option found in the set.
                    // Values not among the options are dropped from the selection.
                    var existing = new java.util.HashSet<>(Arrays.asList(value.split(";")));
                    list.setSelectedIndices(java.util.stream.IntStream.range(0, options.size())
                            .filter(i -> existing.contains(options.get(i))).toArray());
                }
                var scroll = new JScrollPane(list);
                scroll.setPreferredSize(new Dimension(260, 200));
                scroll.setBorder(new EmptyBorder(4, 4, 4, 4));
                var okBtn  = new JButton("OK");
                var cancel = new JButton("Cancel");
                okBtn.addActionListener(ev -> {
                    // OK joins the chosen values. fireEditingStopped then lets the table read
                    // getCellEditorValue and store it through setValueAt.
                    value = String.join(";", list.getSelectedValuesList());
                    button.setText(value.isBlank() ? "Select\u2026" : value);
                    dialog.dispose();
                    fireEditingStopped();
                });
                // Cancel keeps the previous value and ends editing without writing.
                cancel.addActionListener(ev -> { dialog.dispose(); fireEditingCanceled(); });
                var bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
                bottom.add(cancel); bottom.add(okBtn);
                dialog.setLayout(new BorderLayout());
                dialog.add(scroll, BorderLayout.CENTER);
                dialog.add(bottom, BorderLayout.SOUTH);
                dialog.pack();
                dialog.setLocationRelativeTo(panel);
                dialog.setVisible(true);
            });
        }

        @Override public final Component getTableCellEditorComponent(JTable t, Object v, boolean sel, int r, int c) {
            // Reloads the cell's current value each time editing starts, since one editor instance
            // can serve several rows.
            value = v != null ? v.toString() : "";
            button.setText(value.isBlank() ? "Select\u2026" : value);
            return button;
        }
        @Override public final Object getCellEditorValue() { return value; }
    }

    /** Delete button column editor — clicking the button removes the row being edited. */
    final class ButtonCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final JButton button = new JButton("\u00d7");
        /**
         * The row being edited, recorded when the editor is handed out and read when the button is
         * clicked.
         */
        private int editingRow;

        ButtonCellEditor() {
            button.setForeground(Color.decode("#e53935"));
            button.setFont(new Font("Tahoma", Font.BOLD, 14));
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.addActionListener(e -> {
                // The row is captured, then editing is cancelled before removal, so the table is
                // no longer editing a row that is about to disappear.
                int row = editingRow;
                fireEditingCanceled();  // close cell editor first
                // Guards against a row index that no longer exists.
                if (row >= 0 && row < fieldModel.rows.size()) {
                    fieldModel.rows.remove(row);
                    // A full data change rather than a row deletion, so the row numbers in column
                    // 0 redraw.
                    fieldModel.fireTableDataChanged();
                }
            });
        }

        @Override public final Component getTableCellEditorComponent(JTable t, Object v, boolean sel, int row, int col) {
            editingRow = row;
            return button;
        }
        /**
         * Never stored, because editing always ends with cancel rather than stop.
         */
        @Override public final Object getCellEditorValue() { return null; }
        /**
         * Clicking × does not select the row.
         */
        @Override public final boolean shouldSelectCell(java.util.EventObject e) { return false; }
    }
}
