/*
 * Builds an export screen where the left column picks an object and one of its list views, and the
 * right column gathers file type, naming, schedule, output and job name choices. Objects load once
 * on a background worker; picking an object clears the view lists and starts ListViewLoader for
 * it. allViewRows holds every loaded view as {id, name}, while viewRows and viewModel hold the
 * filtered subset in the same order. runExport builds a JobConfig from all of this, then either
 * runs it at once behind a progress dialog and records a JobRun, or saves it with the scheduler.
 */
package com.selnorio.sfdc.export.ui;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export.dialog.ExportProgressDialog;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.controls.FormFields;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.FileUtils;

public final class ListViewExportPanel extends JPanel {

    final SalesforceClient client;
    final ExportJobRunner runner;
    final JobScheduler scheduler;
    private final String connectionId;

    // Left panel
    private JTextField objectSearchField;
    private DefaultListModel<String> objectModel = new DefaultListModel<>();
    private JList<String> objectList;
    /**
     * Every object label from listSObjects; filterObjects narrows it into objectModel.
     */
    List<String> objectNames = new ArrayList<>();
    private JTextField viewSearchField;
    private DefaultListModel<String> viewModel = new DefaultListModel<>();
    private JList<String> viewList;
    /**
     * The filtered views, index-aligned with viewModel; buildJobConfig takes the list view id from
     * index 0 of the selected row.
     */
    private List<String[]> viewRows = new ArrayList<>();
    /**
     * Every view of the current object as {id, name}, emptied whenever a new object is picked.
     */
    List<String[]> allViewRows = new ArrayList<>();
    JLabel viewStatusLabel;

    // Right panel
    private JRadioButton typeBothRadio, typeFilesRadio, typeAttachmentsRadio;
    private JRadioButton namingOriginalRadio, namingRecordIdRadio;
    private JTextField outputDirField;
    private JCheckBox groupFilesCheckBox;

    private JCheckBox incrementalCheckBox;
    private JPanel folderPlacementPanel;
    private JRadioButton placeByNameRadio, placeByIdRadio;

    // Run mode + scheduling
    private JRadioButton runNowRadio, scheduleRadio;
    private JRadioButton builderRadio, cronRadio;
    /**
     * scheduleViaPanel holds builderPanel and cronPanel, and the Via radios keep exactly one of
     * the two visible.
     */
    private JPanel scheduleViaPanel, builderPanel, cronPanel;

    // Builder controls
    private JComboBox<String> frequencyCombo;
    private JSpinner hourSpinner, minuteSpinner, startDateSpinner;
    private JPanel weekdaysPanel, dayOfMonthPanel;
    private JCheckBox[] dayCheckBoxes;
    private JSpinner dayOfMonthSpinner;

    // Cron controls
    private JTextField cronField;
    private JLabel cronStatusLabel;

    // Sections and action buttons
    private JPanel fileTypePanel;
    private JPanel namingPanel;
    private JPanel jobNamePanel;
    private JTextField jobNameField;
    private StyledButton startButton, scheduleButton;

    public ListViewExportPanel(SalesforceClient client,
                        ExportJobRunner runner,
                        JobScheduler scheduler,
                        String connectionId) {

        this.client = client;
        this.runner = runner;
        this.scheduler = scheduler;
        this.connectionId = connectionId;

        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // Preferred width 0 and minimum size 0 by 0 make GridBagLayout share all horizontal space
        // by weightx alone, so the columns keep roughly a 40/60 split whatever their contents;
        // height still follows the content.
        JPanel leftContent = new JPanel() {
            @Override public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
            @Override public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        leftContent.setLayout(new BoxLayout(leftContent, BoxLayout.Y_AXIS));
        leftContent.setOpaque(false);

        // ── Left: Object Scope ──────────────────────────────────────
        JPanel objectPanel = createSection("Object Scope");

        // The hint text is drawn over the field only while it is empty and unfocused, after normal
        // painting.
        objectSearchField = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    // Drawing goes to a copy of the Graphics so the hints and font do not carry
                    // over to the caller's context; the copy is disposed at the end.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    int pad = 4;
                    // Baseline that centers the text vertically: with height 36, ascent 14 and
                    // descent 3, y = (36 + 14 - 3) / 2 = 23.
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString("Search Object", getInsets().left + pad, y);
                    g2.dispose();
                }
            }
        };
        objectSearchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // The maximum height of 36 stops the vertical BoxLayout from stretching the field.
        objectSearchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        objectSearchField.setAlignmentX(LEFT_ALIGNMENT);
        // changedUpdate stays empty: for plain text fields it reports attribute changes, not typed
        // text.
        objectSearchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { filterObjects(); }
            public void removeUpdate(DocumentEvent e) { filterObjects(); }
            public void changedUpdate(DocumentEvent e) {}
        });

        objectList = new JList<>(objectModel);
        objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        objectList.addListSelectionListener(e -> {
            // Skips the in-between events of a drag or key selection, and a cleared selection,
            // which filterObjects causes when it empties the model.
            if (e.getValueIsAdjusting()) return;
            String label = objectList.getSelectedValue();
            if (label == null) return;
            String objName = SalesforceClient.extractApiName(label);
            // The display label is the text before the last '('; e.g. "Case (Case)" gives "Case".
            // A label with no '(' or one starting with '(' is used whole, trimmed.
            String objLabel = label == null ? "" : (label.lastIndexOf('(') > 0 ? label.substring(0, label.lastIndexOf('(')).trim() : label.trim());
            // The previous object's views are cleared before the load starts, so none of them can
            // be chosen against the new object while it runs.
            viewModel.clear();
            viewRows.clear();
            allViewRows.clear();
            if (viewSearchField != null) viewSearchField.setText("");
            viewStatusLabel.setText("Loading…");
            new ListViewLoader(this, objName).execute();

            // The grouping and placement labels are reworded with the object's label, falling back
            // to the generic wording when the label is blank.
            if (groupFilesCheckBox != null) {
                String groupLabel = (objLabel != null && !objLabel.isBlank())
                        ? "Group files by " + objLabel + " record"
                        : "Group files by record";
                groupFilesCheckBox.setText(groupLabel);

                String byName = (objLabel != null && !objLabel.isBlank())
                        ? "Place files inside " + objLabel + " Name folder"
                        : "Place files inside record Name folder";
                String byId = (objLabel != null && !objLabel.isBlank())
                        ? "Place files inside " + objLabel + " Id folder"
                        : "Place files inside record ID folder";
                if (placeByNameRadio != null) placeByNameRadio.setText(byName);
                if (placeByIdRadio  != null) placeByIdRadio.setText(byId);
            }
        });

        JScrollPane objectScroll = new JScrollPane(objectList);
        objectScroll.setAlignmentX(LEFT_ALIGNMENT);
        // Preferred width 0 leaves the width to the column; 160 is the list's starting height.
        objectScroll.setPreferredSize(new Dimension(0, 160));
        objectScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        objectPanel.add(objectSearchField);
        objectPanel.add(Box.createVerticalStrut(4));
        objectPanel.add(objectScroll);

        // ── Left: List Views ────────────────────────────────────────
        JPanel viewPanel = createSection("List Views");

        viewStatusLabel = new JLabel("Select an object to load list views");
        viewStatusLabel.setFont(new Font("Tahoma", Font.ITALIC, 13));
        viewStatusLabel.setForeground(Color.decode("#6c757d"));
        viewStatusLabel.setAlignmentX(LEFT_ALIGNMENT);

        viewSearchField = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    int pad = 4;
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString("Search List Views", getInsets().left + pad, y);
                    g2.dispose();
                }
            }
        };
        viewSearchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        viewSearchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        viewSearchField.setAlignmentX(LEFT_ALIGNMENT);
        viewSearchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { filterViews(); }
            public void removeUpdate(DocumentEvent e) { filterViews(); }
            public void changedUpdate(DocumentEvent e) {}
        });

        viewList = new JList<>(viewModel);
        viewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        viewList.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JScrollPane viewScroll = new JScrollPane(viewList);
        viewScroll.setAlignmentX(LEFT_ALIGNMENT);
        viewScroll.setPreferredSize(new Dimension(0, 160));
        viewScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        viewPanel.add(viewStatusLabel);
        viewPanel.add(Box.createVerticalStrut(4));
        viewPanel.add(viewSearchField);
        viewPanel.add(Box.createVerticalStrut(4));
        viewPanel.add(viewScroll);

        // Left column: stack sections
        leftContent.add(objectPanel);
        leftContent.add(Box.createVerticalStrut(6));
        leftContent.add(viewPanel);
        // Right column: options, schedule, output and actions
        JPanel rightContent = new JPanel() {
            @Override public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
            @Override public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        rightContent.setLayout(new BoxLayout(rightContent, BoxLayout.Y_AXIS));
        rightContent.setOpaque(false);
        rightContent.setAlignmentX(LEFT_ALIGNMENT);

        // ── Right: File Type ────────────────────────────────────────
        fileTypePanel = createSection("File Type");

        typeBothRadio = new JRadioButton("Both (Files & Attachments)", true);
        typeFilesRadio = new JRadioButton("Files (ContentDocument)");
        typeAttachmentsRadio = new JRadioButton("Attachments");
        ButtonGroup typeGroup = new ButtonGroup();

        JPanel typeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        typeRow.setOpaque(false); typeRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{typeBothRadio, typeFilesRadio, typeAttachmentsRadio}) {
            r.setOpaque(false); r.setFont(new Font("Tahoma", Font.PLAIN, 15));
            typeGroup.add(r); typeRow.add(r);
        }
        fileTypePanel.add(typeRow);
        rightContent.add(fileTypePanel);
        rightContent.add(Box.createVerticalStrut(6));

        // ── Right: File Naming ──────────────────────────────────────
        namingPanel = createSection("File Naming");

        namingOriginalRadio = new JRadioButton("Original name", true);
        namingRecordIdRadio = new JRadioButton("Record ID");
        ButtonGroup namingGroup = new ButtonGroup();

        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false); namingRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{namingOriginalRadio, namingRecordIdRadio}) {
            r.setOpaque(false); r.setFont(new Font("Tahoma", Font.PLAIN, 15));
            namingGroup.add(r); namingRow.add(r);
        }
        namingPanel.add(namingRow);
        rightContent.add(namingPanel);
        rightContent.add(Box.createVerticalStrut(6));

        // ── Right: Export Schedule ──────────────────────────────────
        JPanel schedulePanel = createSection("Export Schedule");

        // Run mode row
        runNowRadio  = new JRadioButton("Run immediately", true);
        scheduleRadio = new JRadioButton("Schedule Export");
        for (JRadioButton r : new JRadioButton[]{runNowRadio, scheduleRadio}) {
            r.setOpaque(false); r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup runGroup = new ButtonGroup();
        runGroup.add(runNowRadio); runGroup.add(scheduleRadio);

        JPanel runRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        runRow.setOpaque(false); runRow.setAlignmentX(LEFT_ALIGNMENT);
        runRow.add(runNowRadio); runRow.add(scheduleRadio);
        schedulePanel.add(runRow);



        // ── Schedule sub-section: Via (Builder / Cron) ────────────
        builderRadio = new JRadioButton("Schedule Builder", true);
        cronRadio    = new JRadioButton("Cron Expression");
        for (JRadioButton r : new JRadioButton[]{builderRadio, cronRadio}) {
            r.setOpaque(false); r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup viaGroup = new ButtonGroup();
        viaGroup.add(builderRadio); viaGroup.add(cronRadio);

        // "Via" panel — enabled only when Schedule is selected
        scheduleViaPanel = createSection("Schedule Via");

        JPanel viaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        viaRow.setOpaque(false); viaRow.setAlignmentX(LEFT_ALIGNMENT);
        viaRow.add(builderRadio); viaRow.add(cronRadio);
        scheduleViaPanel.add(viaRow);

        // ── Builder panel (inside scheduleViaPanel) ───────────────
        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false); builderPanel.setAlignmentX(LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // These labels are matched as strings by the visibility listener below and by the switch
        // in buildJobConfig, so a renamed label has to change in all three places.
        frequencyCombo = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        frequencyCombo.setAlignmentX(LEFT_ALIGNMENT);
        frequencyCombo.setPreferredSize(new Dimension(130, 32));
        frequencyCombo.setMaximumSize(new Dimension(130, 32));

        // Hour runs 0 to 23 starting at 8; minute runs 0 to 59 starting at 0.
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

        // SpinnerDateModel starts at the current date and time; the editor shows only the date,
        // but buildJobConfig stores the full Date value as scheduledAt.
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor startEditor = new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd");
        startDateSpinner.setEditor(startEditor);
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        startDateSpinner.setMaximumSize(new Dimension(150, 32));
        JLabel startLabel = new JLabel("Start:"); startLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel dateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dateRow.setOpaque(false); dateRow.setAlignmentX(LEFT_ALIGNMENT);
        dateRow.add(startLabel); dateRow.add(startDateSpinner);
        builderPanel.add(dateRow);

        String[] days = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
        dayCheckBoxes = new JCheckBox[7];
        weekdaysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        weekdaysPanel.setOpaque(false); weekdaysPanel.setAlignmentX(LEFT_ALIGNMENT);
        JLabel daysLabel = new JLabel("Days:");
        daysLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        weekdaysPanel.add(daysLabel);
        for (int i = 0; i < 7; i++) {
            // Boxes are in Mon to Sun order and the first five, Mon to Fri, start checked;
            // buildJobConfig turns this order into day numbers.
            dayCheckBoxes[i] = new JCheckBox(days[i], i < 5);
            dayCheckBoxes[i].setOpaque(false); dayCheckBoxes[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdaysPanel.add(dayCheckBoxes[i]);
        }
        // Hidden until Weekly or Bi-weekly is chosen.
        weekdaysPanel.setVisible(false);
        builderPanel.add(weekdaysPanel);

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

        frequencyCombo.addActionListener(e -> {
            String sel = (String) frequencyCombo.getSelectedItem();
            // One-time, Daily and Yearly show neither extra row.
            weekdaysPanel.setVisible("Weekly".equals(sel) || "Bi-weekly".equals(sel));
            dayOfMonthPanel.setVisible("Monthly".equals(sel));
        });

        scheduleViaPanel.add(builderPanel);

        // ── Cron panel (inside scheduleViaPanel, hidden by default) ─
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false); cronPanel.setAlignmentX(LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        cronPanel.setVisible(false);

        // The default passes validateCronExpression: five fields, with MON-FRI checked as a range
        // of two weekday names.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronFormatLabel = new JLabel("Format:  minute  hour  day  month  weekday");
        cronFormatLabel.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronFormatLabel.setForeground(Color.decode("#6c757d"));
        cronFormatLabel.setAlignmentX(LEFT_ALIGNMENT);

        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(LEFT_ALIGNMENT);

        StyledButton validateCronBtn = new StyledButton("Validate", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        validateCronBtn.setPreferredSize(new Dimension(90, 30));
        validateCronBtn.addActionListener(e -> {
            String expr = cronField.getText().trim();
            String error = validateCronExpression(expr);
            // An empty result means valid; any other string is the message to show.
            if (error.isEmpty()) {
                cronStatusLabel.setOpaque(false);
                cronStatusLabel.setForeground(Color.decode("#28a745"));
                cronStatusLabel.setText("✓ Valid cron expression");
            } else {
                // The error style makes the label opaque so its background shows; the valid style
                // turns that off again.
                cronStatusLabel.setOpaque(true);
                cronStatusLabel.setBackground(Color.decode("#d93025"));
                cronStatusLabel.setForeground(Color.WHITE);
                cronStatusLabel.setText("✗ " + error);
            }
        });

        JLabel cronHelpLabel = new JLabel("<html><a href='#'>Need Help?</a></html>");
        cronHelpLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronHelpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cronHelpLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showCronHelp(); }
        });

        JPanel cronStatusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronStatusRow.setOpaque(false); cronStatusRow.setAlignmentX(LEFT_ALIGNMENT);
        cronStatusRow.add(cronHelpLabel); cronStatusRow.add(validateCronBtn); cronStatusRow.add(cronStatusLabel);

        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronFormatLabel);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronStatusRow);

        scheduleViaPanel.add(cronPanel);

        // ── Wire listeners ────────────────────────────────────────
        builderRadio.addActionListener(e -> { builderPanel.setVisible(true); cronPanel.setVisible(false); });
        cronRadio.addActionListener(e   -> { builderPanel.setVisible(false); cronPanel.setVisible(true); });

        // Changing the run mode enables or disables the whole Via section and, through
        // updateRunMode, swaps the action buttons and the job name state.
        scheduleRadio.addActionListener(e -> { setEnabledRecursive(scheduleViaPanel, true); updateRunMode(); });
        runNowRadio.addActionListener(e  -> { setEnabledRecursive(scheduleViaPanel, false); updateRunMode(); });
        // Run immediately is the default, so the section starts disabled.
        setEnabledRecursive(scheduleViaPanel, false);

        rightContent.add(schedulePanel);
        rightContent.add(Box.createVerticalStrut(6));
        rightContent.add(scheduleViaPanel);
        rightContent.add(Box.createVerticalStrut(6));

        // ── Right: Output Directory ─────────────────────────────────
        JPanel outputPanel = createSection("Output Directory");

        outputDirField = FormFields.createTextField("Select output folder...");
        // Not editable, so the folder changes only through Browse or the default set here.
        outputDirField.setEditable(false);
        outputDirField.setText(FileUtils.getAppHomeDir().resolve("exports").toString());

        StyledButton browseBtn = new StyledButton("Browse...", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseBtn.setPreferredSize(new Dimension(90, 34));
        browseBtn.addActionListener(e -> {
            // The chooser opens at the folder currently shown.
            JFileChooser fc = new JFileChooser(outputDirField.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                outputDirField.setText(fc.getSelectedFile().getAbsolutePath());
        });

        JPanel dirRow = new JPanel(new BorderLayout(6, 0));
        dirRow.setOpaque(false);
        dirRow.add(outputDirField, BorderLayout.CENTER);
        dirRow.add(browseBtn, BorderLayout.EAST);
        dirRow.setAlignmentX(LEFT_ALIGNMENT);
        dirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputPanel.add(dirRow);

        groupFilesCheckBox = new JCheckBox("Group files by record", true);
        groupFilesCheckBox.setOpaque(false);
        groupFilesCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 15));
        
        placeByNameRadio = new JRadioButton("Place files inside record Name folder", true);
        placeByIdRadio   = new JRadioButton("Place files inside record ID folder");
        for (JRadioButton r : new JRadioButton[]{placeByNameRadio, placeByIdRadio}) {
            r.setOpaque(false); r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup folderGroup = new ButtonGroup();
        folderGroup.add(placeByNameRadio); folderGroup.add(placeByIdRadio);
        
        folderPlacementPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        folderPlacementPanel.setOpaque(false);
        folderPlacementPanel.setAlignmentX(LEFT_ALIGNMENT);
        folderPlacementPanel.add(placeByNameRadio);
        folderPlacementPanel.add(placeByIdRadio);
        // Matches the placement radios to the checkbox's starting state; the listener below keeps
        // them in step afterwards.
        setEnabledRecursive(folderPlacementPanel, groupFilesCheckBox.isSelected());
        
        groupFilesCheckBox.addActionListener(e -> setEnabledRecursive(folderPlacementPanel, groupFilesCheckBox.isSelected()));
        
        incrementalCheckBox = new JCheckBox("Incremental (only new since last run)");
        incrementalCheckBox.setOpaque(false);
        incrementalCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 15));

        outputPanel.add(groupFilesCheckBox);
        outputPanel.add(folderPlacementPanel);
        outputPanel.add(incrementalCheckBox);
        
        outputPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        rightContent.add(outputPanel);
        rightContent.add(Box.createVerticalStrut(6));


        // ── Right: Job Name (enabled only when Schedule is selected) ────
        jobNamePanel = createSection("Job Name");
        // A maximum height of 72 keeps the section to a single field's height in the vertical
        // BoxLayout.
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        jobNameField = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString("Job name (required)", getInsets().left + 4, y);
                    g2.dispose();
                }
            }
        };
        jobNameField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);
        // Disabled until Schedule Export is chosen; updateRunMode turns it on and off.
        setEnabledRecursive(jobNamePanel, false);
        rightContent.add(jobNamePanel);
        rightContent.add(Box.createVerticalStrut(6));

        // ── Right: Action Row ───────────────────────────────────────
        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        actionRow.setOpaque(false); actionRow.setAlignmentX(LEFT_ALIGNMENT);
        actionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        startButton    = new StyledButton("Start Export",    StyledButton.ButtonStyle.PRIMARY);
        scheduleButton = new StyledButton("Schedule Export", StyledButton.ButtonStyle.OUTLINE_PRIMARY);

        // Both buttons go through runExport; the flag records which was pressed, and scheduleRadio
        // also decides the path taken.
        startButton.addActionListener(e -> runExport(false));
        scheduleButton.addActionListener(e -> runExport(true));
        startButton.setPreferredSize(new Dimension(150, 40));
        scheduleButton.setPreferredSize(new Dimension(170, 40));
        // Hidden at first; updateRunMode shows exactly one of the two buttons.
        scheduleButton.setVisible(false);

        actionRow.add(scheduleButton);
        actionRow.add(startButton);
        rightContent.add(actionRow);

        // ── GridBagLayout: left 40%, right 60% ─────────────────────
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        // BOTH with weighty 1 lets each column fill the full height of the row.
        gc.fill = GridBagConstraints.BOTH;
        gc.gridy = 0;
        gc.weighty = 1.0;

        // Left column
        gc.weightx = 0.4; gc.gridx = 0;
        // The 6-pixel insets on the inner sides give a 12-pixel gap between the columns.
        gc.insets = new Insets(0, 0, 0, 6);
        topPanel.add(leftContent, gc);

        // Right column
        gc.weightx = 0.6; gc.gridx = 1;
        gc.insets = new Insets(0, 6, 0, 0);
        topPanel.add(rightContent, gc);

        // Wrap entire content in a single scroll pane
        JScrollPane mainScroll = new JScrollPane(topPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Transparent scroll pane and viewport so the panel background shows through.
        mainScroll.setOpaque(false);
        mainScroll.getViewport().setOpaque(false);
        mainScroll.setBorder(null);
        add(mainScroll, BorderLayout.CENTER);

        // ── Load objects ────────────────────────────────────────────
        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                // Runs off the Event Dispatch Thread; done() then fills the list back on it.
                return client.listSObjects();
            }
            @Override
            protected void done() {
                try {
                    objectNames = get();
                    // Filtering at once applies any search text typed while the objects were
                    // loading.
                    filterObjects();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ListViewExportPanel.this, "Could not load objects:\n" + FileUtils.rootMessage(ex),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    void filterObjects() {
        // Case-insensitive substring match; an empty query keeps every object. Clearing the model
        // drops the selection, which the selection listener ignores.
        String query = objectSearchField.getText().trim().toLowerCase();
        objectModel.clear();
        objectNames.stream()
                .filter(n -> query.isEmpty() || n.toLowerCase().contains(query))
                .forEach(objectModel::addElement);
    }

    /**
     * Container.setEnabled does not reach child components, so the call walks the whole tree;
     * disabling scheduleViaPanel also disables the radios, spinners and cron field inside it.
     */
    static void setEnabledRecursive(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents())
                setEnabledRecursive(child, enabled);
        }
    }

    // ── Cron help dialog ──────────────────────────────────────────────────────
    void showCronHelp() {
        String html =
            "<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>" +
            "<h2 style='margin-bottom:4px'>Cron Expression Reference</h2>" +
            "<p>A cron expression has <b>5 fields</b> separated by spaces:</p>" +
            "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>" +
            "<tr style='background:#f0f0f0'><th>Field</th><th>Allowed values</th><th>Special characters</th></tr>" +
            "<tr><td><b>Minute</b></td><td>0 - 59</td><td rowspan='5'>* &nbsp; / &nbsp; - &nbsp; ,</td></tr>" +
            "<tr><td><b>Hour</b></td><td>0 - 23</td></tr>" +
            "<tr><td><b>Day of month</b></td><td>1 - 31</td></tr>" +
            "<tr><td><b>Month</b></td><td>1 - 12 or JAN-DEC</td></tr>" +
            "<tr><td><b>Day of week</b></td><td>0 - 7 (0 &amp; 7 = Sun) or SUN-SAT</td></tr>" +
            "</table>" +
            "<h3 style='margin-top:10px;margin-bottom:4px'>Special characters</h3>" +
            "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>" +
            "<tr style='background:#f0f0f0'><th>Character</th><th>Meaning</th><th>Example</th></tr>" +
            "<tr><td><b>*</b></td><td>Every value</td><td><code>* * * * *</code> - every minute</td></tr>" +
            "<tr><td><b>/</b></td><td>Step / interval</td><td><code>*/15 * * * *</code> - every 15 min</td></tr>" +
            "<tr><td><b>-</b></td><td>Range</td><td><code>0 9-17 * * *</code> - every hour 9 am-5 pm</td></tr>" +
            "<tr><td><b>,</b></td><td>List</td><td><code>0 8 * * MON,WED,FRI</code></td></tr>" +
            "</table>" +
            "<h3 style='margin-top:10px;margin-bottom:4px'>Common examples</h3>" +
            "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>" +
            "<tr style='background:#f0f0f0'><th>Expression</th><th>Meaning</th></tr>" +
            "<tr><td><code>0 8 * * *</code></td><td>Every day at 8:00 AM</td></tr>" +
            "<tr><td><code>30 17 * * MON-FRI</code></td><td>Weekdays at 5:30 PM</td></tr>" +
            "<tr><td><code>0 9 1 * *</code></td><td>1st of every month at 9:00 AM</td></tr>" +
            "<tr><td><code>0 0 1 1 *</code></td><td>Every year on Jan 1 at midnight</td></tr>" +
            "<tr><td><code>*/30 * * * *</code></td><td>Every 30 minutes</td></tr>" +
            "<tr><td><code>0 8,12,17 * * *</code></td><td>At 8 AM, 12 PM and 5 PM daily</td></tr>" +
            "</table>" +
            "</body></html>";

        JLabel label = new JLabel(html);
        label.setBorder(new EmptyBorder(8, 8, 8, 8));

        JScrollPane scroll = new JScrollPane(label,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Sized to 80% of the screen each way, e.g. 1536 by 864 on a 1920 by 1080 screen.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int w = (int)(screen.width * 0.80);
        int h = (int)(screen.height * 0.80);
        scroll.setPreferredSize(new Dimension(w, h));
        scroll.setBorder(null);
        // Scroll to the top once the dialog is shown
        SwingUtilities.invokeLater(() ->
            scroll.getVerticalScrollBar().setValue(0));

        // Parented to this panel's window so the dialog is placed over it.
        JOptionPane.showMessageDialog(
            SwingUtilities.getWindowAncestor(this), scroll,
            "Cron Expression Help", JOptionPane.INFORMATION_MESSAGE);
    }

    // ── Cron validation ──────────────────────────────────────────────────────
    static String validateCronExpression(String expr) {
        // Returns "" for a valid expression and a message otherwise, so callers test isEmpty; null
        // and blank input fail first.
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        // Splitting on runs of whitespace after trim allows extra spaces; "0 8 * *" gives 4 fields
        // and is rejected with that count.
        String[] fields = expr.trim().split("\\s+");
        if (fields.length != 5)
            return "Expected 5 fields (minute hour day month weekday), got " + fields.length + ".";

        // int[] { min, max } per field
        int[][] ranges = {
            {0, 59},   // minute
            {0, 23},   // hour
            {1, 31},   // day of month
            {1, 12},   // month
            {0, 7},    // day of week  (0 and 7 both = Sunday)
        };
        // names, ranges and aliases are index-aligned with the five fields, and only month and
        // weekday accept names.
        String[] names = { "minute", "hour", "day", "month", "weekday" };
        String[][] aliases = {
            null, null, null,
            {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
            {"SUN","MON","TUE","WED","THU","FRI","SAT"}
        };

        for (int i = 0; i < 5; i++) {
            // Stops at the first bad field; e.g. "0 24 * * *" fails at index 1 with "Field 'hour':
            // Value 24 out of range [0..23]."
            String err = validateCronField(fields[i], ranges[i][0], ranges[i][1], aliases[i]);
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return ""; // valid
    }

    /** Validates a single cron field token. Returns error string or null if OK. */
    private static String validateCronField(String field, int min, int max, String[] aliases) {
        // Wildcard
        if ("*".equals(field) || "?".equals(field)) return null;

        // Step: */n  or  range/n
        if (field.contains("/")) {
            String[] parts = field.split("/", 2);
            if (!"*".equals(parts[0])) {
                String err = validateCronField(parts[0], min, max, aliases);
                if (err != null) return err;
            }
            try {
                int step = Integer.parseInt(parts[1]);
                if (step < 1) return "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step value: " + parts[1];
            }
            return null;
        }

        // List: a,b,c
        if (field.contains(",")) {
            // Each list item is checked on its own and may be a range; e.g. "1-3,5" gives "1-3"
            // and "5".
            for (String part : field.split(",")) {
                String err = validateCronField(part.trim(), min, max, aliases);
                if (err != null) return err;
            }
            return null;
        }

        // Range: a-b
        if (field.contains("-")) {
            // MON-FRI splits into two names, each accepted; an empty end, as in "5-", fails as an
            // unrecognised value.
            String[] parts = field.split("-", 2);
            String err1 = validateCronField(parts[0], min, max, aliases);
            String err2 = validateCronField(parts[1], min, max, aliases);
            if (err1 != null) return err1;
            if (err2 != null) return err2;
            return null;
        }

        // Alias (MON, JAN, etc.)
        if (aliases != null) {
            // Names match ignoring case, so "mon" is valid in the weekday field; in the minute,
            // hour and day fields a name falls through to the number check and fails.
            for (String alias : aliases) {
                if (alias.equalsIgnoreCase(field)) return null;
            }
        }

        // Number
        try {
            // e.g. 60 in the minute field returns "Value 60 out of range [0..59]."
            int val = Integer.parseInt(field);
            if (val < min || val > max)
                return "Value " + val + " out of range [" + min + ".." + max + "].";
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + field;
        }
        return null;
    }

    // ── List view filter ─────────────────────────────────────────────────────
    void filterViews() {
        // A null search field counts as an empty query, which keeps every row.
        String query = viewSearchField == null ? "" : viewSearchField.getText().trim().toLowerCase();
        // viewRows and viewModel are rebuilt together, so list index i names viewRows.get(i).
        viewRows.clear();
        viewModel.clear();
        allViewRows.stream()
                .filter(r -> query.isEmpty() || r[1].toLowerCase().contains(query))
                .forEach(r -> { viewRows.add(r); viewModel.addElement(r[1]); });
    }

    // ── Run / Schedule ───────────────────────────────────────────────────────

    private void runExport(boolean schedule) {
        // buildJobConfig shows its own message and returns null when input is incomplete.
        JobConfig job = buildJobConfig();
        if (job == null) return;

        // The immediate path needs both the Start button and Run immediately; any other
        // combination goes on to save a scheduled job.
        if (!schedule && !scheduleRadio.isSelected()) {
            // Immediate export — run it directly
            try {
                // Each manual run writes into a new subfolder named Manual_Export_ plus the local
                // time as yyyyMMdd_HHmmss, created before the run; if it cannot be created,
                // nothing runs.
                String ts = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                Path manualDir = Path.of(job.outputDirectory)
                        .resolve("Manual_Export_" + ts);
                Files.createDirectories(manualDir);
                // outputDirectory now points at the subfolder, so the dialog and the history
                // record both show it.
                job.outputDirectory = manualDir.toString();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Could not create export folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Instant lastSuccess;
            // An incremental run with no stored last run starts from the scheduler's last success
            // time for this job type name, which must equal run.jobTypeName below; the assignment
            // inside the condition runs only when the first two checks pass.
            if (job.incrementalMode && job.lastRunAt == null
                    && (lastSuccess = scheduler.getLastSuccessTime("Via List Views")) != null) {
                job.lastRunAt = lastSuccess;
            }
            var dialog = new ExportProgressDialog((Frame) SwingUtilities.getWindowAncestor(this),
                    "Exporting Files", job.fileType);
            // Cancel in the dialog asks the runner to stop.
            dialog.cancelTask = runner::cancel;
            dialog.setOutputFolder(job.outputDirectory);
            SwingWorker<Void, Void> w = new SwingWorker<>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The JobRun records this run for Job History; source MANUAL places it on the
                    // Manual Exports subtab.
                    JobRun run = new JobRun();
                    run.jobName     = job.jobName;
                    run.jobTypeName = "Via List Views";
                    run.source      = "MANUAL";
                    run.outputDirectory = job.outputDirectory != null ? job.outputDirectory : "";
                    run.startedAt = Instant.now();
                    run.status    = JobRun.RunStatus.RUNNING;
                    try {
                        runner.execute(job, run, p -> dialog.updateProgress(p));
                        run.finishedAt = Instant.now();
                        // Any failed file makes the run PARTIAL, e.g. 10 downloaded and 1 failed.
                        run.status = run.errorCount > 0 ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
                    } catch (Exception ex) {
                        run.finishedAt = Instant.now();
                        run.status    = JobRun.RunStatus.EXCEPTION;
                        run.errorMessage = ex.getMessage();
                        // Rethrown so get() in done() fails and the dialog shows the error.
                        throw ex;
                    } finally {
                        // A throwable that is not an Exception skips both branches and leaves
                        // RUNNING; it is marked EXCEPTION here so the saved run is not left as
                        // running.
                        if (run.status == JobRun.RunStatus.RUNNING) { run.status = JobRun.RunStatus.EXCEPTION; run.finishedAt = Instant.now(); }
                        // History is saved whatever the outcome; a save failure is shown through
                        // invokeLater because this code runs on the worker thread.
                        try { scheduler.saveHistory(run); } catch (Exception ex) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(ListViewExportPanel.this,
                                    "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                    }
                    // Reached only on success, since the catch rethrows.
                    dialog.finish(run.successCount, run.errorCount, run.bytesTransferred);
                    return null;
                }
                @Override
                protected void done() {
                    // rootMessage unwraps the wrapping exception that get() throws.
                    try { get(); } catch (Exception ex) { dialog.fail(FileUtils.rootMessage(ex)); }
                }
            };
            dialog.setVisible(true);
            w.execute();
            return;
        }

        // Scheduled — validate job name
        String jobName = jobNameField.getText().trim();
        // A scheduled job needs a typed name; the generated name from buildJobConfig only applies
        // to immediate runs.
        if (jobName.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Job Name is required before saving a job.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
            jobNameField.requestFocusInWindow();
            return;
        }
        // Check for duplicate job name
        boolean duplicate = scheduler.listJobs().stream()
                .anyMatch(j -> jobName.equalsIgnoreCase(j.jobName)
                        && !j.jobId.equals(job.jobId));
        // Names compare ignoring case, so "Daily" and "daily" clash.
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
            // Only the name is cleared after saving; the other options stay for the next job.
            jobNameField.setText("");
            return;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Failed to save job: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Checks object, then list view, then output folder, showing a warning and returning null at
     * the first gap.
     */
    private JobConfig buildJobConfig() {
        String objectName = SalesforceClient.extractApiName(objectList.getSelectedValue());
        if (objectName == null || objectName.isBlank()) {
            JOptionPane.showMessageDialog(this, "Please select an object.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        int selectedRow = viewList.getSelectedIndex();
        // The bounds check against viewRows guards the mapping from list index to view id.
        if (selectedRow < 0 || selectedRow >= viewRows.size()) {
            JOptionPane.showMessageDialog(this, "Please select a list view.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        String listViewId = viewRows.get(selectedRow)[0];
        String outputDir  = outputDirField.getText().trim();
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        JobConfig job = new JobConfig();
        // Each call creates a new jobId.
        job.jobId         = UUID.randomUUID().toString();
        job.connectionId  = connectionId;
        job.jobType       = JobConfig.JobType.LIST_VIEW_DOWNLOAD;
        job.outputDirectory = outputDir;
        job.sobjectNames  = List.of(objectName);
        job.listViewId    = listViewId;
        job.filterSoql    = "";

        String typedName = jobNameField.getText().trim();
        // With no typed name the job is named "List View Export " plus the current time as
        // yyyy-MM-dd HH:mm.
        job.jobName = typedName.isEmpty()
                ? "List View Export " + LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                : typedName;

        // Both is the default; FILES or ATTACHMENTS is set only when its radio is chosen.
        JobConfig.FileType ft = JobConfig.FileType.FILES_AND_ATTACHMENTS;
        if (typeFilesRadio.isSelected()) ft = JobConfig.FileType.FILES;
        else if (typeAttachmentsRadio.isSelected()) ft = JobConfig.FileType.ATTACHMENTS;
        job.fileType = ft;

        job.namingMode    = namingRecordIdRadio.isSelected() ? JobConfig.NamingMode.RECORD_ID : JobConfig.NamingMode.ORIGINAL;
        job.groupByRecord = groupFilesCheckBox.isSelected();
        // BY_ID only when the ID radio is chosen; the mode is stored even when grouping is off.
        job.groupFolderMode = placeByIdRadio != null && placeByIdRadio.isSelected()
                ? JobConfig.GroupFolderMode.BY_ID : JobConfig.GroupFolderMode.BY_NAME;
        job.incrementalMode = incrementalCheckBox.isSelected();

        if (scheduleRadio.isSelected()) {
            // The cron text is validated again here, so an expression that was never validated
            // with the button still cannot be saved.
            if (cronRadio.isSelected()) {
                String expr = cronField.getText().trim();
                String err = validateCronExpression(expr);
                if (!err.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                            "Invalid cron expression:\n" + err,
                            "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                job.scheduleMode     = JobConfig.ScheduleMode.CRON;
                job.cronExpression   = expr;
                // Cron jobs store ONE_TIME as the schedule type alongside the expression.
                job.scheduleType     = JobConfig.ScheduleType.ONE_TIME;
            } else {
                job.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                String freq = (String) frequencyCombo.getSelectedItem();
                // Matches the combo's labels; One-time and any unknown label become ONE_TIME.
                job.scheduleType = switch (freq) {
                    case "Daily"     -> JobConfig.ScheduleType.DAILY;
                    case "Weekly"    -> JobConfig.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> JobConfig.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> JobConfig.ScheduleType.MONTHLY;
                    case "Yearly"    -> JobConfig.ScheduleType.YEARLY;
                    default          -> JobConfig.ScheduleType.ONE_TIME;
                };
                int h = (int) hourSpinner.getValue();
                int m = (int) minuteSpinner.getValue();
                // Zero-padded, e.g. hour 8 and minute 5 give "08:05".
                job.setScheduleTime(String.format("%02d:%02d", h, m));
                Date startDate = (Date) startDateSpinner.getValue();
                job.scheduledAt = startDate.toInstant();
                if (job.scheduleType == JobConfig.ScheduleType.WEEKLY || job.scheduleType == JobConfig.ScheduleType.BIWEEKLY) {
                    List<Integer> dow = new ArrayList<>();
                    // Days are stored as 1 to 7 from Mon to Sun, e.g. Mon and Wed checked give [1,
                    // 3].
                    for (int i = 0; i < 7; i++) if (dayCheckBoxes[i].isSelected()) dow.add(i + 1);
                    job.scheduleDaysOfWeek = dow;
                }
                // Only Monthly stores a day of month.
                if (job.scheduleType == JobConfig.ScheduleType.MONTHLY)
                    job.setScheduleDayOfMonth((int) dayOfMonthSpinner.getValue());
            }
        } else {
            // Jobs run immediately get IMMEDIATE as their schedule type.
            job.scheduleType = JobConfig.ScheduleType.IMMEDIATE;
        }

        return job;
    }

    private void updateRunMode() {
        boolean schedMode = scheduleRadio.isSelected();
        startButton.setVisible(!schedMode);
        scheduleButton.setVisible(schedMode);
        setEnabledRecursive(jobNamePanel, schedMode);
    }

    // ── Panel factory ────────────────────────────────────────────────────────
    static JPanel createSection(String title) {
        // Vertical BoxLayout, unlike the BorderLayout sections in JobListPanel; callers add
        // children from top to bottom.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#ffffff"));
        panel.setBorder(new CompoundBorder(
                new TitledBorder(
                        new LineBorder(Color.decode("#dee2e6")),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15),
                        Color.decode("#6c757d")
                ),
                new EmptyBorder(4, 8, 4, 8)
        ));
        // Left alignment and an unbounded maximum size let the section fill the column's width in
        // the parent BoxLayout.
        panel.setAlignmentX(LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return panel;
    }
}
