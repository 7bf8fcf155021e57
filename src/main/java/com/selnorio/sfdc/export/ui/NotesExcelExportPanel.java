/*
 * Swing panel that exports the classic Note or ContentNote records linked to records of a
 * user-chosen primary object, with chosen columns and optional filters on both sides. The
 * constructor lays out a 40/60 two-column form, loads the object list in the background and
 * pre-loads the Note fields; picking an object hands its API name, with this panel, to
 * NotesExcelFieldLoader. Each side keeps its filter table, field choices and logic text in a
 * FilterPanelState, which validateAndBuildFilter and conditionSql turn into a SOQL WHERE clause
 * once checkLogicSyntax has accepted any numbered logic. runExport validates the form, snapshots
 * the selections and passes them to NotesExcelExportWorker, while exportRecords queries parents,
 * fetches notes in batches of 200 ids, pairs each note with its parent and writes CSV or an XLSX
 * sheet. The schedule section switches controls on and off and checks five-field cron text with
 * validateCronExpr.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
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
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.selnorio.sfdc.export.dialog.ExportProgressDialog;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.FileUtils;

/** Panel for exporting Notes or Enhanced Notes linked to records of a chosen primary object. */
public final class NotesExcelExportPanel extends JPanel {

    /**
     * Shared service used for the object list, field describes, SOQL queries and content
     * downloads; package-visible so helper classes in this package can reach it through the panel.
     */
    final SalesforceClient client;
    /**
     * Its reserveCredits is called once per exported data row inside exportRecords; an exception
     * from it propagates and aborts the export.
     */
    final ExportJobRunner runner;
    final JobScheduler scheduler;
    private final String connectionId;

    // Secondary note object types hidden from the primary object list
    static final Set<String> EXCLUDED_OBJECT_TYPES = Set.of("Note", "ContentNote");

    // ---- Primary object panel ----
    private JTextField searchField;
    private JList<String> objectList;
    private DefaultListModel<String> objectListModel;
    /**
     * Every loaded object name except Note and ContentNote; refreshObjectList rebuilds
     * objectListModel from this list, so new data belongs here and the model is derived from it.
     */
    List<String> objectNames = new ArrayList<>();

    // ---- Secondary object type radio buttons ----
    private JRadioButton notesRadio;
    private JRadioButton contentNotesRadio;

    // ---- Output directory ----
    private JTextField outputDirField;
    /**
     * Called with the new path only when the user approves a folder in the Browse dialog;
     * setOutputDirectory changes the field without calling them.
     */
    private final List<Consumer<String>> outputDirListeners = new ArrayList<>();

    /**
     * Sets the shown output folder; does nothing while the field is still null and does not notify
     * outputDirListeners.
     */
    public void setOutputDirectory(String dir) {
        if (outputDirField != null) outputDirField.setText(dir);
    }

    // ---- Field selection ----
    final List<FieldInfo> primaryFields = new ArrayList<>();
    /**
     * Full describe result of the current note type, sorted by label; loadFields replaces it each
     * time a note type is loaded.
     */
    final List<FieldInfo> secondaryFields = new ArrayList<>();
    /**
     * The user's chosen export columns; their order sets the column order of the header and of
     * every row in exportRecords. FieldInfo equality is by API name only.
     */
    final List<FieldInfo> selectedPrimaryFields = new ArrayList<>();
    final List<FieldInfo> selectedSecondaryFields = new ArrayList<>();

    /**
     * Disabled until the selected object's fields have loaded and whenever the selection is
     * cleared; its text doubles as the loading and selection-count indicator.
     */
    JButton primaryFieldsButton;
    JButton secondaryFieldsButton;

    // ---- Filter panels ----
    final FilterPanelState primaryFilters = new FilterPanelState();
    /**
     * Each FilterPanelState gets its table model, field editor, table and logic panel from
     * buildFilterSection; only fieldModel exists before that call.
     */
    final FilterPanelState secondaryFilters = new FilterPanelState();

    // ---- Scheduling ----
    private JRadioButton runNowRadio;
    private JRadioButton scheduleRadio;
    /**
     * Holds the builder and cron sub-panels; it stays recursively disabled while Run immediately
     * is chosen.
     */
    private JPanel scheduleOptionsPanel;
    private JRadioButton scheduleBuilderRadio;
    private JRadioButton cronExpressionRadio;
    private JPanel builderPanel;
    private JPanel cronPanel;
    private JComboBox<String> frequencyCombo;
    private JSpinner hourSpinner;
    private JSpinner minuteSpinner;
    private JSpinner startDateSpinner;
    private JPanel weekdaysPanel;
    private JPanel monthDayPanel;
    private JCheckBox[] weekdayCheckBoxes;
    private JSpinner dayOfMonthSpinner;
    private JTextField cronField;
    /**
     * Shows the Validate result; it is opaque only while showing an error, so its background is
     * painted only then.
     */
    private JLabel cronStatusLabel;

    // ---- Job name ----
    private JPanel jobNamePanel;
    /**
     * Required only on the scheduled path of runExport; enabled together with the schedule
     * options.
     */
    private JTextField jobNameField;

    // ---- Buttons ----
    private StyledButton exportButton;
    /**
     * Visible only while Schedule Export is chosen, when it takes the place of the export button.
     */
    private StyledButton scheduleButton;

    // ======================================================================
    public NotesExcelExportPanel(SalesforceClient client, ExportJobRunner runner,
                             JobScheduler scheduler, String connectionId) {
        this.client = client;
        this.runner = runner;
        this.scheduler = scheduler;
        this.connectionId = connectionId;

        // Everything else ends up inside one scroll pane added to CENTER at the end of the
        // constructor.
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // Two columns placed side by side in a single grid row
        JPanel leftCol  = createColumnPanel();
        JPanel rightCol = createColumnPanel();

        // ================================================================
        // === LEFT COLUMN ===
        // ================================================================

        // 1. Primary Object Scope
        JPanel primaryScopePanel = createSectionPanel("Primary Object Scope");

        final String srchHint = "Search parent object…";
        // Text field subclass that paints a grey hint over its own content.
        searchField = new JTextField() {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                // The hint is drawn only when the field is empty and unfocused, after the normal
                // paint. Its baseline centres the text vertically: for a 36-pixel field with
                // ascent 15 and descent 4 it is (36 + 15 - 4) / 2 = 23.
                if (getText().isEmpty() && !isFocusOwner()) {
                    // Drawing uses a copy of the Graphics so the font, colour and hint changes do
                    // not leak into other painting; the copy is disposed afterwards.
                    Graphics2D g2 = (Graphics2D) graphics.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    Insets ins = getInsets();
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(srchHint, ins.left + 4,
                            (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        searchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        searchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        searchField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Each insertion or removal re-filters the object list; changedUpdate reports only
        // attribute changes, which a plain text field does not produce, so it is left empty.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                refreshObjectList();
            }

            public void removeUpdate(DocumentEvent doc) {
                refreshObjectList();
            }

            public void changedUpdate(DocumentEvent doc) {
            }
        });

        objectListModel = new DefaultListModel<>();
        objectList = new JList<>(objectListModel);
        objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectList.setVisibleRowCount(8);
        objectList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Events with getValueIsAdjusting set are skipped, so one click starts only one field
        // load.
        objectList.addListSelectionListener(ev -> {
            if (ev.getValueIsAdjusting()) return;
            String val = objectList.getSelectedValue();
            // A null selection also occurs when refreshObjectList clears the model during a
            // search; the primary field lists, filter field choices and filter rows are reset so
            // nothing from the old object remains.
            if (val == null) {
                primaryFieldsButton.setEnabled(false);
                primaryFieldsButton.setText("Choose Primary Object Fields");
                primaryFields.clear();
                selectedPrimaryFields.clear();
                primaryFilters.fieldModel.removeAllElements();
                primaryFilters.filterModel.clearRows();
                return;
            }
            String apiName = SalesforceClient.extractApiName(val);
            // The button stays disabled while NotesExcelFieldLoader, given this panel and the API
            // name, runs in the background.
            primaryFieldsButton.setEnabled(false);
            primaryFieldsButton.setText("Loading " + apiName + " fields…");
            new NotesExcelFieldLoader(this, apiName)
                    .execute();
        });

        JScrollPane objectScroll = new JScrollPane(objectList);
        objectScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A zero preferred width keeps the list from widening the left column; the height of 160
        // sets its initial size.
        objectScroll.setPreferredSize(new Dimension(0, 160));
        objectScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // The same label is reused to show the error if the background object load fails.
        JLabel noteInfoLbl = new JLabel("<html><small>Notes and Enhanced Notes are automatically excluded from this list.</small></html>");
        noteInfoLbl.setFont(new Font("Tahoma", Font.ITALIC, 13));
        noteInfoLbl.setForeground(Color.decode("#6c757d"));
        noteInfoLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        primaryScopePanel.add(searchField);
        primaryScopePanel.add(Box.createVerticalStrut(4));
        primaryScopePanel.add(objectScroll);
        primaryScopePanel.add(Box.createVerticalStrut(4));
        primaryScopePanel.add(noteInfoLbl);

        leftCol.add(primaryScopePanel);
        leftCol.add(Box.createVerticalStrut(6));

        // 2. Secondary Object Scope — radio buttons
        JPanel secondaryScopePanel = createSectionPanel("Secondary Object Scope");

        // Classic Notes is the default, matching the loadFields("Note") call at the end of the
        // constructor.
        notesRadio = createRadioButton("Notes (classic)", true);
        contentNotesRadio = createRadioButton("Enhanced Notes (ContentNote)", false);
        ButtonGroup secondaryGroup = new ButtonGroup();
        secondaryGroup.add(notesRadio);
        secondaryGroup.add(contentNotesRadio);

        // Selecting a note type, even one already selected, clears the chosen secondary fields and
        // filter rows, which refer to the previous object's fields, and reloads that type's
        // fields.
        notesRadio.addActionListener(event -> {
            selectedSecondaryFields.clear();
            secondaryFilters.filterModel.clearRows();
            loadFields("Note");
        });
        contentNotesRadio.addActionListener(event -> {
            selectedSecondaryFields.clear();
            secondaryFilters.filterModel.clearRows();
            loadFields("ContentNote");
        });

        JPanel radioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        radioRow.setOpaque(false);
        radioRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        radioRow.add(notesRadio);
        radioRow.add(contentNotesRadio);
        secondaryScopePanel.add(radioRow);

        leftCol.add(secondaryScopePanel);
        leftCol.add(Box.createVerticalStrut(6));

        // 3. Output Directory
        JPanel outputPanel = createSectionPanel("Output Directory");
        // Defaults to an exports folder under the application home directory; the field is
        // read-only, so Browse and setOutputDirectory are the only ways to change it.
        outputDirField = new JTextField(FileUtils.getAppHomeDir().resolve("exports").toString());
        outputDirField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        outputDirField.setEditable(false);
        outputDirField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        outputDirField.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton outputDirBrowseBtn = new StyledButton("Browse…", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        outputDirBrowseBtn.setPreferredSize(new Dimension(90, 34));
        // The chooser opens at the current folder and accepts directories only; cancelling changes
        // nothing.
        outputDirBrowseBtn.addActionListener(event -> {
            JFileChooser fc = new JFileChooser(outputDirField.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                String selectedDir = fc.getSelectedFile().getAbsolutePath();
                outputDirField.setText(selectedDir);
                outputDirListeners.forEach(listener -> listener.accept(selectedDir));
            }
        });

        JPanel outputRow = new JPanel(new BorderLayout(6, 0));
        outputRow.setOpaque(false);
        outputRow.add(outputDirField, BorderLayout.CENTER);
        outputRow.add(outputDirBrowseBtn, BorderLayout.EAST);
        outputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        outputRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        outputPanel.add(outputRow);
        leftCol.add(outputPanel);
        leftCol.add(Box.createVerticalStrut(6));

        // 4. Export Schedule
        JPanel schedulePanel = createSectionPanel("Export Schedule");

        runNowRadio = createRadioButton("Run immediately", true);
        scheduleRadio = createRadioButton("Schedule Export", false);
        ButtonGroup runGroup = new ButtonGroup();
        runGroup.add(runNowRadio);
        runGroup.add(scheduleRadio);

        schedulePanel.add(createButtonRow(runNowRadio, scheduleRadio));

        scheduleOptionsPanel = createSectionPanel("Schedule Via");
        scheduleBuilderRadio = createRadioButton("Schedule Builder", true);
        cronExpressionRadio = createRadioButton("Cron Expression", false);
        ButtonGroup builderGroup = new ButtonGroup();
        builderGroup.add(scheduleBuilderRadio);
        builderGroup.add(cronExpressionRadio);
        scheduleOptionsPanel.add(createButtonRow(scheduleBuilderRadio, cronExpressionRadio));

        // Builder sub-panel
        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false);
        builderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // Frequency choices; only Weekly, Bi-weekly and Monthly reveal extra controls.
        frequencyCombo = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setMaximumSize(new Dimension(130, 32));
        frequencyCombo.addActionListener(event -> {
            String selected = (String) frequencyCombo.getSelectedItem();
            // Weekday boxes show for Weekly and Bi-weekly and the day-of-month spinner for
            // Monthly; every other choice hides both.
            weekdaysPanel.setVisible("Weekly".equals(selected) || "Bi-weekly".equals(selected));
            monthDayPanel.setVisible("Monthly".equals(selected));
        });

        // Hour defaults to 8 within 0 to 23 and minute to 0 within 0 to 59, since
        // createHourMinuteSpinner always uses 0 as the minimum.
        hourSpinner = createHourMinuteSpinner(8, 23);
        minuteSpinner = createHourMinuteSpinner(0, 59);
        JLabel atLbl = createLabel("at");
        JLabel colonLbl = createLabel(":");
        JPanel timeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        timeRow.setOpaque(false);
        timeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        timeRow.add(frequencyCombo);
        timeRow.add(atLbl);
        timeRow.add(hourSpinner);
        timeRow.add(colonLbl);
        timeRow.add(minuteSpinner);
        builderPanel.add(timeRow);

        // SpinnerDateModel starts at the current date and time; the editor shows only the date
        // part.
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        startDateSpinner.setEditor(new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd"));
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false);
        startRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        startRow.add(createLabel("Start:"));
        startRow.add(startDateSpinner);
        builderPanel.add(startRow);

        String[] wdLabels = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        weekdayCheckBoxes = new JCheckBox[7];
        weekdaysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        weekdaysPanel.setOpaque(false);
        weekdaysPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        weekdaysPanel.add(createLabel("Days:"));
        for (int dayIdx = 0; dayIdx < 7; dayIdx++) {
            // Indices 0 to 4 (Mon to Fri) start checked and the weekend unchecked.
            weekdayCheckBoxes[dayIdx] = new JCheckBox(wdLabels[dayIdx], dayIdx < 5);
            weekdayCheckBoxes[dayIdx].setOpaque(false);
            weekdayCheckBoxes[dayIdx].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdaysPanel.add(weekdayCheckBoxes[dayIdx]);
        }
        weekdaysPanel.setVisible(false);
        builderPanel.add(weekdaysPanel);

        // Day of month from 1 to 31, default 1.
        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        monthDayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        monthDayPanel.setOpaque(false);
        monthDayPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        monthDayPanel.add(createLabel("Day of month:"));
        monthDayPanel.add(dayOfMonthSpinner);
        monthDayPanel.setVisible(false);
        builderPanel.add(monthDayPanel);

        scheduleOptionsPanel.add(builderPanel);

        // Cron sub-panel
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false);
        cronPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        cronPanel.setVisible(false);

        // The default expression is minute 0, hour 8, Monday to Friday.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton validateBtn = new StyledButton("Validate", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        validateBtn.setPreferredSize(new Dimension(90, 30));
        // The trimmed text goes to validateCronExpr, which returns an empty string for a valid
        // expression and an error message otherwise.
        validateBtn.addActionListener(event -> {
            String expr = cronField.getText().trim();
            // Blank input is reported directly without parsing.
            String error = (expr == null || expr.isBlank()) ? "Empty expression."
                    : validateCronExpr(expr);
            if (error.isEmpty()) {
                cronStatusLabel.setOpaque(false);
                cronStatusLabel.setForeground(Color.decode("#28a745"));
                cronStatusLabel.setText("✓ Valid");
            } else {
                // Opaque is switched on only for errors so the red background is painted; the
                // valid state turns the label transparent again.
                cronStatusLabel.setOpaque(true);
                cronStatusLabel.setBackground(Color.decode("#d93025"));
                cronStatusLabel.setForeground(Color.WHITE);
                cronStatusLabel.setText("✗ " + error);
            }
        });

        JLabel cronFmt = new JLabel("Format: minute  hour  day  month  weekday");
        cronFmt.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronFmt.setForeground(Color.decode("#6c757d"));
        cronFmt.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel cronHelp = new JLabel("<html><a href='#'>Help</a></html>");
        cronHelp.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cronHelp.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                JOptionPane.showMessageDialog(NotesExcelExportPanel.this,
                        "5-field cron: minute hour day month weekday\nExample: 0 8 * * MON-FRI",
                        "Cron Help", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        JPanel cronBtnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronBtnRow.setOpaque(false);
        cronBtnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronBtnRow.add(cronHelp);
        cronBtnRow.add(validateBtn);
        cronBtnRow.add(cronStatusLabel);

        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronFmt);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronBtnRow);

        scheduleOptionsPanel.add(cronPanel);

        // The two radios swap which sub-panel is visible; both stay inside scheduleOptionsPanel.
        scheduleBuilderRadio.addActionListener(event -> {
            builderPanel.setVisible(true);
            cronPanel.setVisible(false);
        });
        cronExpressionRadio.addActionListener(event -> {
            builderPanel.setVisible(false);
            cronPanel.setVisible(true);
        });

        // Enabling recurses through all children, hidden sub-panels included, then
        // updateScheduleVisibility swaps the action buttons and the job name state.
        scheduleRadio.addActionListener(event -> {
            setEnabledRecursive(scheduleOptionsPanel, true);
            updateScheduleVisibility();
        });
        runNowRadio.addActionListener(event -> {
            setEnabledRecursive(scheduleOptionsPanel, false);
            updateScheduleVisibility();
        });
        // Starts disabled because Run immediately is selected by default.
        setEnabledRecursive(scheduleOptionsPanel, false);

        schedulePanel.add(scheduleOptionsPanel);
        leftCol.add(schedulePanel);
        leftCol.add(Box.createVerticalGlue());

        // ================================================================
        // === RIGHT COLUMN ===
        // ================================================================

        // 1. Field selection — buttons that open a searchable dialog
        JPanel fieldsPanel = createSectionPanel("Choose Fields");

        primaryFieldsButton = new JButton("Choose Primary Object Fields");
        primaryFieldsButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        primaryFieldsButton.setEnabled(false);
        primaryFieldsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        primaryFieldsButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        // chooseFields returns null on Cancel or window close, which keeps the old selection; OK
        // with nothing selected returns an empty list, which clears it.
        primaryFieldsButton.addActionListener(event -> {
            List<FieldInfo> chosen = chooseFields(
                    "Select Primary Object Fields",
                    primaryFields,
                    selectedPrimaryFields);
            if (chosen != null) {
                selectedPrimaryFields.clear();
                selectedPrimaryFields.addAll(chosen);
                updatePrimaryLabel();
            }
        });

        secondaryFieldsButton = new JButton("Choose Secondary Object Fields");
        secondaryFieldsButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        secondaryFieldsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        secondaryFieldsButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        secondaryFieldsButton.addActionListener(event -> {
            // The dialog title follows the note type radio at the moment of the click.
            List<FieldInfo> chosen = chooseFields(
                    "Select " + (notesRadio.isSelected() ? "Note" : "ContentNote") + " Fields",
                    secondaryFields,
                    selectedSecondaryFields);
            if (chosen != null) {
                selectedSecondaryFields.clear();
                selectedSecondaryFields.addAll(chosen);
                updateSecondaryLabel();
            }
        });

        fieldsPanel.add(primaryFieldsButton);
        fieldsPanel.add(Box.createVerticalStrut(6));
        fieldsPanel.add(secondaryFieldsButton);

        rightCol.add(fieldsPanel);
        // The two buildFilterSection calls below fill primaryFilters and secondaryFilters, which
        // the object list listener and the loadFields call at the end of the constructor depend
        // on.
        rightCol.add(Box.createVerticalStrut(6));

        // 2. Primary filters
        rightCol.add(buildFilterSection(primaryFilters, "Add Filters on Primary Object"));
        rightCol.add(Box.createVerticalStrut(6));

        // 3. Secondary filters
        rightCol.add(buildFilterSection(secondaryFilters, "Add Filters on Secondary Object"));
        rightCol.add(Box.createVerticalStrut(6));

        // 4. Job name
        jobNamePanel = createSectionPanel("Job Name");
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        jobNameField = new JTextField();
        jobNameField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(Component.LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);
        // The job name is off until scheduling is chosen.
        setEnabledRecursive(jobNamePanel, false);
        rightCol.add(jobNamePanel);
        rightCol.add(Box.createVerticalStrut(6));

        // 5. Action buttons
        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttonBar.setOpaque(false);
        buttonBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        exportButton = new StyledButton("Export to CSV", StyledButton.ButtonStyle.PRIMARY);
        scheduleButton = new StyledButton("Schedule Export", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        // Both buttons run the same validation; only the schedule button passes true.
        exportButton.addActionListener(event -> runExport(false));
        scheduleButton.addActionListener(event -> runExport(true));
        exportButton.setPreferredSize(new Dimension(170, 40));
        scheduleButton.setPreferredSize(new Dimension(160, 40));
        // Hidden at first, as Run immediately is the default.
        scheduleButton.setVisible(false);

        buttonBar.add(scheduleButton);
        buttonBar.add(exportButton);
        rightCol.add(buttonBar);

        // === Assemble two columns into one GridBagLayout row ===
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);

        GridBagConstraints gbc = new GridBagConstraints();
        // Both columns fill their cells and share the full height.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 0;
        gbc.weighty = 1.0;

        // Left column: 40% width, right gap only
        gbc.gridx = 0;
        // Because createColumnPanel reports a preferred width of 0, all grid width is extra space
        // split 40/60 by these weights: a 1000-pixel grid gives about 400 and 600 pixels before
        // the 6-pixel gaps.
        gbc.weightx = 0.40;
        gbc.insets = new Insets(0, 0, 0, 6);
        grid.add(leftCol, gbc);

        // Right column: 60% width, left gap only
        gbc.gridx = 1;
        gbc.weightx = 0.60;
        gbc.insets = new Insets(0, 6, 0, 0);
        grid.add(rightCol, gbc);

        // Wrap in a scroll pane for when content is taller than the visible area
        JScrollPane scrollPane = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        // Scrolls 20 pixels per wheel or arrow step instead of the small default.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);

        add(scrollPane, BorderLayout.CENTER);

        // Load objects
        new SwingWorker<List<String>, Void>() {
            // Object names are fetched off the event thread.
            @Override protected List<String> doInBackground() throws Exception {
                return NotesExcelExportPanel.this.client.listSObjects();
            }
            // On the event thread, Note and ContentNote are dropped by API name, the rest replace
            // objectNames and the list is refreshed; on failure the info label shows the root
            // error message instead.
            @Override protected void done() {
                try { objectNames = get().stream()
                        .filter(nm -> !EXCLUDED_OBJECT_TYPES.contains(SalesforceClient.extractApiName(nm)))
                        .collect(Collectors.toList());
                    refreshObjectList(); } catch (Exception ex) { noteInfoLbl.setText("Failed to load objects: " + FileUtils.rootMessage(ex)); }
            }
        }.execute();
        // Pre-load fields of the default secondary object
        loadFields("Note");
    }

    // ======================================================================
    // Filter section builder (shared for primary + secondary)
    // ======================================================================
    private JPanel buildFilterSection(final FilterPanelState fps, String title) {
        // Each call creates a fresh model and field editor and stores them in fps, so the table,
        // editors and listeners below all share that one model.
        fps.filterModel = new FilterTableModel();
        fps.fieldEditor = new FieldCellEditor();
        // The remove editor is bound to this model, so × clicks delete rows of this section only.
        RemoveRowEditor removeEditor = new RemoveRowEditor(fps.filterModel);

        // Field column: display "Label (apiName)" as plain text
        TableCellRenderer fieldRenderer = (table, value, selected, focused, row, column) -> {
            // Renders the Field column from the row's FieldInfo; a row with no field shows a grey
            // prompt instead.
            String txt = value instanceof FieldInfo ? ((FieldInfo) value).displayName() : "";
            JLabel renderLabel = new JLabel(txt.isEmpty() ? "— click to select field —" : txt);
            renderLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
            renderLabel.setForeground(txt.isEmpty() ? Color.decode("#6c757d") : Color.decode("#212529"));
            renderLabel.setOpaque(true);
            renderLabel.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
            renderLabel.setBorder(new EmptyBorder(2, 4, 2, 4));
            return renderLabel;
        };

        // Renders the last column as a red × that follows the row's selection colour.
        TableCellRenderer xRenderer = (t, value, selected, focused, row, col) -> {
            JLabel renderLabel = new JLabel("×", SwingConstants.CENTER);
            renderLabel.setForeground(Color.decode("#e53935"));
            renderLabel.setFont(new Font("Tahoma", Font.BOLD, 16));
            renderLabel.setOpaque(true);
            renderLabel.setBackground(selected ? t.getSelectionBackground() : t.getBackground());
            renderLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return renderLabel;
        };

        // The table receives this panel, the model, the panel state, the remove editor and both
        // renderers.
        NotesExcelFilterTable table = new NotesExcelFilterTable(this, fps.filterModel, fps,
                removeEditor, fieldRenderer, xRenderer);
        fps.filterTable = table;

        table.setFont(new Font("Tahoma", Font.PLAIN, 15));
        table.setRowHeight(28);
        table.setFillsViewportHeight(false);
        table.setShowGrid(true);
        table.setGridColor(Color.decode("#dee2e6"));
        table.setSelectionBackground(Color.decode("#e3f2fd"));
        table.setSelectionForeground(Color.decode("#212529"));
        table.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        table.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        // Typing while a cell has focus starts its editor and moves focus into the editor
        // component.
        table.setSurrendersFocusOnKeystroke(true);

        TableColumnModel colModel = table.getColumnModel();
        // Column order is #, Field, Operator, Value, ×; the # and × columns are capped narrow.
        colModel.getColumn(0).setPreferredWidth(32);  colModel.getColumn(0).setMaxWidth(40);
        colModel.getColumn(1).setPreferredWidth(190);
        colModel.getColumn(2).setPreferredWidth(110);
        colModel.getColumn(3).setPreferredWidth(140);
        colModel.getColumn(4).setPreferredWidth(38);  colModel.getColumn(4).setMaxWidth(50);

        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        tableScroll.setPreferredSize(new Dimension(0, 120));
        // A fixed 120-pixel height keeps the table a few rows tall and scrolls for more.
        tableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
        tableScroll.getVerticalScrollBar().setUnitIncrement(20);

        // Logic field — collapsed until 2+ filters
        fps.logicField = new JTextField();
        // Monospaced font for the logic text.
        fps.logicField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        fps.logicField.setAlignmentX(Component.LEFT_ALIGNMENT);
        fps.logicField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

        JLabel logicHint = new JLabel("Example: (1 AND 2) OR 3  (leave blank to AND all)");
        logicHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        logicHint.setForeground(Color.decode("#6c757d"));
        logicHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        fps.logicPanel = new JPanel();
        fps.logicPanel.setLayout(new BoxLayout(fps.logicPanel, BoxLayout.Y_AXIS));
        fps.logicPanel.setOpaque(false);
        fps.logicPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Hidden at first; the listener below shows it only while the table has two or more rows.
        fps.logicPanel.setVisible(false);
        fps.logicPanel.add(Box.createVerticalStrut(4));
        JLabel logicTitle = new JLabel("Filter Logic:");
        logicTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        logicTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        fps.logicPanel.add(logicTitle);
        fps.logicPanel.add(Box.createVerticalStrut(2));
        fps.logicPanel.add(fps.logicField);
        fps.logicPanel.add(Box.createVerticalStrut(2));
        fps.logicPanel.add(logicHint);

        // Runs on every model change. Adding a second row shows the logic panel and removing down
        // to one hides it again; the typed text is kept, but validateFilterLogic and
        // validateAndBuildFilter ignore it while only one row exists.
        fps.filterModel.addTableModelListener(e -> {
            boolean visible = fps.filterModel.getRowCount() > 1;
            if (fps.logicPanel.isVisible() != visible) {
                fps.logicPanel.setVisible(visible);
                fps.logicPanel.revalidate();
                fps.logicPanel.repaint();
            }
        });

        // Assemble section
        JPanel sec = createSectionPanel(title);

        StyledButton addFilterBtn = new StyledButton("+ Add Filter", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        addFilterBtn.setPreferredSize(new Dimension(110, 28));
        addFilterBtn.setMaximumSize(new Dimension(110, 28));
        addFilterBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Appends a row with no field, operator Equals and an empty value, then fires the insert
        // so the table and the logic-panel listener react.
        addFilterBtn.addActionListener(event -> {
            FilterTableModel mdl = fps.filterModel;
            mdl.rows.add(new FilterRow());
            int newRow = mdl.rows.size() - 1;
            mdl.fireTableRowsInserted(newRow, newRow);
            // Scroll to show the new row
            int last = fps.filterModel.getRowCount() - 1;
            // Scrolls so the new last row is visible inside the 120-pixel viewport.
            fps.filterTable.scrollRectToVisible(
                    fps.filterTable.getCellRect(last, 0, true));
        });

        sec.add(addFilterBtn);
        sec.add(Box.createVerticalStrut(6));
        sec.add(tableScroll);
        sec.add(fps.logicPanel);

        // Keeps the finished section in the state object.
        fps.panel = sec;
        return sec;
    }

    // ======================================================================
    // Object list refresh
    // ======================================================================
    final void refreshObjectList() {
        // Case-insensitive substring match on the display names; an empty search lists everything,
        // and "acc" keeps any entry containing "Account". searchField is checked for null because
        // the method can be called on any state of construction.
        String filter = searchField != null ? searchField.getText().trim().toLowerCase() : "";
        objectListModel.clear();
        objectNames.stream()
                .filter(nm -> filter.isEmpty() || nm.toLowerCase().contains(filter))
                .forEach(objectListModel::addElement);
    }

    // ======================================================================
    // Fields fetching
    // ======================================================================
    private void loadFields(String objectName) {
        // The button shows progress and stays disabled until done succeeds.
        secondaryFieldsButton.setText("Loading " + objectName + " fields…");
        secondaryFieldsButton.setEnabled(false);
        new SwingWorker<List<FieldInfo>, Void>() {
            @Override protected List<FieldInfo> doInBackground() throws Exception {
                return fetchFields(objectName);
            }
            @Override protected void done() {
                try {
                    List<FieldInfo> fields = get();
                    // On success the full field list is replaced and any earlier secondary field
                    // choice is cleared.
                    secondaryFields.clear();
                    secondaryFields.addAll(fields);
                    selectedSecondaryFields.clear();
                    secondaryFilters.fieldModel.removeAllElements();
                    // base64 fields are left out of the filter choices, though they remain
                    // selectable as export columns.
                    fields.stream()
                            .filter(f -> !"base64".equals(f.type))
                            .forEach(secondaryFilters.fieldModel::addElement);
                    secondaryFilters.filterModel.clearRows();
                    secondaryFieldsButton.setEnabled(true);
                    updateSecondaryLabel();
                } catch (Exception ex) {
                    // On failure the button keeps this text and stays disabled.
                    secondaryFieldsButton.setText("Failed to load fields");
                }
            }
        }.execute();
    }

    /**
     * Describes the object and converts each entry of its fields array into a FieldInfo; a missing
     * array gives an empty list.
     */
    final List<FieldInfo> fetchFields(String objectName) throws Exception {
        org.json.JSONObject describe = client.describeSObject(objectName);
        org.json.JSONArray arr = describe.optJSONArray("fields");
        List<FieldInfo> list = new ArrayList<>();
        if (arr != null) {
            for (int k = 0; k < arr.length(); k++) {
                org.json.JSONObject fieldJson = arr.getJSONObject(k);
                // Types are lowercased and default to string, which selects the text operators in
                // FieldInfo.operatorsFor and the quoted branch of conditionSql.
                String rawType = fieldJson.optString("type", "string").toLowerCase();
                // Collect active picklist values to show as selectable choices in the filter editor
                List<String> picklistValues = new ArrayList<>();
                org.json.JSONArray picklistArr = fieldJson.optJSONArray("picklistValues");
                if (picklistArr != null) {
                    for (int p = 0; p < picklistArr.length(); p++) {
                        org.json.JSONObject pv = picklistArr.getJSONObject(p);
                        // A picklist entry counts as active when its active flag is true or
                        // absent.
                        if (pv.optBoolean("active", true)) {
                            picklistValues.add(pv.optString("value", ""));
                        }
                    }
                }
                list.add(new FieldInfo(
                        fieldJson.optString("label", ""),
                        fieldJson.optString("name", ""),
                        rawType,
                        picklistValues
                ));
            }
            // Sorted by lowercased label, so the field dialog and filter choices list fields
            // alphabetically regardless of case.
            list.sort(Comparator.comparing(fi -> fi.label.toLowerCase()));
        }
        return list;
    }

    // ======================================================================
    // Label helpers
    // ======================================================================
    final void updatePrimaryLabel() {
        String val = objectList.getSelectedValue();
        // For object Account with three chosen fields the button reads "Choose Account Fields (3
        // selected)"; with none chosen the count part is left off.
        String objName = val != null ? SalesforceClient.extractApiName(val) : "Primary Object";
        int count = selectedPrimaryFields.size();
        primaryFieldsButton.setText("Choose " + objName + " Fields"
                + (count > 0 ? " (" + count + " selected)" : ""));
    }

    final void updateSecondaryLabel() {
        // Uses the note type currently chosen by the radios.
        String secName = notesRadio.isSelected() ? "Note" : "ContentNote";
        int count = selectedSecondaryFields.size();
        secondaryFieldsButton.setText("Choose " + secName + " Fields"
                + (count > 0 ? " (" + count + " selected)" : ""));
    }

    // ======================================================================
    // Field selection dialog (searchable JList)
    // ======================================================================
    private List<FieldInfo> chooseFields(String dialogTitle,
                                          List<FieldInfo> fieldList,
                                          List<FieldInfo> alreadySelected) {
        // Nothing to choose yet: the user is told and null is returned, so the caller keeps its
        // selection.
        if (fieldList.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No fields available. Select an object first.",
                    "No Fields", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }

        // Build dialog on-demand
        final JDialog dialog = new JDialog(
                SwingUtilities.getWindowAncestor(this),
                dialogTitle,
                Dialog.ModalityType.APPLICATION_MODAL);
        // APPLICATION_MODAL makes setVisible below block until the dialog is disposed, so
        // result[0] is read only after OK, Cancel or close; closing the window behaves like
        // Cancel.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Search box
        JTextField searchBox = new JTextField();
        searchBox.setFont(new Font("Tahoma", Font.PLAIN, 15));
        searchBox.setToolTipText("Search fields…");

        // List model seeded with all fields
        DefaultListModel<FieldInfo> listModel = new DefaultListModel<>();
        // Seeded with all fields; the search listener rebuilds the model from fieldList.
        fieldList.forEach(listModel::addElement);

        JList<FieldInfo> fieldJList = new JList<>(listModel);
        fieldJList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fieldJList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fieldJList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                setText(value instanceof FieldInfo ? ((FieldInfo) value).displayName() : "");
                setFont(new Font("Tahoma", Font.PLAIN, 15));
                return this;
            }
        });

        // Re-apply previously selected fields by name
        if (!alreadySelected.isEmpty()) {
            // Earlier choices are matched by API name, so they are reselected even when the
            // FieldInfo objects are new instances.
            Set<String> selectedNames = alreadySelected.stream()
                    .map(fi -> fi.name).collect(Collectors.toSet());
            List<Integer> indicesToSelect = new ArrayList<>();
            for (int k = 0; k < listModel.size(); k++) {
                if (selectedNames.contains(listModel.getElementAt(k).name)) {
                    indicesToSelect.add(k);
                }
            }
            fieldJList.setSelectedIndices(
                    indicesToSelect.stream().mapToInt(Integer::intValue).toArray());
        }

        // Search filtering
        searchBox.getDocument().addDocumentListener(new DocumentListener() {
            private void filter() {
                // Case-insensitive substring match on "Label (name)", rerun on each insert and
                // remove.
                String query = searchBox.getText().trim().toLowerCase();
                listModel.clear();
                fieldList.stream()
                        .filter(fi -> query.isEmpty()
                                || fi.displayName().toLowerCase().contains(query))
                        .forEach(listModel::addElement);
            }
            public void insertUpdate(DocumentEvent event) { filter(); }
            public void removeUpdate(DocumentEvent event) { filter(); }
            public void changedUpdate(DocumentEvent event) { }
        });

        JScrollPane listScroll = new JScrollPane(fieldJList);
        listScroll.setPreferredSize(new Dimension(340, 280));

        StyledButton okBtn = new StyledButton("OK", StyledButton.ButtonStyle.PRIMARY);
        StyledButton cancelBtn = new StyledButton("Cancel", StyledButton.ButtonStyle.OUTLINE_PRIMARY);

        // Select-All / Clear-All convenience buttons
        JButton selectAllBtn = new JButton("Select All");
        JButton clearAllBtn  = new JButton("Clear All");
        for (JButton quickBtn : new JButton[]{selectAllBtn, clearAllBtn}) {
            quickBtn.setFont(new Font("Tahoma", Font.PLAIN, 13));
        }
        // Selects every entry currently in the filtered list, not the hidden ones.
        selectAllBtn.addActionListener(e -> fieldJList.setSelectionInterval(0, listModel.size() - 1));
        clearAllBtn.addActionListener(e -> fieldJList.clearSelection());

        // Result captured in a mutable holder
        final List<FieldInfo>[] result = new List[]{null};
        // The one-element array lets the OK lambda hand the selection back; it stays null on
        // Cancel or close. getSelectedValuesList returns entries in list order.
        okBtn.addActionListener(e -> {
            result[0] = fieldJList.getSelectedValuesList();
            dialog.dispose();
        });
        cancelBtn.addActionListener(e -> dialog.dispose());

        // Layout
        JPanel searchPanel = new JPanel(new BorderLayout(6, 0));
        searchPanel.setBorder(new EmptyBorder(8, 8, 4, 8));
        searchPanel.add(new JLabel("Search: "), BorderLayout.WEST);
        searchPanel.add(searchBox, BorderLayout.CENTER);

        JPanel quickPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        quickPanel.setBorder(new EmptyBorder(0, 8, 4, 8));
        quickPanel.add(selectAllBtn);
        quickPanel.add(clearAllBtn);
        quickPanel.add(new JLabel(fieldList.size() + " fields available"));

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 8));
        footer.add(cancelBtn);
        footer.add(okBtn);

        dialog.setLayout(new BorderLayout());
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(searchPanel, BorderLayout.NORTH);
        topPanel.add(quickPanel, BorderLayout.SOUTH);
        dialog.add(topPanel, BorderLayout.NORTH);
        dialog.add(listScroll, BorderLayout.CENTER);
        dialog.add(footer, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);   // modal — blocks until disposed

        return result[0];
    }

    // ======================================================================
    // Export execution
    // ======================================================================
    private void runExport(boolean scheduled) {
        // Validate
        String primaryObj = objectList.getSelectedValue();
        // Checks run in order and each failure shows a dialog and returns: primary object, primary
        // fields, secondary fields, output folder, then the two filter logics.
        if (primaryObj == null) {
            JOptionPane.showMessageDialog(this, "Please select a primary object.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            objectList.requestFocusInWindow();
            return;
        }
        String primarySObject = SalesforceClient.extractApiName(primaryObj);

        if (selectedPrimaryFields.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please choose at least one primary object field.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (selectedSecondaryFields.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please choose at least one secondary object field.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Ensure output directory is selected
        String baseDir = outputDirField.getText().trim();
        // The field is read-only and prefilled, so this mainly catches an empty value set through
        // setOutputDirectory.
        if (baseDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Validate filter logic fields (if visible)
        String primaryLogicErr = validateFilterLogic(primaryFilters);
        // validateFilterLogic returns null when the logic is blank, not in use or well formed.
        if (primaryLogicErr != null) {
            JOptionPane.showMessageDialog(this, "Primary filter logic error:\n" + primaryLogicErr,
                    "Filter Logic", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String secondaryLogicErr = validateFilterLogic(secondaryFilters);
        if (secondaryLogicErr != null) {
            JOptionPane.showMessageDialog(this, "Secondary filter logic error:\n" + secondaryLogicErr,
                    "Filter Logic", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Runs now only when called from the export button while Run immediately is selected;
        // anything else goes to the schedule path below.
        boolean runNow = !scheduled && !scheduleRadio.isSelected();
        if (runNow) {
            String objType = notesRadio.isSelected() ? "Note" : "ContentNote";
            // One timestamp names both the folder Manual_Export_<timestamp> and the file
            // <object>_<noteType>_Export_<timestamp>.csv, formatted as yyyyMMdd_HHmmss.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            String fileName = primarySObject + "_" + objType + "_Export_" + timestamp + ".csv";
            Path exportFolder;
            try {
                // createDirectories also creates the base folder if needed and succeeds if the
                // folder already exists; any failure is shown and the export is not started.
                Files.createDirectories(exportFolder = Path.of(baseDir)
                        .resolve("Manual_Export_" + timestamp));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not create export folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // FileUtils.uniquePath picks the output path for this name inside the new folder.
            final Path outputFile = FileUtils.uniquePath(exportFolder, fileName);

            // Progress dialog
            ExportProgressDialog progress = new ExportProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this), "Exporting Notes", "Export");
            // The cast requires the panel's window to be a Frame; the dialog is told which folder
            // the export goes to.
            progress.setOutputFolder(exportFolder.toString());

            // Snapshot field lists and filter clauses before handing them to the worker
            final List<FieldInfo> primFields = new ArrayList<>(selectedPrimaryFields);
            final List<FieldInfo> secFields = new ArrayList<>(selectedSecondaryFields);
            // Filters are built here on the event thread from the current table rows; an empty
            // string means no WHERE condition.
            final String primWhere = validateAndBuildFilter(primaryFilters);
            final String secWhere = validateAndBuildFilter(secondaryFilters);

            SwingWorker<?, ?> worker = new NotesExcelExportWorker(this,
                    primarySObject, objType, exportFolder, primFields, secFields,
                    primWhere, secWhere, outputFile, progress);

            // Cancelling from the dialog calls cancel(true) on the worker, which may interrupt its
            // thread.
            progress.cancelTask = () -> worker.cancel(true);
            progress.setVisible(true);
            worker.execute();
            return;
        }

        // Schedule path
        if (jobNameField.getText().trim().isEmpty()) {
            // A blank job name stops the scheduled path before anything else.
            JOptionPane.showMessageDialog(this, "Job Name is required for scheduled export.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
            jobNameField.requestFocusInWindow();
            return;
        }
        JOptionPane.showMessageDialog(this, "Scheduling is not yet supported for Notes/Excel export.",
                "Coming Soon", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Runs the whole export and returns the number of note rows written, or 0 when there are no
     * parents or no notes, in which case no file is created. Exceptions from queries, downloads,
     * reserveCredits or file writes propagate to the caller.
     */
    final int exportRecords(String primarySObject, String objType,
                             List<FieldInfo> primFields, List<FieldInfo> secFields,
                             String primWhere, String secWhere, boolean excelMode,
                             Path outputFile, ExportProgressDialog progress) throws Exception {

        // ---- 1. Query primary records ----
        progress.appendLog("Querying " + primarySObject + " records…");
        // SELECT always starts with Id, so joinFieldNames drops Id and duplicates: fields Id and
        // Name give "SELECT Id, Name FROM Account".
        String primFieldStr = joinFieldNames(primFields);
        String primSoql = "SELECT Id"
                + (primFieldStr.isEmpty() ? "" : ", " + primFieldStr)
                + " FROM " + primarySObject
                + (primWhere.isEmpty() ? "" : " WHERE " + primWhere);

        // Only the records array of the result is read; a missing array is treated like an empty
        // one.
        org.json.JSONArray primRecs = client.query(primSoql).optJSONArray("records");
        if (primRecs == null || primRecs.length() == 0) {
            progress.appendLog("No primary records found.");
            progress.finish(0, 0, 0L);
            return 0;
        }

        // Keyed by Id in query order; notes are later matched to their parents through this map.
        Map<String, org.json.JSONObject> primById = new LinkedHashMap<>();
        for (int k = 0; k < primRecs.length(); k++) {
            org.json.JSONObject rec = primRecs.getJSONObject(k);
            primById.put(rec.optString("Id", ""), rec);
        }
        progress.appendLog("Found " + primById.size() + " primary records.");

        // ---- 2. Collect notes/content notes ----
        List<String> primIds = new ArrayList<>(primById.keySet());
        List<org.json.JSONObject[]> notePairs = new ArrayList<>();  // [primary record, note record]
        // Chooses between the ContentDocumentLink route and the Note ParentId route.
        boolean isContentNote = "ContentNote".equals(objType);

        // Parent ids go out in batches of 200: for 450 ids the batches cover 0-199, 200-399 and
        // 400-449, and progress logs 200, 400 and 450 of 450.
        for (int offset = 0; offset < primIds.size(); offset += 200) {
            List<String> batch = primIds.subList(offset, Math.min(offset + 200, primIds.size()));
            // Each id is single-quoted and comma-joined for the IN list.
            String idList = batch.stream().map(id -> "'" + id + "'").collect(Collectors.joining(","));

            if (isContentNote) {
                // ContentDocumentLink → ContentNote
                String cdLinkSoql = "SELECT ContentDocumentId, LinkedEntityId"
                        + " FROM ContentDocumentLink"
                        + " WHERE LinkedEntityId IN (" + idList + ")";
                org.json.JSONArray cdLinks = client.query(cdLinkSoql).optJSONArray("records");
                // A batch with no links adds no notes and moves on to the next batch.
                if (cdLinks == null || cdLinks.length() == 0) continue;

                // Build map: ContentDocumentId → LinkedEntityId
                Map<String, String> cdToEntity = new LinkedHashMap<>();
                List<String> cdIds = new ArrayList<>();
                for (int k = 0; k < cdLinks.length(); k++) {
                    org.json.JSONObject lnk = cdLinks.getJSONObject(k);
                    String cdId = lnk.optString("ContentDocumentId", "");
                    String entityId = lnk.optString("LinkedEntityId", "");
                    // Only the first link returned for each document is kept, so a note linked to
                    // several parents in this batch is paired with the first of them.
                    if (!cdToEntity.containsKey(cdId)) {
                        cdToEntity.put(cdId, entityId);
                        cdIds.add(cdId);
                    }
                }

                // Query ContentNote for these doc IDs
                for (int coffset = 0; coffset < cdIds.size(); coffset += 200) {
                    List<String> cdBatch = cdIds.subList(coffset, Math.min(coffset + 200, cdIds.size()));
                    String cdIdList = cdBatch.stream().map(id -> "'" + id + "'").collect(Collectors.joining(","));
                    String cnFields = joinFieldNames(secFields);
                    // The query matches ContentNote Id against the document ids, and the lookup
                    // below uses each note's Id to find its linked entity. secWhere is wrapped in
                    // parentheses so OR logic stays inside the filter: "A OR B" becomes "Id IN
                    // (...) AND (A OR B)" rather than widening the Id restriction.
                    String cnSoql = "SELECT Id"
                            + (cnFields.isEmpty() ? "" : ", " + cnFields)
                            + " FROM ContentNote"
                            + " WHERE Id IN (" + cdIdList + ")"
                            + (secWhere.isEmpty() ? "" : " AND (" + secWhere + ")");
                    org.json.JSONArray cnRecs = client.query(cnSoql).optJSONArray("records");
                    if (cnRecs != null) {
                        for (int k = 0; k < cnRecs.length(); k++) {
                            org.json.JSONObject cn = cnRecs.getJSONObject(k);
                            String entityId = cdToEntity.get(cn.optString("Id", ""));
                            // A note whose parent cannot be found is still exported, with empty
                            // primary columns.
                            org.json.JSONObject parentRec = entityId != null ? primById.get(entityId) : null;
                            notePairs.add(new org.json.JSONObject[]{parentRec, cn});
                        }
                    }
                }
            } else {
                // Classic Note: query directly by ParentId
                // Build field list ensuring ParentId and all selected fields are included
                Set<String> noteFieldSet = new LinkedHashSet<>();
                // LinkedHashSet keeps Id first and drops names chosen twice; adding ParentId is a
                // no-op if it was already chosen.
                noteFieldSet.add("Id");
                secFields.stream().map(fi -> fi.name).forEach(noteFieldSet::add);
                noteFieldSet.add("ParentId"); // always needed to match to parent record
                String noteSoql = "SELECT " + String.join(", ", noteFieldSet)
                        + " FROM Note"
                        + " WHERE ParentId IN (" + idList + ")"
                        + (secWhere.isEmpty() ? "" : " AND (" + secWhere + ")");
                org.json.JSONArray noteRecs = client.query(noteSoql).optJSONArray("records");
                if (noteRecs == null) continue;
                for (int k = 0; k < noteRecs.length(); k++) {
                    org.json.JSONObject note = noteRecs.getJSONObject(k);
                    // Notes are matched to their parent record through ParentId.
                    org.json.JSONObject parentRec = primById.get(note.optString("ParentId", ""));
                    notePairs.add(new org.json.JSONObject[]{parentRec, note});
                }
            }
            progress.appendLog("Processed " + Math.min(offset + 200, primIds.size())
                    + " / " + primIds.size() + " primary records…");
        }

        progress.appendLog("Building export (" + notePairs.size() + " rows)…");

        // An empty pair list ends the export with a zero summary and no file.
        if (notePairs.isEmpty()) {
            progress.appendLog("No matching notes found.");
            progress.finish(0, 0, 0L);
            return 0;
        }

        // ---- 3. Build CSV data ----
        // Header: primary_obj.field ... secondary_obj.field ...
        List<String> headers = new ArrayList<>();
        // Header names combine object and field, for example "Account.Name" and "Note.Title",
        // primary columns first.
        for (FieldInfo fi : primFields)
            headers.add(primarySObject + "." + fi.name);
        for (FieldInfo fi : secFields)
            headers.add(objType + "." + fi.name);

        List<String[]> rows = new ArrayList<>();
        rows.add(headers.toArray(new String[0]));

        for (org.json.JSONObject[] pair : notePairs) {
            // Called before each data row is built; the header row is not counted.
            runner.reserveCredits();
            String[] row = new String[headers.size()];
            int colIdx = 0;
            // Cells follow the header order; a parent that was not found leaves the primary
            // columns empty.
            for (FieldInfo fi : primFields)
                row[colIdx++] = pair[0] != null ? fieldValue(pair[0], fi) : "";
            for (FieldInfo fi : secFields)
                row[colIdx++] = pair[1] != null ? fieldValue(pair[1], fi) : "";
            rows.add(row);
        }

        // ---- 4. Write file ----
        Files.createDirectories(outputFile.getParent());
        // excelMode is chosen by the caller; otherwise a CSV is written to the same path.
        if (excelMode) {
            // Write Excel workbook
            try (XSSFWorkbook wb = new XSSFWorkbook()) {
                Sheet sheet = wb.createSheet("Export");
                org.apache.poi.xssf.usermodel.XSSFCellStyle headerStyle = wb.createCellStyle();
                org.apache.poi.ss.usermodel.Font headerFont = wb.createFont();
                headerFont.setBold(true);
                headerStyle.setFont(headerFont);
                // Only row 0 gets the bold, grey-filled header style.
                short headerColor = IndexedColors.GREY_25_PERCENT.getIndex();
                headerStyle.setFillForegroundColor(headerColor);
                headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(r);
                    String[] rowData = rows.get(r);
                    for (int c = 0; c < rowData.length; c++) {
                        org.apache.poi.ss.usermodel.Cell cell = row.createCell(c);
                        cell.setCellValue(rowData[c] != null ? rowData[c] : "");
                        if (r == 0) cell.setCellStyle(headerStyle);
                    }
                }
                int colCount = rows.isEmpty() ? 0 : rows.get(0).length;
                for (int c = 0; c < colCount; c++) {
                    // autoSizeColumn measures the cell contents; widths are in 1/256 of a
                    // character, so the 20000 cap is roughly 78 characters.
                    sheet.autoSizeColumn(c);
                    if (sheet.getColumnWidth(c) > 20000) sheet.setColumnWidth(c, 20000);
                }
                // The workbook is written through a stream that try-with-resources closes,
                // followed by the workbook itself.
                try (OutputStream os = Files.newOutputStream(outputFile)) {
                    wb.write(os);
                }
            }
        } else {
            // Write CSV
            StringBuilder sb = new StringBuilder();
            for (String[] row : rows) {
                for (int c = 0; c < row.length; c++) {
                    // Cells containing a comma, double quote, CR or LF are wrapped in quotes with
                    // inner quotes doubled: He said "hi", ok becomes "He said ""hi"", ok". A null
                    // cell is written as nothing.
                    if (c > 0) sb.append(',');
                    String v = row[c];
                    if (v == null) { /* null cell stays empty */ }
                    else if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r"))
                        sb.append('"').append(v.replace("\"", "\"\"")).append('"');
                    else
                        sb.append(v);
                }
                // Every row, the last included, ends with CRLF.
                sb.append("\r\n");
            }
            // The whole text is written in one call as UTF-8.
            Files.writeString(outputFile, sb.toString(), StandardCharsets.UTF_8);
        }

        progress.appendLog("Saved: " + outputFile.toAbsolutePath());
        // The summary reports the pair count, zero, and the written file's size in bytes.
        progress.finish(notePairs.size(), 0, outputFile.toFile().length());
        return notePairs.size();
    }

    /**
     * Maps fields to API names in order, removes duplicates and Id, and joins with ", ": Id, Name,
     * Name, Title gives "Name, Title".
     */
    private static String joinFieldNames(List<FieldInfo> fields) {
        Set<String> set = fields.stream()
                .map(fi -> fi.name)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        set.remove("Id"); // SOQL already starts with Id
        return String.join(", ", set);
    }

    /**
     * Returns the field's text from a record, or an empty string when the record, the key or its
     * value is absent or JSON null.
     */
    private String fieldValue(org.json.JSONObject rec, FieldInfo fi) {
        if (rec == null) return "";
        Object v = rec.opt(fi.name);
        if (v == null || v == org.json.JSONObject.NULL) return "";
        // Binary-typed fields and any field named Content are turned into readable text before
        // being returned.
        String val = v.toString();
        // Handle base64 fields and the Content field
        if ("base64".equals(fi.type) || "Content".equals(fi.name)) {
            // Values starting with "/" or "http" are downloaded through the client, read as UTF-8
            // and stripped of HTML; a download failure is rethrown unchecked and aborts the
            // export.
            if (val.startsWith("/") || val.startsWith("http")) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    client.downloadFile(val, bos, null);
                    String downloaded = bos.toString(StandardCharsets.UTF_8);
                    return stripHtml(downloaded);
                } catch (Exception ex) { throw new IllegalStateException(ex); }
            } else {
                // May be base64 encoded
                try {
                    // Other values are tried as Base64; if decoding fails the raw value is
                    // returned unchanged.
                    byte[] decoded = Base64.getDecoder().decode(val);
                    return stripHtml(new String(decoded, StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    // Not base64, use as-is
                    return val;
                }
            }
        }
        return val;
    }

    // ======================================================================
    // Filter utilities
    // ======================================================================

    private static String validateAndBuildFilter(FilterPanelState filterPanelState) {
        // No model yet or no rows means no condition.
        if (filterPanelState.filterModel == null
                || filterPanelState.filterModel.getRowCount() == 0) return "";
        List<String> parts = new ArrayList<>();
        List<Integer> partRows = new ArrayList<>(); // each part's row number, as the "#" column shows it
        for (FilterRow filterRow : Collections.unmodifiableList(filterPanelState.filterModel.rows)) {
            // Rows without a field or with a blank value are skipped, but the remaining rows keep
            // their table number for the logic text.
            if (filterRow.field == null || filterRow.value == null || filterRow.value.isBlank()) continue;
            parts.add(conditionSql(filterRow));
            // indexOf compares by identity, as FilterRow does not override equals, so it yields
            // the row's table position, matching the # column.
            partRows.add(filterPanelState.filterModel.rows.indexOf(filterRow) + 1);
        }
        if (parts.isEmpty()) return "";
        // Logic text is used only when the table has more than one row; blank logic ANDs all
        // parts, giving "c1 AND c2".
        String logicExpr = filterPanelState.logicField != null && filterPanelState.filterModel.getRowCount() > 1
                ? filterPanelState.logicField.getText().trim() : "";
        if (logicExpr.isEmpty()) return String.join(" AND ", parts);
        // Replace filter numbers in one pass so inserted conditions are not rewritten again
        Matcher matcher = Pattern.compile("\\b\\d+\\b").matcher(logicExpr);
        StringBuilder result = new StringBuilder();
        // The pattern matches whole numbers only, so "12" is one token and not "1" then "2". With
        // "(1 AND 2) OR 3" and conditions c1, c2, c3 the result is "((c1) AND (c2)) OR (c3)".
        while (matcher.find()) {
            String token = matcher.group();
            String replacement = token;
            for (int k = 0; k < parts.size(); k++) {
                if (token.equals(String.valueOf(partRows.get(k)))) {
                    replacement = "(" + parts.get(k) + ")";
                }
            }
            // quoteReplacement keeps $ and \ inside conditions literal during appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String conditionSql(FilterRow filterRow) {
        String fieldName = filterRow.field.name;
        // A missing operator is treated as Equals.
        String operator = filterRow.operator != null ? filterRow.operator : "Equals";
        String rawValue = filterRow.value;
        String fieldType = filterRow.field.type;
        // Maps UI operator names to SOQL; IN, NOT IN, INCLUDES, EXCLUDES and "=" pass through
        // unchanged.
        String sqlOp = switch (operator) {
            case "Equals" -> "=";
            case "Not Equals" -> "!=";
            case "Greater Than" -> ">";
            case "Less Than" -> "<";
            case "Greater or Equal" -> ">=";
            case "Less or Equal" -> "<=";
            case "Contains", "Does Not Contain" -> "LIKE";
            case "Starts With" -> "LIKE";
            default -> operator;
        };
        // LIKE patterns: Contains "acme" becomes %acme% and Starts With "acme" becomes acme%;
        // other operators use the value as typed.
        String sqlValueRaw = switch (operator) {
            case "Contains", "Does Not Contain" -> "%" + rawValue + "%";
            case "Starts With" -> rawValue + "%";
            default -> rawValue;
        };
        // The field type decides quoting: numbers, dates and booleans are inserted unquoted,
        // everything else as a quoted string.
        return switch (fieldType) {
            // Booleans always compare with "=" whatever the operator, for example IsActive = true.
            case "boolean" -> fieldName + " = " + rawValue;
            case "int", "double", "currency", "percent" -> fieldName + " " + sqlOp + " " + rawValue;
            // Date and datetime values are inserted unquoted as typed, as SOQL date literals are
            // unquoted.
            case "date", "datetime" -> fieldName + " " + sqlOp + " " + rawValue;
            case "picklist", "id", "reference" -> {
                // IN and NOT IN take a ';'-separated list: "A; B" becomes Status IN ('A', 'B'),
                // with each item trimmed and escaped.
                if ("IN".equals(operator) || "NOT IN".equals(operator)) {
                    String vals = Arrays.stream(rawValue.split(";"))
                            .map(v -> "'" + v.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                            .collect(Collectors.joining(", "));
                    yield fieldName + " " + operator + " (" + vals + ")";
                } else {
                    // Backslashes are escaped before quotes so an inserted escape cannot be
                    // undone: O'Brien becomes 'O\'Brien'.
                    yield fieldName + " " + sqlOp + " '" + rawValue.replace("\\", "\\\\").replace("'", "\\'") + "'";
                }
            }
            case "multipicklist" -> {
                String vals = Arrays.stream(rawValue.split(";"))
                        .map(v -> "'" + v.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                        .collect(Collectors.joining(", "));
                // The operator is used as given, so INCLUDES with "a;b" yields Tags INCLUDES ('a',
                // 'b').
                yield fieldName + " " + operator + " (" + vals + ")";
            }
            // Text fields use the LIKE-wrapped value; Does Not Contain adds a NOT prefix, so "x"
            // gives NOT Name LIKE '%x%'.
            default -> ("Does Not Contain".equals(operator) ? "NOT " : "") + fieldName + " " + sqlOp + " '" + sqlValueRaw.replace("\\", "\\\\").replace("'", "\\'") + "'";
        };
    }

    /**
     * Returns null when there is nothing to check: one row or fewer, or blank logic. Filter
     * numbers are checked against the full table row count.
     */
    private static String validateFilterLogic(FilterPanelState fps) {
        if (fps.filterModel == null || fps.filterModel.getRowCount() <= 1) return null;
        String logicText = fps.logicField != null ? fps.logicField.getText().trim() : "";
        if (logicText.isEmpty()) return null;
        return checkLogicSyntax(logicText, fps.filterModel.getRowCount());
    }

    private static String checkLogicSyntax(String expr, int n) {
        // Parentheses are padded with spaces and whitespace runs collapsed, so "(1 AND 2)OR 3"
        // splits into ( 1 AND 2 ) OR 3.
        String padded = expr.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ").trim().replaceAll("\\s+", " ");
        String[] tokens = padded.split(" ");
        int depth = 0;
        // Tokens must alternate between operands (a number or '(') and operators (AND, OR or ')');
        // this flag tracks which kind is due next.
        boolean expectOperand = true;
        for (String tok : tokens) {
            String upper = tok.toUpperCase();
            switch (upper) {
                case "(" -> {
                    if (!expectOperand) return "Unexpected '('";
                    depth++;
                }
                case ")" -> {
                    if (expectOperand) return "Unexpected ')'";
                    // depth counts open parentheses; falling below zero means a ')' without a
                    // partner.
                    if (--depth < 0) return "Unmatched ')'";
                }
                case "AND", "OR" -> {
                    // AND and OR are accepted in any case; "1 AND" passes here but fails after the
                    // loop with "Logic ends unexpectedly".
                    if (expectOperand) return "'" + upper + "' cannot appear here";
                    expectOperand = true;
                }
                default -> {
                    if (!expectOperand) return "Unexpected '" + tok + "'";
                    try {
                        int idx = Integer.parseInt(tok);
                        // Numbers must lie between 1 and the row count: with three rows, "4" gives
                        // "Filter number 4 out of range".
                        if (idx <= 0 || idx > n) return "Filter number " + idx + " out of range";
                    } catch (NumberFormatException ex) {
                        return "Unknown token '" + tok + "'";
                    }
                    expectOperand = false;
                }
            }
        }
        // A trailing operator or '(' and any unclosed parenthesis are rejected after the loop.
        if (expectOperand) return "Logic ends unexpectedly";
        if (depth > 0) return "Unmatched '('";
        return null;
    }

    // ======================================================================
    // UI helper factories
    // ======================================================================

    // Column panel that never asks for more width than the grid gives it
    private JPanel createColumnPanel() {
        // Reports a preferred width of 0 and a minimum of 0 so GridBagLayout splits width by
        // weight only and wide content cannot push out a horizontal scroll bar; the real preferred
        // height is kept for vertical scrolling.
        JPanel column = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setOpaque(false);
        return column;
    }

    private static JPanel createSectionPanel(String title) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#ffffff"));
        // Titled line border outside, 4/8-pixel padding inside.
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")), title,
                        TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum size lets BoxLayout stretch each section across the column.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return panel;
    }

    private static JRadioButton createRadioButton(String text, boolean selected) {
        JRadioButton radio = new JRadioButton(text, selected);
        radio.setOpaque(false);
        radio.setFont(new Font("Tahoma", Font.PLAIN, 15));
        return radio;
    }

    private static JPanel createButtonRow(Component... buttons) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (Component button : buttons) row.add(button);
        return row;
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", Font.PLAIN, 15));
        return label;
    }

    private static JSpinner createHourMinuteSpinner(int initialValue, int maxVal) {
        // The minimum is always 0; the text is centred.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(initialValue, 0, maxVal, 1));
        spinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spinner.setPreferredSize(new Dimension(52, 32));
        spinner.setMaximumSize(new Dimension(52, 32));
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
        editor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        return spinner;
    }

    /**
     * Plain text editor that starts on a single click instead of the default double click.
     */
    static DefaultCellEditor createTextCellEditor(String initialValue) {
        JTextField cellEditor = new JTextField(initialValue);
        cellEditor.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cellEditor.setBorder(new EmptyBorder(2, 4, 2, 4));
        DefaultCellEditor editor = new DefaultCellEditor(cellEditor);
        editor.setClickCountToStart(1);
        return editor;
    }

    /**
     * Walks every descendant, including labels and hidden panels, so a later call with true turns
     * them all back on.
     */
    private static void setEnabledRecursive(Component comp, boolean enabled) {
        comp.setEnabled(enabled);
        if (comp instanceof Container) {
            for (Component child : ((Container) comp).getComponents()) {
                setEnabledRecursive(child, enabled);
            }
        }
    }

    private void updateScheduleVisibility() {
        // Shows either the export or the schedule button and enables the job name only while
        // scheduling.
        boolean scheduling = scheduleRadio.isSelected();
        exportButton.setVisible(!scheduling);
        scheduleButton.setVisible(scheduling);
        setEnabledRecursive(jobNamePanel, scheduling);
    }

    // ======================================================================
    // HTML stripping utility
    // ======================================================================

    private static String stripHtml(String html) {
        // Null gives an empty string.
        if (html == null) return "";
        // Replace common HTML block-level tags with newlines
        String stripped = html.replaceAll("<br\\s*/?>", "\n")
                .replaceAll("<p[^>]*>", "\n")
                .replaceAll("</p>", "");
        // Strip all remaining tags
        stripped = stripped.replaceAll("<[^>]+>", "");
        // Decode common HTML entities
        stripped = stripped.replaceAll("&amp;", "&")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&nbsp;", " ")
                .replaceAll("&quot;", "\"")
                .replaceAll("&#039;", "'");
        // Normalize whitespace
        stripped = stripped.replaceAll("\\s+", " ").trim();
        // Breaks and paragraphs first become newlines, then the whitespace pass turns them into
        // single spaces: "<p>A &amp; B<br>C</p>" ends as "A & B C".
        return stripped;
    }

    // ======================================================================
    // Cron validation helpers
    // ======================================================================

    /** Checks a 5-field cron expression; returns an empty string when valid, else the error. */
    private static String validateCronExpr(String expr) {
        // Splits on whitespace and needs exactly five fields: "0 8 * *" gives "Expected 5 fields,
        // got 4.".
        String[] cronParts = expr.trim().split("\\s+");
        if (cronParts.length != 5) {
            return "Expected 5 fields, got " + cronParts.length + ".";
        }
        // Bounds per field; weekday allows 0 through 7, and only month and weekday accept
        // three-letter names, case-insensitively.
        int[][] ranges = {{0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};
        String[] fieldNames = {"minute", "hour", "day", "month", "weekday"};
        String[][] symbolicNames = {null, null, null,
                {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"},
                {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"}};
        for (int k = 0; k < 5; k++) {
            // The first failing field stops validation and its name prefixes the message.
            String err = validateCronField(cronParts[k], ranges[k][0], ranges[k][1], symbolicNames[k]);
            if (err != null) {
                return "Field '" + fieldNames[k] + "': " + err;
            }
        }
        return "";
    }

    private static String validateCronField(String fieldStr, int min, int max, String[] names) {
        // Null means valid. Forms are tried in this order: step, list, range, name, number, so
        // "1-5/2" is split at "/" first and "1-5" is then checked as a range.
        if ("*".equals(fieldStr) || "?".equals(fieldStr)) return null;
        if (fieldStr.contains("/")) {
            String[] parts = fieldStr.split("/", 2);
            // A "*" base needs no check; any other base is validated recursively.
            if (!"*".equals(parts[0]))
                { String e = validateCronField(parts[0], min, max, names); if (e != null) return e; }
            try { int s = Integer.parseInt(parts[1]); if (s <= 0) return "Step must be >= 1."; }
            catch (NumberFormatException ex) { return "Invalid step: " + parts[1]; }
            return null;
        }
        if (fieldStr.contains(",")) {
            // Each list item is validated on its own, so "MON,WED,FRI" passes for weekday and
            // "1,99" fails on 99 for minute.
            for (String p : fieldStr.split(",")) {
                String e = validateCronField(p.trim(), min, max, names); if (e != null) return e;
            }
            return null;
        }
        if (fieldStr.contains("-")) {
            // Both ends are validated with the same bounds and names, as in "MON-FRI".
            String[] parts = fieldStr.split("-", 2);
            String e = validateCronField(parts[0], min, max, names); if (e != null) return e;
            return validateCronField(parts[1], min, max, names);
        }
        if (names != null) {
            for (String n : names) { if (n.equalsIgnoreCase(fieldStr)) return null; }
        }
        // A plain number must lie inside [min..max]; anything unparsable is reported as
        // unrecognised.
        try { int v = Integer.parseInt(fieldStr); if (v >= min && v <= max) return null;
            return "Value " + v + " out of range [" + min + ".." + max + "]."; }
        catch (NumberFormatException ex) { return "Unrecognised value: " + fieldStr; }
    }

    // ====================================================================== Nested data classes

    /** Descriptor for a single Salesforce field. */
    static final class FieldInfo {
        /**
         * The API name is the identity; label is for display and type drives the operators and
         * SOQL quoting.
         */
        final String label, name, type;
        /** Active picklist values; empty for non-picklist types. */
        final List<String> picklistValues;

        FieldInfo(String label, String name, String type, List<String> picklistValues) {
            this.label = label;
            this.name = name;
            this.type = type;
            // The list is stored as passed in.
            this.picklistValues = picklistValues;
        }

        String displayName() {
            // For example "Account Name (Name)"; also used by toString and by every search box.
            return label + " (" + name + ")";
        }

        @Override 
        public String toString() { return displayName(); }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FieldInfo)) {
                return false;
            }
            FieldInfo other = (FieldInfo) o;
            // Equality uses the API name only, with hashCode to match, so reloaded FieldInfo
            // objects still match a selected value or an earlier choice.
            return name.equals(other.name);
        }
    
        @Override
        public int hashCode() { return name.hashCode(); }

        /** Returns the operators appropriate for a Salesforce field type. */
        static List<String> operatorsFor(String sfType) {
            // The first entry of each list becomes a row's default operator when its field
            // changes. Types not listed, such as string, get the text operators.
            return switch (sfType) {
                case "boolean" -> List.of("Equals");
                case "picklist" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                case "multipicklist" -> List.of("INCLUDES", "EXCLUDES");
                case "date", "datetime" -> List.of("Equals", "Not Equals", "Greater Than",
                    "Less Than", "Greater or Equal", "Less or Equal");
                case "int", "double", "currency", "percent" -> List.of("Equals", "Not Equals",
                        "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "reference", "id" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                default -> List.of("Equals", "Not Equals", "Contains", "Does Not Contain",
                        "Starts With");
            };
        }
    }

    /** One filter condition row. */
    static final class FilterRow {
        /**
         * Null until a field is chosen; such rows are skipped when building the filter.
         */
        FieldInfo field;
        String operator = "Equals";
        String value = "";
    }

    /** Filtering state for one panel (primary or secondary). */
    static final class FilterPanelState {
        /**
         * Choices offered in the Field column; loadFields rebuilds the secondary one and clearing
         * the primary object selection empties the primary one.
         */
        final DefaultComboBoxModel<FieldInfo> fieldModel = new DefaultComboBoxModel<>();
        /**
         * This and the remaining fields are set by buildFilterSection.
         */
        FilterTableModel filterModel;
        NotesExcelFilterTable filterTable;
        JTextField logicField;
        JPanel logicPanel;
        JPanel panel;
        FieldCellEditor fieldEditor;
    }

    // ====================================================================== Swing helper classes

    /** Table model backed by a live List of FilterRow objects. */
    static final class FilterTableModel extends AbstractTableModel {
        /**
         * Columns: row number, field, operator, value, remove.
         */
        private static final String[] COLUMN_NAMES = { "#", "Field", "Operator", "Value", "" };
        /**
         * The add button and RemoveRowEditor change this list directly and fire their own events.
         */
        final List<FilterRow> rows = new ArrayList<>();

        void clearRows() {
            rows.clear();
            // The data-changed event also lets the logic-panel listener hide the logic field.
            fireTableDataChanged();
        }

        FilterRow rowAt(int row) {
            return rows.get(row);
        }

        @Override 
        public int getRowCount() { return rows.size(); }

        @Override 
        public int getColumnCount() { return COLUMN_NAMES.length; }

        @Override 
        public String getColumnName(int column) { return COLUMN_NAMES[column]; }

        /**
         * Every column but the row number is editable, including × through RemoveRowEditor.
         */
        @Override 
        public boolean isCellEditable(int row, int col) { return col != 0; }

        @Override
        public Object getValueAt(int row, int column) {
            FilterRow filterRow = rows.get(row);
            switch(column) {
                // The # column is the 1-based position, the number filter logic refers to;
                // deleting a row renumbers the rows below it.
                case 0 -> { return row + 1; }
                case 1 -> { return filterRow.field; }
                case 2 -> { return filterRow.operator; }
                case 3 -> { return filterRow.value; }
                case 4 -> { return "×"; }
                default -> { return null; }
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            FilterRow filterRow = rows.get(row);
            switch(column) {
                case 1 -> {
                    // A new field resets the operator to its first valid one and clears the value,
                    // then fires an update for the whole row. A value that is not a FieldInfo
                    // leaves the row as it was.
                    if(value instanceof FieldInfo fieldInfo) {
                        // When field changes, reset operator to the first valid one and clear value
                        filterRow.field = fieldInfo;
                        List<String> ops = FieldInfo.operatorsFor(filterRow.field != null ? filterRow.field.type : "string");
                        // For example picklist gives Equals and multipicklist gives INCLUDES.
                        filterRow.operator = ops.isEmpty() ? "Equals" : ops.get(0);
                        filterRow.value = "";
                        fireTableRowsUpdated(row, row);
                        return;
                    }
                }
                // A null operator is stored as "=", which conditionSql passes through as the SOQL
                // operator.
                case 2 -> { filterRow.operator = value != null ? value.toString() : "="; }
                case 3 -> { filterRow.value = value != null ? value.toString() : "";}
            }
            fireTableCellUpdated(row, column);
        }
    }

    /** Editor that picks several picklist values in a dialog, joined with ';'. */
    static final class PicklistEditor extends AbstractCellEditor implements TableCellEditor {

        private final JButton selectButton;
        private final List<String> choices;
        private final NotesExcelExportPanel panel;
        /**
         * Semicolon-joined selection; this string is the cell value.
         */
        private String currentValue = "";

        /**
         * The choices list is used as given.
         */
        PicklistEditor(List<String> choices, NotesExcelExportPanel panel) {
            this.choices = choices;
            this.panel = panel;
            selectButton = new JButton("Select…");
            selectButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
            selectButton.setContentAreaFilled(false);
            selectButton.setBorderPainted(true);
            selectButton.setFocusPainted(false);

            // Clicking opens a modal list dialog owned by the panel's Frame.
            selectButton.addActionListener(event -> {
                Frame topFrame = (Frame) SwingUtilities.getWindowAncestor(panel);
                JDialog dlg = new JDialog(topFrame, "Select Values", true);
                JList<String> listChoices = new JList<>(choices.toArray(new String[0]));
                listChoices.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                listChoices.setFont(new Font("Tahoma", Font.PLAIN, 15));

                if (!currentValue.isBlank()) {
                    // The current cell value is split on ';' and matching choices are reselected;
                    // values not among the choices are not shown.
                    Set<String> prev = new HashSet<>(Arrays.asList(currentValue.split(";")));
                    List<Integer> idxs = new ArrayList<>();
                    for (int k = 0; k < choices.size(); k++) {
                        if (prev.contains(choices.get(k))) {
                            idxs.add(k);
                        }   
                    }
                    listChoices.setSelectedIndices(idxs.stream().mapToInt(Integer::intValue).toArray());
                }

                JButton ok = new JButton("OK");
                JButton cancel = new JButton("Cancel");
                ok.addActionListener(e2 -> {
                    // Joined with ';' in list order, the format conditionSql splits for IN and
                    // INCLUDES lists; fireEditingStopped then makes the table store currentValue.
                    currentValue = String.join(";", listChoices.getSelectedValuesList());
                    selectButton.setText(currentValue.isBlank() ? "Select…" : currentValue);
                    dlg.dispose();
                    fireEditingStopped();
                });
                cancel.addActionListener(e2 -> {
                    dlg.dispose();
                    // Cancel closes the dialog and discards the edit.
                    fireEditingCanceled();
                });

                JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
                bp.add(cancel);
                bp.add(ok);
                dlg.setLayout(new BorderLayout());
                dlg.add(new JScrollPane(listChoices), BorderLayout.CENTER);
                dlg.add(bp, BorderLayout.SOUTH);
                dlg.setPreferredSize(new Dimension(260, 220));
                dlg.pack();
                dlg.setLocationRelativeTo(panel);
                dlg.setVisible(true);
            });
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected,
                int row, int column) {
            // Each edit starts from the cell's current value.
            currentValue = value != null ? value.toString() : "";
            selectButton.setText(currentValue.isBlank() ? "Select…" : currentValue);
            return selectButton;
        }

        public Object getCellEditorValue() {
            return currentValue;
        }
    }

    /** Editor for the Field column: shows a filtered JList popup as the user types. */
    static final class FieldCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final JTextField textField;
        final DefaultListModel<FieldInfo> listModel;
        final JList<FieldInfo> suggestionList;
        final JPopupMenu popupMenu;
        /**
         * Full choice list the typed text filters; setChoices replaces it.
         */
        private List<FieldInfo> allChoices = new ArrayList<>();
        /**
         * The value the table receives on stop; it changes only through commitChoice or
         * setChoices.
         */
        private FieldInfo selectedChoice;

        FieldCellEditor() {
            textField = new JTextField();
            textField.setFont(new Font("Tahoma", Font.PLAIN, 15));
            textField.setBorder(new EmptyBorder(2, 4, 2, 4));

            listModel = new DefaultListModel<>();
            suggestionList = new JList<>(listModel);
            suggestionList.setFont(new Font("Tahoma", Font.PLAIN, 15));
            suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            suggestionList.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> choiceList, Object value, int index, boolean selected, boolean focus) {
                    super.getListCellRendererComponent(choiceList, value, index, selected, focus);
                    setText(value instanceof FieldInfo ? ((FieldInfo) value).displayName() : "");
                    setFont(new Font("Tahoma", Font.PLAIN, 15));
                    return this;
                }
            });

            JScrollPane choiceScroll = new JScrollPane(suggestionList);
            choiceScroll.setPreferredSize(new Dimension(320, 200));
            choiceScroll.setBorder(null);
            choiceScroll.getVerticalScrollBar().setUnitIncrement(20);

            popupMenu = new JPopupMenu();
            popupMenu.setBorder(new LineBorder(Color.decode("#dee2e6")));
            popupMenu.add(choiceScroll);

            textField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent event) {
                    // The refresh is posted to run later on the event thread rather than inside
                    // the document event.
                    SwingUtilities.invokeLater(() -> refreshSuggestions());
                }

                public void removeUpdate(DocumentEvent event) {
                    SwingUtilities.invokeLater(() -> refreshSuggestions());
                }

                public void changedUpdate(DocumentEvent event) {
                }
            });

            textField.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    // Escape hides the popup and abandons the edit.
                    if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popupMenu.setVisible(false);
                        fireEditingCanceled();
                        return;
                    }
                    if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                        // Down moves focus into the suggestions and selects the first one if none
                        // is selected.
                        suggestionList.requestFocusInWindow();
                        if (suggestionList.getSelectedIndex() < 0 && !listModel.isEmpty()) {
                            suggestionList.setSelectedIndex(0);
                        }
                        return;
                    }
                    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Enter commits the selected suggestion, else the first one; with no
                        // suggestions nothing happens.
                        commitChoice(suggestionList.getSelectedIndex() >= 0
                                ? suggestionList.getSelectedValue()
                                : (listModel.isEmpty() ? null : listModel.getElementAt(0)));
                    }
                }
            });

            suggestionList.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        commitChoice(suggestionList.getSelectedValue());
                    }
                    if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popupMenu.setVisible(false);
                        fireEditingCanceled();
                    }
                }
            });

            suggestionList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    // A single click commits the clicked entry.
                    commitChoice(suggestionList.getSelectedValue());
                }
            });
        }

        void refreshSuggestions() {
            // Case-insensitive substring filter on "Label (name)"; the popup opens under the field
            // if the field is on screen and the popup is hidden.
            String typed = textField.getText().trim().toLowerCase();
            listModel.clear();
            allChoices.stream()
                    .filter(fi -> typed.isEmpty() || fi.displayName().toLowerCase().contains(typed))
                    .forEach(listModel::addElement);
            if (!popupMenu.isVisible() && textField.isShowing()) {
                popupMenu.show(textField, 0, textField.getHeight());
            }
        }

        void commitChoice(FieldInfo choice) {
            // A null choice is ignored and editing continues.
            if (choice == null) return;
            selectedChoice = choice;
            textField.setText(choice.displayName());
            popupMenu.setVisible(false);
            // Stopping the edit makes the table read selectedChoice and pass it to
            // FilterTableModel.setValueAt.
            fireEditingStopped();
        }

        // Loads the available choices and the current selection before editing
        void setChoices(List<FieldInfo> source, FieldInfo initial) {
            // The source is copied, so later changes to it do not alter the suggestions; setText
            // fires document events that schedule a refresh.
            allChoices = new ArrayList<>(source);
            selectedChoice = initial;
            listModel.clear();
            source.forEach(listModel::addElement);
            textField.setText(initial != null ? initial.displayName() : "");
            suggestionList.clearSelection();
            if (initial != null) {
                // Selecting the initial value relies on FieldInfo equality by name.
                suggestionList.setSelectedValue(initial, true);
            }
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
            // The popup is shown later, once the table has placed the editor and it is on screen.
            SwingUtilities.invokeLater(() -> {
                if (textField.isShowing()) {
                    popupMenu.show(textField, 0, textField.getHeight());
                    textField.selectAll();
                    textField.requestFocusInWindow();
                }
            });
            return textField;
        }

        public Object getCellEditorValue() {
             // Typing without choosing returns the previous choice, so the cell keeps its field.
             return selectedChoice; 
        }
        public boolean stopCellEditing() {
            // Stop and cancel both hide the popup so it does not stay on screen after editing
            // ends.
            popupMenu.setVisible(false);
            return super.stopCellEditing();
        }

        public void cancelCellEditing() {
            popupMenu.setVisible(false);
            super.cancelCellEditing(); 
        }
    }

    /** Editor for the final × column: clicking removes the row. */
    static final class RemoveRowEditor extends AbstractCellEditor implements TableCellEditor {
        private final JButton removeButton;
        private final FilterTableModel model;
        /**
         * Row whose × was clicked, recorded when the table asks for the editor.
         */
        private int rowIdx;

        RemoveRowEditor(FilterTableModel model) {
            this.model = model;
            removeButton = new JButton("×");
            removeButton.setForeground(Color.decode("#e53935"));
            removeButton.setFont(new Font("Tahoma", Font.BOLD, 14));
            removeButton.setContentAreaFilled(false);
            removeButton.setBorderPainted(false);
            removeButton.setFocusPainted(false);
            removeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            removeButton.setHorizontalAlignment(SwingConstants.CENTER);
            removeButton.addActionListener(e -> {
                // The row index is copied, then editing is cancelled before removal so the table
                // is not editing a row that no longer exists; the bounds check ignores a stale
                // index.
                int row = rowIdx;
                fireEditingCanceled();
                if (row >= 0 && row < model.rows.size()) {
                    model.rows.remove(row);
                    // A full data-changed event renumbers the # column and updates the logic
                    // panel's visibility.
                    model.fireTableDataChanged();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
            rowIdx = row;
            return removeButton;
        }

        @Override
        public Object getCellEditorValue() { return null; }

        /**
         * Clicking × does not change the table's selection.
         */
        @Override
        public boolean shouldSelectCell(EventObject anE) { return false; }
    }
}
