/*
 * Builds a two-column Swing form that turns one chosen object, its checked rich text fields,
 * optional filter rows and a run-now or scheduled choice into a JobConfig. The object list loads
 * in a background worker when the panel is built. Picking an object clears the field area, starts
 * the two loaders and enables the filter section. runExport later reads selectedObject, the
 * checked boxes, the filter table model and the schedule controls, then either runs the job with a
 * progress dialog or saves it through the scheduler. Filter rows live in FilterTableModel and are
 * edited through FieldPickerEditor and RemoveButtonEditor. They become a SOQL condition string,
 * with optional numbered logic checked by checkFilterLogic first.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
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
 * Rich Text Export Panel.
 *
 * Left column:
 *   - Object Scope  (single-select object + search)
 *   - Rich Text Fields (multi-select rich text fields)
 *   - Export Options (Export Images only / Export field as PDF)
 *   - Output Directory
 *
 * Right column:
 *   - Add Filters  (disabled until an object is selected)
 *   - Export Schedule
 *   - Schedule Via    (disabled until scheduled)
 *   - Job Name        (disabled until scheduled)
 *
 * Action buttons:
 *   "Start Export" — visible when running immediately (center)
 *   "Schedule Export" — visible only when scheduled (center)
 */
public final class RichTextExportPanel extends JPanel {

    // ── Services ──────────────────────────────────────────────────────────────
    final SalesforceClient client;
    /**
     * Runs the export on the immediate path and also supplies the cancel action wired into the
     * progress dialog.
     */
    final ExportJobRunner runner;
    /**
     * Used three ways: to save run history for immediate exports, to list existing jobs for the
     * duplicate-name check, and to save scheduled jobs.
     */
    final JobScheduler scheduler;
    /**
     * Copied unchanged into every JobConfig that runExport builds.
     */
    private final String connectionId;

    // ── Left: Object selector ─────────────────────────────────────────────────
    private JTextField objectSearchField;        // search objects
    /**
     * Holds only the entries of objects that match the search text, and its selection drives
     * selectedObject.
     */
    private JList<String> objectList;            // single-select list
    private DefaultListModel<String> objectListModel;
    /**
     * Full unfiltered object list; it starts empty and is replaced when the background load
     * finishes, so filterObjects shows nothing before then.
     */
    List<String> objects = new ArrayList<>();


    /**
     * API name derived from the selected list entry, or null while nothing is selected; runExport
     * stops with a warning when it is null or blank.
     */
    private String selectedObject;

    // ── Left: Field selector ──────────────────────────────────────────────────
    JPanel fieldsPanel;
    private JScrollPane fieldsScroll;
    /**
     * Status line above the field checkboxes; selection sets it to a loading message and
     * clearFieldSelection restores the prompt.
     */
    JLabel fieldsHint;
    /**
     * Checkboxes for the current object's fields. runExport keeps the checked ones and reads each
     * one's "apiName" client property, dropping any box that lacks it.
     */
    final List<JCheckBox> fieldCheckBoxes = new ArrayList<>();

    // ── Left: Export Options ──────────────────────────────────────────────────
    private JRadioButton imagesOnlyRadio;
    /**
     * When selected the job's export mode is PDF, otherwise IMAGES.
     */
    private JRadioButton pdfRadio;

    // ── Left: Output Directory ────────────────────────────────────────────────
    private JTextField outputDirField;
    /**
     * Callbacks handed the new absolute path each time Browse approves a folder, called in the
     * order they were added.
     */
    private final List<Consumer<String>> outputDirListeners = new ArrayList<>();

    // ── Right: Filters ────────────────────────────────────────────────────────
    final DefaultComboBoxModel<FieldOption> fieldOptionsModel = new DefaultComboBoxModel<>();
    /**
     * Backing model for the filter table; its row count also decides whether the filter logic row
     * is shown.
     */
    FilterTableModel filterModel;
    RichTextFilterTable filterTable;
    /**
     * Free-text logic such as "(1 AND 2) OR 3", where numbers refer to the # column; it is read
     * only when more than one filter row exists.
     */
    private JTextField filterLogicField;
    private JPanel filterLogicPanel;
    /**
     * Besides holding the section, its enabled flag is the switch runExport checks. Filters are
     * validated and turned into SOQL only while it is enabled, and object selection is what
     * enables it.
     */
    private JPanel filterPanel;

    // ── Right: Schedule Via ───────────────────────────────────────────────────
    private JRadioButton runNowRadio;
    private JRadioButton scheduleRadio;
    private JRadioButton builderRadio;
    private JRadioButton cronRadio;
    private JPanel scheduleViaPanel;
    private JPanel builderPanel;
    private JPanel cronPanel;
    private JComboBox<String> frequencyCombo;
    private JSpinner hourSpinner;
    private JSpinner minuteSpinner;
    private JSpinner startDateSpinner;
    private JPanel weekdaysPanel;
    private JPanel monthDayPanel;
    /**
     * Seven boxes with Monday first; box i is saved as day number i + 1, so Monday is 1 and Sunday
     * is 7.
     */
    private JCheckBox[] dayCheckBoxes;
    private JSpinner dayOfMonthSpinner;
    /**
     * Cron text that is checked only by validateCronExpression, both on Validate and again when
     * the job is built.
     */
    private JTextField cronField;
    private JLabel cronStatusLabel;

    // ── Right: Job Name (enabled only in Schedule Export mode) ────────────────
    private JPanel jobNamePanel;
    /**
     * Required only on the save path; on the run-now path an empty name is replaced by a
     * timestamped default.
     */
    private JTextField jobNameField;

    // ── Action buttons ────────────────────────────────────────────────────────
    private StyledButton startExportButton;
    private StyledButton scheduleButton;   // shown only when Schedule Export is selected

    // ── Inline field picker editor ────────────────────────────────────────────
    FieldPickerEditor pickerEditor;

    // ═════════════════════════════════════════════════════════════════════════
    // Constructor
    // ═════════════════════════════════════════════════════════════════════════

    public RichTextExportPanel(SalesforceClient client,
                                ExportJobRunner runner,
                                JobScheduler scheduler,
                                String connectionId) {
        // Stores the services, then builds the left and right columns and wires their listeners.
        // It places both columns in a scrollable grid and finally starts the object load, so the
        // list fills in asynchronously after construction.
        this.client       = client;
        this.runner       = runner;
        this.scheduler    = scheduler;
        this.connectionId = connectionId;

        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── LEFT column ───────────────────────────────────────────────────────
        JPanel left = createNoMinWidthPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.setOpaque(false);

        // 1. Object Scope
        JPanel objectScope = createSection("Object Scope");

        // This hint also reports a failed object load, so it is captured by the worker's done
        // method below.
        JLabel objHint = createHintLabel("Select one object whose Rich Text fields you want to export images from.");
        objHint.setAlignmentX(LEFT_ALIGNMENT);
        objectScope.add(objHint);
        objectScope.add(Box.createVerticalStrut(4));

        objectSearchField = createPlaceholderField("Search object…");
        objectSearchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        objectSearchField.setAlignmentX(LEFT_ALIGNMENT);
        // Each insert or removal re-filters the list. changedUpdate only reports attribute
        // changes, which do not alter the search text.
        objectSearchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { filterObjects(); }
            @Override public void removeUpdate(DocumentEvent e)  { filterObjects(); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });

        objectListModel = new DefaultListModel<>();
        objectList = new JList<>(objectListModel);
        objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectList.setVisibleRowCount(8);
        objectList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Ignores events fired while the selection is still adjusting, so the loaders start once
        // per final choice. A non-null choice resets the field area, starts both loaders and
        // enables filters. filterObjects clears the model, which drops the selection, so typing in
        // the search box lands in the else branch and disables filters again.
        objectList.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) return;
            String sel = objectList.getSelectedValue();
            if (sel != null) {
                selectedObject = SalesforceClient.extractApiName(sel);
                clearFieldSelection();
                fieldsHint.setText("Loading rich text fields…");
                // Both loaders get this panel and the new API name and run on their own,
                // independently of each other.
                new RichTextFieldLoader(this, selectedObject).execute();
                new RichTextFilterFieldLoader(this, selectedObject).execute();
                // Enable filter panel when object selected
                if (filterPanel != null) setEnabledRecursive(filterPanel, true);
            } else {
                selectedObject = null;
                clearFieldSelection();
                // Disable filter panel when no object selected
                if (filterPanel != null) setEnabledRecursive(filterPanel, false);
            }
        });
        JScrollPane objectListScroll = new JScrollPane(objectList);
        // A preferred width of 0 lets the grid weights, not the longest object name, set the
        // column width.
        objectListScroll.setPreferredSize(new Dimension(0, 160));
        objectListScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        objectListScroll.setAlignmentX(LEFT_ALIGNMENT);

        objectScope.add(objectSearchField);
        objectScope.add(Box.createVerticalStrut(4));
        objectScope.add(objectListScroll);
        left.add(objectScope);
        left.add(Box.createVerticalStrut(6));

        // 2. Rich Text Fields
        JPanel fieldsSection = createSection("Rich Text Fields");

        fieldsHint = createHintLabel("Select an object first to see its rich text fields.");
        fieldsHint.setAlignmentX(LEFT_ALIGNMENT);
        fieldsSection.add(fieldsHint);
        fieldsSection.add(Box.createVerticalStrut(4));

        fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS));
        fieldsPanel.setOpaque(false);

        // Horizontal scrolling is turned off, so long field labels are cut off instead of widening
        // the left column.
        fieldsScroll = new JScrollPane(fieldsPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        fieldsScroll.setAlignmentX(LEFT_ALIGNMENT);
        fieldsScroll.setPreferredSize(new Dimension(0, 120));
        fieldsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
        fieldsScroll.setBorder(new LineBorder(Color.decode("#dee2e6")));
        fieldsSection.add(fieldsScroll);
        left.add(fieldsSection);
        left.add(Box.createVerticalStrut(6));

        // 3. Export Options
        JPanel exportOptions = createSection("Export Options");

        imagesOnlyRadio = new JRadioButton("Export Images only", true);
        pdfRadio        = new JRadioButton("Export field as PDF");
        for (JRadioButton rb : new JRadioButton[]{imagesOnlyRadio, pdfRadio}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            rb.setAlignmentX(LEFT_ALIGNMENT);
        }
        // Grouping makes the two export modes mutually exclusive, and images-only starts selected.
        ButtonGroup exportModeGroup = new ButtonGroup();
        exportModeGroup.add(imagesOnlyRadio);
        exportModeGroup.add(pdfRadio);

        JPanel exportOptsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        exportOptsRow.setOpaque(false);
        exportOptsRow.setAlignmentX(LEFT_ALIGNMENT);
        exportOptsRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        exportOptsRow.add(imagesOnlyRadio);
        exportOptsRow.add(pdfRadio);
        exportOptions.add(exportOptsRow);
        left.add(exportOptions);
        left.add(Box.createVerticalStrut(6));

        // 4. Output Directory
        JPanel outputSection = createSection("Output Directory");

        outputDirField = FormFields.createTextField("Select output folder…");
        outputDirField.setEditable(false);
        // Defaults to an "exports" folder under the application home directory; the field is
        // read-only, so Browse is the only way to change it.
        outputDirField.setText(FileUtils.getAppHomeDir().resolve("exports").toString());
        StyledButton browseBtn = new StyledButton("Browse…", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseBtn.setPreferredSize(new Dimension(90, 34));
        // The chooser opens at the current path and accepts folders only. On approval the absolute
        // path is written to the field and then passed to every registered listener.
        browseBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(outputDirField.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                String chosen = fc.getSelectedFile().getAbsolutePath();
                outputDirField.setText(chosen);
                outputDirListeners.forEach(l -> l.accept(chosen));
            }
        });
        JPanel outputDirRow = new JPanel(new BorderLayout(6, 0));
        outputDirRow.setOpaque(false);
        outputDirRow.add(outputDirField, BorderLayout.CENTER);
        outputDirRow.add(browseBtn, BorderLayout.EAST);
        outputDirRow.setAlignmentX(LEFT_ALIGNMENT);
        outputDirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputSection.add(outputDirRow);
        left.add(outputSection);


        // ── RIGHT column ──────────────────────────────────────────────────────
        JPanel right = createNoMinWidthPanel();
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.setOpaque(false);

        // 1. Add Filters
        filterModel = new FilterTableModel();

        // Column renderers / editors
        TableCellRenderer fieldRenderer = (table, value, isSelected,
                                            hasFocus, row, column) -> {
            // Cells with no FieldOption yet show a grey prompt instead of an empty string, and the
            // background follows the table's selection colour.
            String display = value instanceof FieldOption f ? f.displayText() : "";
            JLabel lbl = new JLabel(display.isEmpty() ? "— click to select field —" : display);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lbl.setForeground(display.isEmpty()
                    ? Color.decode("#6c757d")
                    : Color.decode("#212529"));
            lbl.setOpaque(true);
            lbl.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
            return lbl;
        };

        // Draws the × in every remove cell. Clicks are handled by RemoveButtonEditor, not by this
        // renderer.
        TableCellRenderer removeRenderer = (table, value, isSelected, hasFocus, row, column) -> {
            JLabel lbl = new JLabel("×", SwingConstants.CENTER);
            lbl.setForeground(Color.decode("#e53935"));
            lbl.setFont(new Font("Tahoma", Font.BOLD, 16));
            lbl.setOpaque(true);
            lbl.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return lbl;
        };

        // The remove editor deletes rows from filterModel directly, so it must exist before the
        // table that uses it.
        RemoveButtonEditor removeEditor = new RemoveButtonEditor();
        pickerEditor = new FieldPickerEditor();

        // The table receives this panel, the model, the remove editor and both renderers. The
        // field picker editor is reached through the package-visible pickerEditor field.
        filterTable = new RichTextFilterTable(this,
                filterModel, removeEditor,
                fieldRenderer, removeRenderer);

        filterTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        filterTable.setRowHeight(28);
        filterTable.setFillsViewportHeight(false);
        filterTable.setShowGrid(true);
        filterTable.setGridColor(Color.decode("#dee2e6"));
        filterTable.setSelectionBackground(Color.decode("#e3f2fd"));
        filterTable.setSelectionForeground(Color.decode("#212529"));
        filterTable.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        filterTable.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        filterTable.getTableHeader().setForeground(Color.decode("#6c757d"));
        // A key press in a cell moves focus into the editor component, so typing reaches the
        // picker's search field or a text editor directly.
        filterTable.setSurrendersFocusOnKeystroke(true);

        // Hand cursor on Remove column only
        filterTable.addMouseMotionListener(new MouseAdapter() {
            // Column 4 is the remove column in FilterTableModel's column list; only there does the
            // pointer become a hand.
            @Override public void mouseMoved(MouseEvent e) {
                int col = filterTable.columnAtPoint(e.getPoint());
                filterTable.setCursor(col == 4
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
        });

        // Column widths
        TableColumnModel cm = filterTable.getColumnModel();
        // Indices follow FilterTableModel's columns: #, Field, Operator, Value and remove. The #
        // and remove columns are capped so the other three take the spare width.
        cm.getColumn(0).setPreferredWidth(32);
        cm.getColumn(0).setMaxWidth(40);
        cm.getColumn(1).setPreferredWidth(190);
        cm.getColumn(2).setPreferredWidth(110);
        cm.getColumn(3).setPreferredWidth(140);
        cm.getColumn(4).setPreferredWidth(38);
        cm.getColumn(4).setMaxWidth(50);

        JScrollPane filterTableScroll = new JScrollPane(filterTable);
        filterTableScroll.setAlignmentX(LEFT_ALIGNMENT);
        // Fixed at 130 pixels tall, so extra rows scroll inside the table instead of growing the
        // section.
        filterTableScroll.setPreferredSize(new Dimension(0, 130));
        filterTableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));


        // ── Filter Logic row ──────────────────────────────────────────────────
        filterLogicPanel = new JPanel();
        filterLogicPanel.setLayout(new BoxLayout(filterLogicPanel, BoxLayout.Y_AXIS));
        filterLogicPanel.setOpaque(false);
        filterLogicPanel.setAlignmentX(LEFT_ALIGNMENT);
        // Starts hidden because a new model has no rows; the model listener below shows it once a
        // second row exists.
        filterLogicPanel.setVisible(false); // shown only when 2+ filters exist

        JLabel filterLogicLabel = new JLabel("Filter Logic:");
        filterLogicLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        filterLogicLabel.setForeground(Color.decode("#212529"));
        filterLogicLabel.setAlignmentX(LEFT_ALIGNMENT);

        filterLogicField = new JTextField();
        filterLogicField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        filterLogicField.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

        JLabel filterLogicHint = createHintLabel(
                "Example: (1 AND 2) OR 3   (leave blank to AND all conditions)");
        filterLogicHint.setAlignmentX(LEFT_ALIGNMENT);

        filterLogicPanel.add(Box.createVerticalStrut(6));
        filterLogicPanel.add(filterLogicLabel);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(filterLogicField);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(filterLogicHint);

        // Show filterLogicPanel only when 2+ filters exist
        filterModel.addTableModelListener(e -> {
            boolean hasMultiple = filterModel.getRowCount() > 1;
            if (filterLogicPanel.isVisible() != hasMultiple) {
                filterLogicPanel.setVisible(hasMultiple);
                filterLogicPanel.revalidate();
            }
        });
        // Add Filters section sits between right column top and Export Schedule
        JPanel addFiltersSection = createSection("Add Filters");
        StyledButton addFilterBtn = new StyledButton("+ Add Filter", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        addFilterBtn.setPreferredSize(new Dimension(110, 28));
        addFilterBtn.setMaximumSize(new Dimension(110, 28));
        addFilterBtn.setAlignmentX(LEFT_ALIGNMENT);
        // Appends a blank row (no field, operator Equals, empty value) and fires the insert so the
        // table and the logic-row listener react.
        addFilterBtn.addActionListener(e -> {
            filterModel.rows.add(new FilterRow());
            int row = filterModel.rows.size() - 1;
            filterModel.fireTableRowsInserted(row, row);
            // Scrolls so the newly added last row is visible when the table already overflows its
            // fixed height.
            int selectRow = filterModel.getRowCount() - 1;
            filterTable.scrollRectToVisible(filterTable.getCellRect(selectRow, 0, true));
        });

        addFiltersSection.add(addFilterBtn);
        addFiltersSection.add(Box.createVerticalStrut(6));
        addFiltersSection.add(filterTableScroll);
        // Filter Logic row — shown below table only when 2+ filters exist
        addFiltersSection.add(filterLogicPanel);
        filterPanel = addFiltersSection;
        // The whole filter section, button included, starts disabled until an object is selected.
        setEnabledRecursive(filterPanel, false);

        right.add(filterPanel);
        right.add(Box.createVerticalStrut(6));

        // 2. Export Schedule (Run immediately / Schedule Export)
        JPanel runModeSection = createSection("Export Schedule");

        // Run immediately starts selected, which matches the initial button visibility and the
        // disabled schedule and job-name sections.
        runNowRadio    = new JRadioButton("Run immediately", true);
        scheduleRadio  = new JRadioButton("Schedule Export");
        for (JRadioButton rb : new JRadioButton[]{runNowRadio, scheduleRadio}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup runModeGroup = new ButtonGroup();
        runModeGroup.add(runNowRadio);
        runModeGroup.add(scheduleRadio);

        JPanel runModeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        runModeRow.setOpaque(false);
        runModeRow.setAlignmentX(LEFT_ALIGNMENT);
        runModeRow.add(runNowRadio);
        runModeRow.add(scheduleRadio);
        runModeSection.add(runModeRow);
        right.add(runModeSection);
        right.add(Box.createVerticalStrut(6));

        // 3. Schedule Via — ALWAYS visible, disabled until Schedule Export selected
        scheduleViaPanel = createSection("Schedule Via");

        // Builder starts selected, matching cronPanel starting hidden below.
        builderRadio = new JRadioButton("Schedule Builder", true);
        cronRadio    = new JRadioButton("Cron Expression");
        for (JRadioButton rb : new JRadioButton[]{builderRadio, cronRadio}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup scheduleViaGroup = new ButtonGroup();
        scheduleViaGroup.add(builderRadio);
        scheduleViaGroup.add(cronRadio);

        JPanel methodRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        methodRow.setOpaque(false);
        methodRow.setAlignmentX(LEFT_ALIGNMENT);
        methodRow.add(builderRadio);
        methodRow.add(cronRadio);
        scheduleViaPanel.add(methodRow);

        // Schedule builder sub-panel
        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false);
        builderPanel.setAlignmentX(LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // Item text is matched by string in the listener below and in runExport, so renaming an
        // entry must be done in all three places.
        frequencyCombo = new JComboBox<>(new String[]{
                "One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"
        });
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setPreferredSize(new Dimension(130, 32));
        frequencyCombo.setMaximumSize(new Dimension(130, 32));

        // Hour runs 0–23 from 8 and minute 0–59 from 0; runExport formats them as HH:mm, e.g. 8
        // and 5 give "08:05".
        hourSpinner   = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        minuteSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        for (JSpinner sp : new JSpinner[]{hourSpinner, minuteSpinner}) {
            sp.setFont(new Font("Tahoma", Font.PLAIN, 15));
            sp.setPreferredSize(new Dimension(52, 32));
            sp.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) sp.getEditor())
                    .getTextField().setHorizontalAlignment(JTextField.CENTER);
        }

        JPanel freqRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        freqRow.setOpaque(false);
        freqRow.setAlignmentX(LEFT_ALIGNMENT);
        JLabel atLbl    = new JLabel("at");    atLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JLabel colonLbl = new JLabel(":");     colonLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        freqRow.add(frequencyCombo);
        freqRow.add(atLbl);
        freqRow.add(hourSpinner);
        freqRow.add(colonLbl);
        freqRow.add(minuteSpinner);
        builderPanel.add(freqRow);

        // The no-argument model starts at the current moment. The editor shows only the date, but
        // runExport stores the full Date as an Instant, time of day included.
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        startDateSpinner.setEditor(new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd"));
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        startDateSpinner.setMaximumSize(new Dimension(150, 32));
        JLabel startLbl = new JLabel("Start:");
        startLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false);
        startRow.setAlignmentX(LEFT_ALIGNMENT);
        startRow.add(startLbl);
        startRow.add(startDateSpinner);
        builderPanel.add(startRow);

        String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        dayCheckBoxes = new JCheckBox[7];
        weekdaysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        weekdaysPanel.setOpaque(false);
        weekdaysPanel.setAlignmentX(LEFT_ALIGNMENT);
        JLabel daysLabel = new JLabel("Days:");
        daysLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        weekdaysPanel.add(daysLabel);
        for (int i = 0; i < 7; i++) {
            // The first five boxes, Mon to Fri, start checked.
            dayCheckBoxes[i] = new JCheckBox(days[i], i < 5);
            dayCheckBoxes[i].setOpaque(false);
            dayCheckBoxes[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdaysPanel.add(dayCheckBoxes[i]);
        }
        // Hidden until Weekly or Bi-weekly is chosen, though the boxes are read for either of
        // those types whether or not they were ever shown.
        weekdaysPanel.setVisible(false);
        builderPanel.add(weekdaysPanel);

        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        dayOfMonthSpinner.setMaximumSize(new Dimension(60, 32));
        JLabel domLabel = new JLabel("Day of month:");
        domLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        monthDayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        monthDayPanel.setOpaque(false);
        monthDayPanel.setAlignmentX(LEFT_ALIGNMENT);
        monthDayPanel.add(domLabel);
        monthDayPanel.add(dayOfMonthSpinner);
        monthDayPanel.setVisible(false);
        builderPanel.add(monthDayPanel);

        // Weekly and Bi-weekly show the day boxes, and Monthly shows the day-of-month spinner.
        // Every other frequency hides both.
        frequencyCombo.addActionListener(e -> {
            String freq = (String) frequencyCombo.getSelectedItem();
            weekdaysPanel.setVisible("Weekly".equals(freq) || "Bi-weekly".equals(freq));
            monthDayPanel.setVisible("Monthly".equals(freq));
        });
        scheduleViaPanel.add(builderPanel);

        // Cron sub-panel
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false);
        cronPanel.setAlignmentX(LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        cronPanel.setVisible(false);

        // The default text passes validateCronExpression: minute 0, hour 8, any day and month, and
        // weekdays MON through FRI.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronHint = new JLabel("Format:  minute  hour  day  month  weekday");
        cronHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronHint.setForeground(Color.decode("#6c757d"));
        cronHint.setAlignmentX(LEFT_ALIGNMENT);

        // Status label for the validation result
        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(LEFT_ALIGNMENT);

        StyledButton validateBtn = new StyledButton("Validate", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        validateBtn.setPreferredSize(new Dimension(90, 30));
        // An empty string from validateCronExpression means valid. Any other text is shown as the
        // error on a red background.
        validateBtn.addActionListener(e -> {
            String expr = cronField.getText().trim();
            String err  = validateCronExpression(expr);
            if (err.isEmpty()) {
                cronStatusLabel.setOpaque(false);
                cronStatusLabel.setForeground(Color.decode("#28a745"));
                cronStatusLabel.setText("✓ Valid cron expression");
            } else {
                cronStatusLabel.setOpaque(true);
                cronStatusLabel.setBackground(Color.decode("#d93025"));
                cronStatusLabel.setForeground(Color.WHITE);
                cronStatusLabel.setText("✗ " + err);
            }
        });

        JPanel validateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        validateRow.setOpaque(false);
        validateRow.setAlignmentX(LEFT_ALIGNMENT);
        validateRow.add(validateBtn);
        validateRow.add(cronStatusLabel);

        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronHint);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(validateRow);
        scheduleViaPanel.add(cronPanel);

        // Radio listeners — switch between the builder and cron sub-panels
        builderRadio.addActionListener(e -> {
            builderPanel.setVisible(true);
            cronPanel.setVisible(false);
        });
        cronRadio.addActionListener(e -> {
            builderPanel.setVisible(false);
            cronPanel.setVisible(true);
        });
        // scheduleRadio change enables/disables scheduleViaPanel
        scheduleRadio.addActionListener(e -> {
            setEnabledRecursive(scheduleViaPanel, true);
            updateScheduleVisibility();
        });
        runNowRadio.addActionListener(e -> {
            setEnabledRecursive(scheduleViaPanel, false);
            updateScheduleVisibility();
        });

        // Disable scheduleViaPanel by default
        setEnabledRecursive(scheduleViaPanel, false);
        right.add(scheduleViaPanel);
        right.add(Box.createVerticalStrut(6));

        // 4. Job Name — enabled only when Schedule Export is selected
        jobNamePanel = createSection("Job Name");
        // Capped height so the single text field section does not stretch vertically in the
        // BoxLayout column.
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        jobNameField = createPlaceholderField("Job name (required for scheduled jobs)");
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);

        // Disabled by default — enabled when scheduleRadio selected
        setEnabledRecursive(jobNamePanel, false);
        right.add(jobNamePanel);
        right.add(Box.createVerticalStrut(6));

        // ── Action buttons row (bottom of right column) ───────────────────────
        JPanel buttonsRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttonsRow.setOpaque(false);
        buttonsRow.setAlignmentX(LEFT_ALIGNMENT);
        buttonsRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        startExportButton = new StyledButton("Start Export",    StyledButton.ButtonStyle.PRIMARY);
        scheduleButton    = new StyledButton("Schedule Export", StyledButton.ButtonStyle.OUTLINE_PRIMARY);

        startExportButton.setPreferredSize(new Dimension(150, 40));
        scheduleButton.setPreferredSize(new Dimension(170, 40));
        // Hidden at start; updateScheduleVisibility shows exactly one of the two buttons.
        scheduleButton.setVisible(false); // hidden until Schedule Export selected

        // Both buttons go through runExport. The flag, together with scheduleRadio, picks between
        // running now and saving.
        startExportButton.addActionListener(e -> runExport(false));
        scheduleButton.addActionListener(e -> runExport(true));

        buttonsRow.add(scheduleButton);
        buttonsRow.add(startExportButton);

        right.add(buttonsRow);

        // ── Combined left + right via GridBagLayout ───────────────────────────
        JPanel layoutPanel = new JPanel(new GridBagLayout());
        layoutPanel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill    = GridBagConstraints.BOTH;
        gbc.gridy   = 0;
        gbc.weighty = 1.0;

        gbc.gridx       = 0;
        gbc.weightx     = 0.4;
        gbc.insets      = new Insets(0, 0, 0, 6);
        layoutPanel.add(left,  gbc);

        gbc.gridx       = 1;
        gbc.weightx     = 0.6;
        gbc.insets      = new Insets(0, 6, 0, 0);
        layoutPanel.add(right, gbc);

        // The outer scroll pane lets the whole form scroll when the window is smaller than the
        // columns' combined height.
        JScrollPane outerScroll = new JScrollPane(layoutPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        outerScroll.setOpaque(false);
        outerScroll.getViewport().setOpaque(false);
        outerScroll.setBorder(null);
        outerScroll.getVerticalScrollBar().setUnitIncrement(20);
        this.add(outerScroll, BorderLayout.CENTER);

        // Load the object list in the background
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() throws Exception {
                return client.listSObjects();
            }
            // get rethrows any load failure wrapped in another exception, and the hint then shows
            // its root message.
            @Override protected void done() {
                try {
                    objects = get();
                    filterObjects();
                } catch (Exception ex) { objHint.setText("Failed to load objects: " + FileUtils.rootMessage(ex)); }
            }
        }.execute();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Objects
    // ═════════════════════════════════════════════════════════════════════════

    final void filterObjects() {
        String query = objectSearchField.getText().trim().toLowerCase();
        objectListModel.clear();
        objects.stream()
                .filter(s -> query.isEmpty() || s.toLowerCase().contains(query))
                .forEach(objectListModel::addElement);
    }

    /**
     * Empties both the checkbox list and the panel, then revalidates and repaints so the removed
     * boxes disappear right away.
     */
    final void clearFieldSelection() {
        fieldCheckBoxes.clear();
        fieldsPanel.removeAll();
        fieldsPanel.revalidate();
        fieldsPanel.repaint();
        fieldsHint.setText("Select an object first to see its rich text fields.");
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Export logic
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * @param scheduleOnly true  = Schedule Export button → save only, requires job name
     *                     false = Start Export button    → run immediately only
     */
    private void runExport(boolean scheduleOnly) {
        // Build job config (shared validation + filter building)
        JobConfig job;
        // Checks run in a fixed order: object, at least one checked field, output folder, then
        // filter logic. The first failure shows a warning and returns before any JobConfig is
        // built.
        if (selectedObject == null || selectedObject.isBlank()) {
            JOptionPane.showMessageDialog(this, "Please select an object.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Keeps only checked boxes that carry a non-null "apiName" client property, so a box
        // without it is ignored rather than failing.
        List<String> selectedFields = fieldCheckBoxes.stream()
                .filter(AbstractButton::isSelected)
                .map(cb -> (String) cb.getClientProperty("apiName"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (selectedFields.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select at least one rich text field.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The field is read-only but the check still catches an empty value left in it.
        String outputDir = outputDirField.getText().trim();
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // ── Commit any active table cell edit before reading model ────────────
        if (filterTable != null) {
            // stopCellEditing pushes the editor's current value into the model via setValueAt;
            // without it, text still being typed in a cell would be missing from the filters.
            TableCellEditor editor = filterTable.getCellEditor();
            if (editor != null) editor.stopCellEditing();
        }

        // ── Filter Logic validation — check for unclosed parentheses, bad tokens ──
        if (filterPanel != null && filterPanel.isEnabled()
                && filterModel != null && filterModel.getRowCount() > 1
                && filterLogicField != null && !filterLogicField.getText().trim().isEmpty()) {
            // Runs only with the filter section enabled, more than one row and non-blank logic. On
            // error the logic field is focused and fully selected so it can be retyped.
            String logicErr = checkFilterLogic(filterLogicField.getText().trim(),
                    filterModel.getRowCount());
            if (logicErr != null) {
                JOptionPane.showMessageDialog(this,
                        "Invalid filter logic:\n\n" + logicErr, "Filter Logic Error",
                        JOptionPane.ERROR_MESSAGE);
                filterLogicField.requestFocusInWindow();
                filterLogicField.selectAll();
                return;
            }
        }
        // Each build gets a fresh random jobId and the panel's connectionId, with the job type
        // fixed to rich text download.
        job = new JobConfig();
        job.jobId = UUID.randomUUID().toString();
        job.connectionId = connectionId;
        job.jobType = JobConfig.JobType.RICH_TEXT_DOWNLOAD;
        job.outputDirectory = outputDir;
        job.sobjectNames = List.of(selectedObject);
        // The object list always holds exactly the one selected object.
        job.richTextFields = selectedFields != null ? selectedFields : new ArrayList<>();
        // Rich Text export mode — IMAGES or PDF
        job.richTextExportMode = (pdfRadio != null && pdfRadio.isSelected())
                ? com.selnorio.sfdc.model.JobConfig.RichTextExportMode.PDF
                : com.selnorio.sfdc.model.JobConfig.RichTextExportMode.IMAGES;
        if (job.richTextExportMode == null)
            job.richTextExportMode = com.selnorio.sfdc.model.JobConfig.RichTextExportMode.IMAGES;
        // A blank name becomes "Rich Text Export" plus the current yyyy-MM-dd HH:mm; the save path
        // below still rejects a blank name, so only the run-now path uses this default.
        String richJobName = jobNameField.getText().trim();
        job.jobName = richJobName.isEmpty()
                ? "Rich Text Export " + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                : richJobName;
        // Build SOQL WHERE clause only if Add Filters section is enabled + has filters
        if (filterPanel != null && filterPanel.isEnabled()
                && filterModel != null && filterModel.getRowCount() != 0) {
            // conditions and conditionRows stay index-aligned: entry k of each belongs to the same
            // filter row.
            List<String> conditions = new ArrayList<>();
            List<Integer> conditionRows = new ArrayList<>(); // each condition's row number, as the "#" column shows it
            // Rows are walked in table order, so conditions keep the # column order.
            for (FilterRow row : Collections.unmodifiableList(filterModel.rows)) {
                // Rows without a field or with a blank value produce no condition, so their
                // numbers match nothing later.
                if (row.field == null || row.value == null || row.value.isBlank()) continue;
                String api  = row.field.apiName;
                String op   = row.operator != null ? row.operator : "Equals";
                String val  = row.value;
                // Display operators are mapped to SOQL operators. IN and NOT IN have no case and
                // pass through unchanged via the default, and the id, reference and picklist
                // branches use them as written.
                String ft   = row.field.fieldType;
                // Map display operator to SOQL operator
                String soqlOp = switch (op) {
                    case "Equals"          -> "=";
                    case "Not Equals"      -> "!=";
                    case "Greater Than"    -> ">";
                    case "Less Than"       -> "<";
                    case "Greater or Equal"-> ">=";
                    case "Less or Equal"   -> "<=";
                    case "Contains"        -> "LIKE";
                    case "Does Not Contain"-> "NOT LIKE";
                    case "Starts With"     -> "LIKE";
                    default                -> op;
                };
                // Only the text branch below uses these wildcard forms: Contains and Does Not
                // Contain wrap the value as %value%, and Starts With appends %, e.g. "ab" becomes
                // "ab%".
                String soqlVal = switch (op) {
                    case "Contains"     -> "%" + val + "%";
                    case "Does Not Contain" -> "%" + val + "%";
                    case "Starts With"  -> val + "%";
                    default             -> val;
                };
                // The field type picks the quoting. Numeric, date and datetime values are inserted
                // as typed. Id, reference and picklist values are quoted with backslashes and
                // single quotes escaped. Any other type is treated as text.
                String condition = switch (ft) {
                    // operatorsFor offers only Equals for boolean fields, so the value is written
                    // after = directly, e.g. "Flag__c = true".
                    case "boolean"                          -> api + " = " + val;
                    case "int", "double", "currency",
                            "percent"                             -> api + " " + soqlOp + " " + val;
                    case "date", "datetime"                 -> api + " " + soqlOp + " " + val;
                    // IN and NOT IN split the value on semicolons and trim and quote each item,
                    // e.g. "A; B" gives "Field IN ('A', 'B')". Other operators quote the whole
                    // value.
                    case "id", "reference"                  ->
                            op.equals("IN") || op.equals("NOT IN")
                                    ? api + " " + op + " (" + java.util.Arrays.stream(val.split(";"))
                                    .map(s -> "'" + s.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                                    .collect(java.util.stream.Collectors.joining(", ")) + ")"
                                    : api + " " + soqlOp + " '" + val.replace("\\", "\\\\").replace("'", "\\'") + "'";
                    case "picklist"                         ->
                            op.equals("IN") || op.equals("NOT IN")
                                    ? api + " " + op + " (" + java.util.Arrays.stream(val.split(";"))
                                    .map(s -> "'" + s.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                                    .collect(java.util.stream.Collectors.joining(", ")) + ")"
                                    : api + " " + soqlOp + " '" + val.replace("\\", "\\\\").replace("'", "\\'") + "'";
                    // For text, Does Not Contain becomes NOT before the field name followed by
                    // LIKE, e.g. "NOT Name LIKE '%x%'". Other operators give forms like "Name LIKE
                    // 'x%'" or "Name = 'x'". Quotes are escaped, so O'Brien becomes 'O\'Brien'.
                    default -> ("NOT LIKE".equals(soqlOp) ? "NOT " + api + " LIKE" : api + " " + soqlOp) + " '" + soqlVal.replace("\\", "\\\\").replace("'", "\\'") + "'";
                };
                // indexOf finds this exact row because FilterRow keeps Object identity equality.
                // Adding 1 matches the # column, which shows row + 1, so logic numbers refer to
                // what the user sees even when earlier rows were skipped.
                conditions.add(condition);
                conditionRows.add(filterModel.rows.indexOf(row) + 1);
            }
            // With no usable rows at all, nothing is added to the job.
            if (!conditions.isEmpty()) {
                // The logic text is used only with more than one row. With a single row it is
                // ignored even if the hidden field still holds text, and blank logic joins all
                // conditions with AND.
                String filterLogic = filterModel.getRowCount() > 1 ? filterLogicField.getText().trim() : "";
                String filterWhere;
                if (filterLogic.isEmpty()) {
                    filterWhere = String.join(" AND ", conditions);
                } else {
                    // Substitute 1-based index tokens with conditions, in one pass
                    filterWhere = java.util.regex.Pattern.compile("\\b\\d+\\b").matcher(filterLogic).replaceAll(m -> {
                        // Each whole number is read as a row number. If that row produced a
                        // condition, the number becomes the parenthesised condition; otherwise the
                        // number stays as written. With conditions from rows 1 and 3, "1 OR 3"
                        // becomes "(c1) OR (c3)". quoteReplacement keeps backslashes from escaped
                        // quotes from being read as replacement syntax.
                        int i = Integer.parseInt(m.group());
                        return Matcher.quoteReplacement(conditionRows.contains(i) ? "(" + conditions.get(conditionRows.indexOf(i)) + ")" : m.group());
                    });
                }
                // filterSoql is assigned only when there is a non-empty result; otherwise it is
                // left as it was.
                if (!filterWhere.isEmpty()) job.filterSoql = filterWhere;
            }
        }

        // Schedule fields are filled only in Schedule Export mode; Run immediately marks the job
        // IMMEDIATE.
        if (scheduleRadio.isSelected()) {
            // The cron text is validated again here because it may have changed since the last
            // Validate click. An invalid expression aborts before anything is run or saved.
            if (cronRadio.isSelected()) {
                String cron    = cronField.getText().trim();
                String cronErr = validateCronExpression(cron);
                if (!cronErr.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Invalid cron expression:\n" + cronErr,
                            "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                job.scheduleMode = JobConfig.ScheduleMode.CRON;
                job.cronExpression = cron;
                // Cron mode stores ONE_TIME as the type next to the expression and sets no builder
                // fields.
                job.scheduleType = JobConfig.ScheduleType.ONE_TIME;
            } else {
                // Maps the combo text to a schedule type, and unmatched text, including
                // "One-time", falls to ONE_TIME. Time, start date, week days and day of month come
                // from the builder controls.
                job.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                job.scheduleType = switch ((String) frequencyCombo.getSelectedItem()) {
                    case "Daily" -> JobConfig.ScheduleType.DAILY;
                    case "Weekly" -> JobConfig.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> JobConfig.ScheduleType.BIWEEKLY;
                    case "Monthly" -> JobConfig.ScheduleType.MONTHLY;
                    case "Yearly" -> JobConfig.ScheduleType.YEARLY;
                    default -> JobConfig.ScheduleType.ONE_TIME;
                };
                int hour = (Integer) hourSpinner.getValue();
                int minute = (Integer) minuteSpinner.getValue();
                job.setScheduleTime(String.format("%02d:%02d", hour, minute));
                // SpinnerDateModel values are java.util.Date, converted here to an Instant.
                Date startDate = (Date) startDateSpinner.getValue();
                job.scheduledAt = startDate.toInstant();
                // Weekly and bi-weekly jobs store the checked days as numbers 1–7, Monday first.
                // With the default boxes that is [1, 2, 3, 4, 5], and the list is empty if none
                // are checked.
                if (job.scheduleType == JobConfig.ScheduleType.WEEKLY
                        || job.scheduleType == JobConfig.ScheduleType.BIWEEKLY) {
                    List<Integer> days = new ArrayList<>();
                    for (int i = 0; i < 7; i++)
                        if (dayCheckBoxes[i].isSelected()) days.add(i + 1);
                    job.scheduleDaysOfWeek = days;
                }
                // The day of month, 1–31, is stored only for Monthly. Other types leave it unset.
                if (job.scheduleType == JobConfig.ScheduleType.MONTHLY)
                    job.setScheduleDayOfMonth((Integer) dayOfMonthSpinner.getValue());
            }
        } else {
            job.scheduleType = JobConfig.ScheduleType.IMMEDIATE;
        }

        

        // Runs now only when Start Export was pressed and Run immediately is selected. Any other
        // combination goes to the save path.
        if (!scheduleOnly && !scheduleRadio.isSelected()) {
            // ── Start Export — run immediately, no name needed ────────────────
            // Auto-create timestamped subfolder: Manual_Export_yyyyMMdd_HHmmss
            try {
                // The subfolder is created before the worker starts, so a failure stops with a
                // message and nothing runs. The result is the base folder plus "Manual_Export_"
                // and a yyyyMMdd_HHmmss stamp, and it replaces outputDirectory for this run.
                String stamp   = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                java.nio.file.Path exportDir = java.nio.file.Path.of(job.outputDirectory).resolve("Manual_Export_" + stamp);
                java.nio.file.Files.createDirectories(exportDir);
                job.outputDirectory = exportDir.toString();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not create export folder:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The dialog's owner is the window that holds this panel.
            ExportProgressDialog dialog = new ExportProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this),
                    "Exporting Rich Text Images");
            // Cancel in the dialog calls the runner's cancel method.
            dialog.cancelTask = runner::cancel;
            dialog.setOutputFolder(job.outputDirectory);
            // Runs the export off the event thread. Progress callbacks go to the dialog, and the
            // JobRun record is filled here and saved to history.
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override protected Void doInBackground() throws Exception {
                    // The record is tagged MANUAL and starts as RUNNING with the current time,
                    // before the runner is called.
                    JobRun run = new JobRun();
                    run.jobName = job.jobName;
                    run.jobTypeName = "Rich Text Images";
                    run.source = "MANUAL";
                    run.outputDirectory = job.outputDirectory != null ? job.outputDirectory : "";
                    run.startedAt = Instant.now();
                    run.status = JobRun.RunStatus.RUNNING;
                    try {
                        // The runner gets the config, the run record to update and a progress
                        // callback forwarding to the dialog.
                        runner.execute(job, run,
                                p -> dialog.updateProgress(p));
                        run.finishedAt = Instant.now();
                        // Any counted error marks the run PARTIAL, e.g. 10 successes and 1 error.
                        // Zero errors gives SUCCESS.
                        run.status = run.errorCount > 0 ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
                    } catch (Exception ex) {
                        run.finishedAt = Instant.now();
                        run.status = JobRun.RunStatus.EXCEPTION;
                        run.errorMessage = ex.getMessage();
                        // Rethrowing skips the log and finish steps below and sends the exception
                        // to done through get.
                        throw ex;
                    } finally {
                        // Covers throwables that are not Exceptions. They bypass the catch block
                        // and would otherwise leave the run saved as RUNNING.
                        if (run.status == JobRun.RunStatus.RUNNING) { run.status = JobRun.RunStatus.EXCEPTION; run.finishedAt = Instant.now(); }
                        // History is saved whatever the outcome. A save failure is reported
                        // through invokeLater because this code runs on the worker thread, and it
                        // does not stop the dialog from being finished.
                        try { scheduler.saveHistory(run); } catch (Exception ex) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(RichTextExportPanel.this,
                                    "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                    }
                    // Log any errors encountered during export
                    String errorMsg = run.errorMessage;
                    // Multi-line error messages are split so each non-blank line becomes its own
                    // "ERROR:" entry in the dialog log.
                    if (errorMsg != null && !errorMsg.isBlank()) {
                        for (String errLine : errorMsg.split("\n")) {
                            if (!errLine.isBlank()) dialog.appendLog("ERROR: " + errLine);
                        }
                    }
                    // Passes the final success, error and byte counts to the dialog.
                    dialog.finish(run.successCount, run.errorCount, run.bytesTransferred);
                    return null;
                }
                @Override protected void done() {
                    // get rethrows what doInBackground threw, wrapped, and the dialog then shows
                    // the root message.
                    try { get(); } catch (Exception ex) { dialog.fail(FileUtils.rootMessage(ex)); }
                }
            };
            // The dialog is made visible before the worker starts.
            dialog.setVisible(true);
            worker.execute();

        } else {
            // ── Schedule Export — validate job name, save only ────────────────
            String jobName = jobNameField.getText().trim();
            // A blank job name stops the save and moves focus to the name field.
            if (jobName.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Job Name is required before saving a job.",
                        "Job Name Required", JOptionPane.WARNING_MESSAGE);
                jobNameField.requestFocusInWindow();
                return;
            }
            // Compares the typed name with every saved job, ignoring case, so "Nightly" clashes
            // with "nightly". A job with this config's own id is not counted.
            boolean duplicate = scheduler.listJobs().stream()
                    .anyMatch(j -> jobName.equalsIgnoreCase(j.jobName)
                            && !j.jobId.equals(job.jobId));
            if (duplicate) {
                JOptionPane.showMessageDialog(this,
                        "A job named \"" + jobName + "\" already exists.\n" + "Please choose a different name.", "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                jobNameField.requestFocusInWindow();
                jobNameField.selectAll();
                return;
            }
            // The name field is cleared only after a successful save. A failure leaves the form as
            // it was so the user can retry.
            try {
                scheduler.saveJob(job);
                JOptionPane.showMessageDialog(this,
                        "Job \"" + jobName + "\" saved successfully!", "Saved", JOptionPane.INFORMATION_MESSAGE);
                jobNameField.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Failed to save job: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // UI helpers
    // ═════════════════════════════════════════════════════════════════════════

    private void updateScheduleVisibility() {
        // Reads the radio state instead of a parameter, so both radio listeners can call it after
        // changing scheduleViaPanel.
        boolean isSchedule = scheduleRadio.isSelected();
        startExportButton.setVisible(!isSchedule);
        scheduleButton.setVisible(isSchedule);
        // Job name panel enabled only when Schedule Export selected
        setEnabledRecursive(jobNamePanel, isSchedule);
    }


    /**
     * Walks the whole component tree depth-first, setting the flag on the root and every
     * descendant. Every Swing component is a Container, so nested panels, labels and buttons all
     * change together.
     */
    private static void setEnabledRecursive(java.awt.Component root, boolean enabled) {
        root.setEnabled(enabled);
        if (root instanceof Container c)
            for (java.awt.Component child : c.getComponents())
                setEnabledRecursive(child, enabled);
    }

    /**
     * Each section is a vertical box with a titled grey line border and 4/8 pixel inner padding.
     * An unbounded maximum size lets it stretch to the column width.
     */
    private static JPanel createSection(String title) {
        JPanel section = new JPanel();
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setBackground(Color.decode("#ffffff"));
        TitledBorder tb = new TitledBorder(
                new LineBorder(Color.decode("#dee2e6")),
                title,
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Tahoma", Font.BOLD, 15));
        tb.setTitleColor(Color.decode("#6c757d"));
        section.setBorder(new CompoundBorder(tb, new EmptyBorder(4, 8, 4, 8)));
        section.setAlignmentX(LEFT_ALIGNMENT);
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return section;
    }

    /** Returns a JPanel that reports preferred width 0 to GridBagLayout so it
     *  cannot force the scroll-pane viewport wider than the available area. */
    private JPanel createNoMinWidthPanel() {
        // With preferred width 0 and minimum size 0, GridBagLayout has no content width to
        // respect, so the 0.4/0.6 weights alone divide the space.
        return new JPanel() {
            @Override public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                return new Dimension(0, d.height);
            }
            @Override public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
    }

    /**
     * Shared style for the grey italic hints under the section titles.
     */
    private static JLabel createHintLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", Font.ITALIC, 13));
        label.setForeground(Color.decode("#6c757d"));
        return label;
    }

    /**
     * Paints the placeholder text over the field only while it is empty and unfocused. Gaining
     * focus or typing makes it disappear on the next repaint.
     */
    private JTextField createPlaceholderField(String placeholder) {
        return new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    // Draws on a copy of the graphics context and disposes it, so the hint font
                    // and colour do not leak into the field's own painting.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    int x = getInsets().left + 4;
                    // Centres the baseline vertically: with height 36, ascent 14 and descent 4 it
                    // gives (36 + 14 - 4) / 2 = 23.
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString(placeholder, x, y);
                    g2.dispose();
                }
            }
        };
    }

    /**
     * A text editor that starts on a single click instead of the usual double click, styled like
     * the table cells.
     */
    static javax.swing.DefaultCellEditor createCellEditor(String initialValue) {
        JTextField tf = new JTextField(initialValue);
        tf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tf.setBorder(new EmptyBorder(2, 4, 2, 4));
        javax.swing.DefaultCellEditor ce = new javax.swing.DefaultCellEditor(tf);
        ce.setClickCountToStart(1);
        return ce;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Cron expression validator — no external libs.
    // ─────────────────────────────────────────────────────────────────────────

    private static String validateCronExpression(String cron) {
        // Returns an empty string when valid, otherwise a message naming the first bad field.
        // Blank input is rejected before splitting.
        if (cron == null || cron.isBlank()) return "Expression is empty.";
        // Runs of whitespace count as one separator, so "0  8 * * MON" still gives five fields.
        String[] parts = cron.trim().split("\\s+");
        if (parts.length != 5)
            return "Expected 5 fields, got " + parts.length + ".";
        // Allowed ranges by position: minute 0–59, hour 0–23, day 1–31, month 1–12 and weekday
        // 0–7.
        int[][] ranges = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[] names  = {"minute","hour","day","month","weekday"};
        // Symbolic names are accepted only for month and weekday, matched ignoring case; the first
        // three fields take numbers only.
        String[][] symbolicNames = {null, null, null,
                {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
                {"SUN","MON","TUE","WED","THU","FRI","SAT"}};
        for (int i = 0; i < 5; i++) {
            String err = validateCronField(parts[i], ranges[i][0], ranges[i][1], symbolicNames[i]);
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return "";
    }

    /**
     * Returns null when valid or an error message. Steps are checked first, then lists, then
     * ranges, so "1-5/2" is split on "/" and its base "1-5" is checked as a range.
     */
    private static String validateCronField(String f, int min, int max, String[] names) {
        // A bare * or ? accepts any value in every field.
        if ("*".equals(f) || "?".equals(f)) return null;
        if (f.contains("/")) {
            String[] s = f.split("/", 2);
            if (!"*".equals(s[0])) { String e = validateCronField(s[0], min, max, names); if (e != null) return e; }
            try { if (Integer.parseInt(s[1]) <= 0) return "Step must be >= 1."; } catch (NumberFormatException e) { return "Invalid step: " + s[1]; }
            return null;
        }
        // Each comma-separated part is trimmed and checked alone, and the first bad part's message
        // is returned, e.g. "1,3-5" checks 1 and then the range 3-5.
        if (f.contains(",")) { for (String part : f.split(",")) { String e = validateCronField(part.trim(), min, max, names); if (e != null) return e; } return null; }
        // Both ends of a range are checked on their own, so "MON-FRI" passes through the name
        // table, and the start's error is reported before the end's.
        if (f.contains("-")) { String[] r = f.split("-", 2); String e1 = validateCronField(r[0], min, max, names); String e2 = validateCronField(r[1], min, max, names); if (e1 != null) return e1; if (e2 != null) return e2; return null; }
        // With names present, a case-insensitive match such as "mon" or "Jan" is accepted before
        // any number parsing.
        if (names != null) for (String n : names) if (n.equalsIgnoreCase(f)) return null;
        // Anything left must be an integer inside the field's range; e.g. minute "60" gives "Value
        // 60 out of [0..59]." and "abc" gives "Unrecognised: abc".
        try { int v = Integer.parseInt(f); return (v < min || v > max) ? "Value " + v + " out of [" + min + ".." + max + "]." : null; } catch (NumberFormatException e) { return "Unrecognised: " + f; }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Inner models
    // ═════════════════════════════════════════════════════════════════════════


    static final class FilterRow {
        /**
         * Null until a field is picked, and a row with no field is skipped when conditions are
         * built.
         */
        FieldOption field;
        /**
         * The display operator text that runExport maps to SOQL. Picking a field resets it to that
         * field type's first operator.
         */
        String operator = "Equals";
        /**
         * Raw user text. Blank values make runExport skip the row.
         */
        String value    = "";
    }

    /**
     * One selectable filter field: label, API name and type, plus picklist values held for other
     * code.
     */
    static final class FieldOption {
        final String label;
        final String apiName;
        final String fieldType;
        final List<String> picklistValues;
        FieldOption(String label, String apiName, String fieldType, List<String> picklistValues) {
            this.label     = label;
            this.apiName   = apiName;
            this.fieldType = fieldType;
            this.picklistValues = picklistValues;
        }
        /**
         * Used by the table renderer, the picker list and the picker search, so a search can match
         * either the label or the API name.
         */
        String displayText() {
            return label + " (" + apiName + ")";
        }
        @Override public String toString() { return displayText(); }
        /**
         * Equality and hash use only apiName, so the picker can select the current option even
         * when the list holds a different instance with the same API name.
         */
        @Override public boolean equals(Object o) {
            return o instanceof FieldOption f && apiName.equals(f.apiName);
        }
        @Override public int hashCode() { return apiName.hashCode(); }

        /**
         * Type keys here must match the cases in runExport's condition switch. Types not listed,
         * text for example, get the text operators, which are the only ones that produce LIKE
         * conditions.
         */
        static List<String> operatorsFor(String fieldType) {
            return switch (fieldType) {
                case "boolean"                    -> List.of("Equals");
                case "int", "double",
                        "currency", "percent"             -> List.of("Equals", "Not Equals", "Greater Than",
                        "Less Than", "Greater or Equal", "Less or Equal");
                case "date", "datetime"           -> List.of("Equals", "Not Equals", "Greater Than",
                        "Less Than", "Greater or Equal", "Less or Equal");
                case "id", "reference"            -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                case "picklist"                   -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                default                           -> List.of("Equals", "Not Equals", "Contains",
                        "Does Not Contain", "Starts With");
            };
        }
    }


    /**
     * Validates the Filter Logic text field.
     * Accepted tokens: integers (1-based filter index), AND, OR, (, )
     * e.g. "1 AND 2", "(1 AND 2) OR 3", "1 OR 2 AND (3 OR 4)"
     * Returns null if valid, or a human-readable error string if not.
     */
    private static String checkFilterLogic(String logic, int totalFilters) {
        // Split on whitespace and parentheses, keeping the parens as tokens
        String spaced = logic
                .replaceAll("\\(", " ( ")
                .replaceAll("\\)", " ) ")
                .trim()
                .replaceAll("\\s+", " ");
        // Parentheses are padded with spaces first, so "(1 AND 2)" tokenises as "(", "1", "AND",
        // "2", ")".
        String[] tokens = spaced.split(" ");

        // depth counts open parentheses; expectOperand alternates between wanting a number or "("
        // and wanting AND, OR or ")".
        int depth    = 0;
        boolean expectOperand = true;  // true = next token must be integer or (

        // e.g. "(1 AND 2) OR 3" with three rows passes every step: "(" raises depth to 1, ")"
        // returns it to 0, and the input ends on the number 3.
        for (String tok : tokens) {
            String upper = tok.toUpperCase();
            switch (upper) {
                case "(" -> {
                    // A "(" right after a number or ")" is rejected, as in "1 (2)".
                    if (!expectOperand) return "Unexpected '(' before it.";
                    depth++;
                    expectOperand = true;
                }
                case ")" -> {
                    // ")" needs a finished operand before it, so "()" and "(1 AND )" fail here.
                    if (expectOperand) return "Missing filter number before ')'.";
                    depth--;
                    // Closing more than was opened, as in "1)", drives depth below zero.
                    if (depth < 0) return "Unmatched ')'.";
                    expectOperand = false;
                }
                case "AND", "OR" -> {
                    if (expectOperand) return "'" + upper + "' cannot appear here.";
                    expectOperand = true;
                }
                default -> {
                    // Two operands in a row, as in "1 2", fail here. Operators are matched after
                    // upper-casing, so "and" and "or" are accepted too.
                    if (!expectOperand) return "Unexpected '" + tok + "'.";
                    try {
                        int n = Integer.parseInt(tok);
                        // Numbers must lie between 1 and the row count, e.g. "4" with three rows
                        // gives "Filter 4 out of range.".
                        if (n <= 0 || n > totalFilters)
                            return "Filter " + n + " out of range.";
                    } catch (NumberFormatException e) {
                        return "Unknown token '" + tok + "'.";
                    }
                    expectOperand = false;
                }
            }
        }

        // Input ending on an operator, like "1 AND", fails first; then any "(" still open is
        // reported.
        if (expectOperand) return "Logic ends unexpectedly.";
        if (depth > 0)     return "Unmatched '('.";
        return null;
    }

    /**
     * Inline cell editor — type to search, click to select from dropdown.
     */
    final class FieldPickerEditor
            extends javax.swing.AbstractCellEditor
            implements TableCellEditor {

        /**
         * The component the table shows while editing a Field cell; its text drives filtering of
         * the popup list.
         */
        private final JTextField searchField = new JTextField();
        final DefaultListModel<FieldOption> items = new DefaultListModel<>();
        final JList<FieldOption> itemList = new JList<>(items);
        final JPopupMenu popup = new JPopupMenu();
        /**
         * Full option list from the last setChoices call. filterChoices rebuilds the visible items
         * from it on each keystroke.
         */
        private List<FieldOption> allOptions = new ArrayList<>();
        /**
         * The value handed back to the table through getCellEditorValue, and from there to
         * setValueAt for column 1.
         */
        private FieldOption selected;

        /**
         * Sets up the popup list and its renderer, then the listeners. Typing filters, Down moves
         * into the list, Enter or a click selects, and Escape cancels.
         */
        FieldPickerEditor() {
            searchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
            searchField.setBorder(new EmptyBorder(2, 4, 2, 4));

            itemList.setFont(new Font("Tahoma", Font.PLAIN, 15));
            itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            itemList.setCellRenderer(new DefaultListCellRenderer() {
                @Override public java.awt.Component getListCellRendererComponent(
                        JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(value instanceof FieldOption f ? f.displayText() : "");
                    setFont(new Font("Tahoma", Font.PLAIN, 15));
                    return this;
                }
            });

            JScrollPane listScroll = new JScrollPane(itemList);
            listScroll.setPreferredSize(new Dimension(320, 200));
            listScroll.setBorder(null);
            popup.setBorder(new LineBorder(Color.decode("#dee2e6")));
            popup.add(listScroll);

            // Filtering is queued with invokeLater instead of running inside the document event.
            searchField.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e)  { SwingUtilities.invokeLater(FieldPickerEditor.this::filterChoices); }
                @Override public void removeUpdate(DocumentEvent e)  { SwingUtilities.invokeLater(FieldPickerEditor.this::filterChoices); }
                @Override public void changedUpdate(DocumentEvent e) { }
            });

            // Escape closes the popup and cancels the edit, leaving the row's field unchanged.
            searchField.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popup.setVisible(false);
                        fireEditingCanceled();
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        itemList.requestFocusInWindow();
                        if (itemList.getSelectedIndex() < 0 && !items.isEmpty())
                            itemList.setSelectedIndex(0);
                    } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Enter takes the highlighted item, or else the first filtered item, and
                        // does nothing when the list is empty because select ignores null.
                        FieldOption sel = itemList.getSelectedIndex() >= 0
                                ? itemList.getSelectedValue()
                                : (items.isEmpty() ? null : items.getElementAt(0));
                        select(sel);
                    }
                }
            });

            // Enter inside the list selects the highlighted item, and Escape cancels the edit the
            // same way as in the search field.
            itemList.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER)
                        select(itemList.getSelectedValue());
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popup.setVisible(false);
                        fireEditingCanceled();
                    }
                }
            });

            // Any click in the list selects the item under the current selection, which ends the
            // edit.
            itemList.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    select(itemList.getSelectedValue());
                }
            });
        }

        /**
         * Case-insensitive substring match on the display text, e.g. "acc" matches "Account
         * (AccountId)". The popup is reopened only while the search field is still showing, so a
         * queued filter after the edit ended does not open it.
         */
        private void filterChoices() {
            String query = searchField.getText().trim().toLowerCase();
            items.clear();
            allOptions.stream()
                    .filter(f -> query.isEmpty()
                            || f.displayText().toLowerCase().contains(query))
                    .forEach(items::addElement);
            if (!popup.isVisible() && searchField.isShowing())
                popup.show(searchField, 0, searchField.getHeight());
        }

        /**
         * Stores the choice, shows its text, closes the popup and fires editing stopped, so the
         * table calls getCellEditorValue and writes the option into the row.
         */
        void select(FieldOption f) {
            if (f == null) return;
            selected = f;
            searchField.setText(f.displayText());
            popup.setVisible(false);
            fireEditingStopped();
        }

        /**
         * Copies the options and resets search text and list selection to the current value.
         * Editing shows whatever was passed here last, because getTableCellEditorComponent ignores
         * the cell value it receives.
         */
        void setChoices(List<FieldOption> options, FieldOption current) {
            allOptions = new ArrayList<>(options);
            selected   = current;
            items.clear();
            options.forEach(items::addElement);
            searchField.setText(current != null ? current.displayText() : "");
            itemList.clearSelection();
            if (current != null) itemList.setSelectedValue(current, true);
        }

        /**
         * The popup is opened on a later event-thread turn because the search field becomes
         * showing only after the table adds it. The isShowing check skips the popup if the edit
         * ended first.
         */
        @Override public java.awt.Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected, int row, int col) {
            SwingUtilities.invokeLater(() -> {
                if (searchField.isShowing()) {
                    popup.show(searchField, 0, searchField.getHeight());
                    searchField.selectAll();
                    searchField.requestFocusInWindow();
                }
            });
            return searchField;
        }

        /**
         * Returns the last selected option, which is null if nothing was ever chosen or set.
         */
        @Override public Object getCellEditorValue() { return selected; }

        /**
         * Both end paths hide the popup first, so it never outlives the edit.
         */
        @Override public boolean stopCellEditing() {
            popup.setVisible(false);
            return super.stopCellEditing();
        }

        @Override public void cancelCellEditing() {
            popup.setVisible(false);
            super.cancelCellEditing();
        }
    }

    /**
     * Table model over a list of FilterRow. Row order is the numbering that filter logic and
     * runExport use.
     */
    final class FilterTableModel extends AbstractTableModel {
        private static final String[] COLUMN_NAMES = {"#", "Field", "Operator", "Value", ""};
        final List<FilterRow> rows = new ArrayList<>();

        /**
         * Out-of-range indices are ignored. A full data-changed event is fired because every later
         * row's # value shifts down by one.
         */
        void removeRow(int row) {
            if (row >= 0 && row < rows.size()) {
                rows.remove(row);
                fireTableDataChanged();
            }
        }

        FilterRow rowAt(int row) { return rows.get(row); }
        @Override public int getRowCount()    { return rows.size(); }
        @Override public int getColumnCount() { return COLUMN_NAMES.length; }
        @Override public String getColumnName(int col) { return COLUMN_NAMES[col]; }
        /**
         * Only the # column is read-only; the remove column is editable so its button editor can
         * receive clicks.
         */
        @Override public boolean isCellEditable(int row, int col) {
            return col != 0;
        }

        @Override public Object getValueAt(int row, int col) {
            FilterRow r = rows.get(row);
            return switch (col) {
                // Numbers are 1-based and come from the position in the table, so removing row 2
                // renumbers the old row 3 as 2.
                case 0 -> row + 1;
                case 1 -> r.field;
                case 2 -> r.operator;
                case 3 -> r.value;
                case 4 -> "×";
                default -> null;
            };
        }

        /**
         * Column 1 accepts only a FieldOption; other values leave the row unchanged. Operator and
         * value default to "=" and "" when null.
         */
        @Override public void setValueAt(Object value, int row, int col) {
            FilterRow r = rows.get(row);
            switch (col) {
                case 1 -> {
                    // A new field resets the operator to the first one allowed for its type and
                    // clears the value. The whole row is then repainted, since three cells
                    // changed.
                    if (value instanceof FieldOption f) {
                        r.field = f;
                        List<String> ops = FieldOption.operatorsFor(
                                f != null ? f.fieldType : "string");
                        r.operator = ops.isEmpty() ? "Equals" : ops.get(0);
                        r.value    = "";
                        fireTableRowsUpdated(row, row);
                        return;
                    }
                }
                case 2 -> r.operator = value != null ? value.toString() : "=";
                case 3 -> r.value    = value != null ? value.toString() : "";
            }
            fireTableCellUpdated(row, col);
        }
    }


    /**
     * Remove button editor for the remove column.
     */
    final class RemoveButtonEditor
            extends javax.swing.AbstractCellEditor
            implements TableCellEditor {

        /**
         * Editor for the remove column. The visible × is drawn by the renderer, and this button
         * only receives the click.
         */
        private final JButton removeButton = new JButton("×");
        /**
         * Row index recorded when the table starts editing a remove cell, read when the button is
         * pressed.
         */
        private int row;

        RemoveButtonEditor() {
            removeButton.setForeground(Color.decode("#e53935"));
            removeButton.setFont(new Font("Tahoma", Font.BOLD, 14));
            removeButton.setContentAreaFilled(false);
            removeButton.setBorderPainted(false);
            removeButton.setFocusPainted(false);
            removeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            removeButton.setHorizontalAlignment(SwingConstants.CENTER);
            // The row is copied into a local before the edit is cancelled, so the table no longer
            // holds an editor on a row that is about to disappear. The row is then removed from
            // the model.
            removeButton.addActionListener(e -> {
                int r = row;
                fireEditingCanceled();
                filterModel.removeRow(r);
            });
        }

        @Override
        public java.awt.Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected, int rowIndex, int col) {
            row = rowIndex;
            return removeButton;
        }

        @Override public Object getCellEditorValue() { return null; }
        /**
         * Returning false keeps a click on × from also selecting the row.
         */
        @Override public boolean shouldSelectCell(java.util.EventObject e) { return false; }
    }
}
