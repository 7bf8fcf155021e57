/*
 * Builds the Swing tab that collects options for exporting notes attached to Salesforce records
 * and turns them into a JobConfig. The constructor lays out both columns and wires listeners that
 * enable, disable or show sub-panels as radio buttons change, then starts the field and object
 * loaders. On Export or Schedule, submitExport reads every control and validates the output
 * folder, object choice, filter logic and cron text. It then builds a SOQL WHERE string from the
 * filter rows and either saves the job through the scheduler or creates a per-run folder and runs
 * it through the runner on a SwingWorker with a progress dialog. FilterTableModel's rows list is
 * shared by the Add Filter button, RemoveRowEditor and the SOQL builder.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.export.dialog.ExportProgressDialog;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.util.FileUtils;
import com.selnorio.sfdc.ui.controls.FormFields;

/**
 * Notes Export tab.
 *
 * Layout (left column + right column):
 *   Left:  Object Scope (All/Specific) + object search + object list
 *          Export Format (TXT/PDF/DOC)
 *          Export Mode (Individual files/Merged) + separator section
 *          File Naming
 *   Right: Add Filters (enabled when a specific object is selected)
 *          Export Schedule (Run immediately / Schedule Export)
 *          Schedule Via (Schedule Builder / Cron Expression) + builder or cron
 *          Output Directory
 *          Job Name
 *          Export Notes / Schedule Export buttons
 */
public final class NotesExportPanel extends JPanel {

    final SalesforceClient client;
    /**
     * Runs manual exports on the worker thread in submitExport; its cancel method is handed to the
     * progress dialog as the dialog's cancel action.
     */
    final com.selnorio.sfdc.export.ExportJobRunner runner;
    /**
     * Used for saved jobs (listJobs for the duplicate-name check, saveJob), for run history
     * (saveHistory) and for the last successful Notes run time when incremental mode is on.
     */
    final com.selnorio.sfdc.scheduler.JobScheduler scheduler;
    /**
     * Copied into every JobConfig that submitExport builds, so each job carries this connection's
     * ID.
     */
    private final String connectionId;

    // ── Object Scope ──────────────────────────────────────────────────────────
    private JRadioButton allObjectsRadio;
    private JRadioButton specificObjectRadio;
    private NotesObjectSearchField objectSearchField;
    private JList<String>         objectList;
    /**
     * Master list of every object entry. objectList shows a filtered copy built by
     * refreshObjectList, so entries belong here, with the search re-applied afterwards;
     * objectList's current model is replaced on each refresh.
     */
    DefaultListModel<String> objectListModel; // plain String, no object wrapper needed

    // ── Export Format ─────────────────────────────────────────────────────────
    private JRadioButton txtRadio;
    private JRadioButton pdfRadio;
    private JRadioButton docRadio;

    // ── Export Mode ───────────────────────────────────────────────────────────
    private JRadioButton individualFilesRadio;
    private JRadioButton mergedRadio;
    private JPanel       separatorPanel;   // compound sub-panel enabled when Merged
    // separator sub-controls
    private JRadioButton samePageRadio;
    private JRadioButton newPageRadio;
    private JTextField   separatorField;
    /**
     * Holds the separator label and text field; it is enabled only while Merged and same-page
     * separation are both chosen, and disabled together with separatorPanel otherwise.
     */
    private JPanel       separatorRow;

    // ── File Naming ───────────────────────────────────────────────────────────
    private JRadioButton originalNameRadio;
    private JRadioButton recordIdRadio;

    // ── Export Schedule ───────────────────────────────────────────────────────
    private JRadioButton runNowRadio;
    private JRadioButton scheduleRadio;

    // ── Schedule Via ──────────────────────────────────────────────────────────
    private JRadioButton scheduleBuilderRadio;
    private JRadioButton cronRadio;
    private JPanel       schedulePanel;
    private JPanel       builderPanel;
    private JPanel       cronPanel;
    // builder fields
    private JComboBox<String> frequencyCombo;
    private JSpinner          hourSpinner;
    private JSpinner          minuteSpinner;
    private JSpinner          startDateSpinner;
    private JPanel            weekdaysPanel;
    private JPanel            monthDayPanel;
    /**
     * Index 0 is Monday through index 6 Sunday; submitExport stores each checked box as index+1,
     * so the default Mon–Fri selection becomes [1, 2, 3, 4, 5].
     */
    private JCheckBox[]       dayCheckBoxes;   // Mon–Sun
    private JSpinner          dayOfMonthSpinner;
    // cron fields
    private JTextField  cronField;
    private JLabel      cronStatusLabel;

    // ── Add Filters ───────────────────────────────────────────────────────────
    /** Fields available for the filter rows. */
    final DefaultComboBoxModel<FieldInfo> fieldChoices = new DefaultComboBoxModel<>();
    /**
     * Its rows list is changed directly by the Add Filter button and by RemoveRowEditor, which
     * then fire the matching table events; submitExport reads the same list when building the SOQL
     * filter.
     */
    FilterTableModel filterModel;
    NotesFilterTable filterTable;
    /**
     * Row-number expression such as (1 AND 2) OR 3; it is read only when two or more filter rows
     * exist, both for validation and when it is expanded into SOQL.
     */
    private JTextField  filterLogicField;
    private JPanel      filterPanel;
    private JPanel      filterLogicPanel;

    // ── Output Directory / Delivery ───────────────────────────────────────────
    private FormFields.HintTextField    outputDirField;
    private JCheckBox                   groupByParentCheck;
    private JRadioButton                placeByNameRadio;
    private JRadioButton                placeByIdRadio;
    private JPanel                      placementPanel;
    /**
     * When checked on a manual run, submitExport fills the job's lastRunAt from the scheduler's
     * last successful Notes run before starting.
     */
    private JCheckBox                   incrementalCheck;

    // ── Job Name ──────────────────────────────────────────────────────────────
    private JPanel  jobNamePanel;
    private NotesJobNameField jobNameField;

    // ── Export button ─────────────────────────────────────────────────────────
    private com.selnorio.sfdc.ui.controls.StyledButton exportButton;
    private com.selnorio.sfdc.ui.controls.StyledButton scheduleButton;

    // =========================================================================

    public NotesExportPanel(SalesforceClient client,
                             com.selnorio.sfdc.export.ExportJobRunner runner,
                             com.selnorio.sfdc.scheduler.JobScheduler scheduler,
                             String connectionId) {
        this.client       = client;
        this.runner       = runner;
        this.scheduler    = scheduler;
        this.connectionId = connectionId;

        setLayout(new BorderLayout(12, 12));
        setBackground(java.awt.Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── LEFT column ───────────────────────────────────────────────────────
        JPanel leftCol = new JPanel();
        leftCol.setLayout(new BoxLayout(leftCol, BoxLayout.Y_AXIS));
        leftCol.setOpaque(false);

        // Object Scope
        JPanel objScope = createSection("Object Scope");

        // All Objects starts selected, which is why the search field, object list and filter
        // section all start disabled below.
        allObjectsRadio     = new JRadioButton("All Objects", true);
        specificObjectRadio = new JRadioButton("Specific Object");
        styleRadio(allObjectsRadio); styleRadio(specificObjectRadio);
        ButtonGroup objGroup = new ButtonGroup();
        objGroup.add(allObjectsRadio); objGroup.add(specificObjectRadio);

        JPanel objRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        objRadioRow.setOpaque(false); objRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        objRadioRow.add(allObjectsRadio); objRadioRow.add(specificObjectRadio);
        objScope.add(objRadioRow);

        objectSearchField = new NotesObjectSearchField(this);
        objectSearchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        objectSearchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        objectSearchField.setAlignmentX(LEFT_ALIGNMENT);
        objectSearchField.setEnabled(false);
        objectSearchField.getDocument().addDocumentListener(new NotesObjectSearchListener(this));
        objectListModel = new DefaultListModel<String>();
        objectList = new JList<String>(objectListModel);
        objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectList.setEnabled(false);
        objectList.setVisibleRowCount(8);
        objectList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Reacts only to the final selection change and only in Specific mode: a selected entry
        // enables the filter section and renames the grouping options after the entry's label.
        // filterPanel is null-checked because this listener is registered before the filter
        // section is built.
        objectList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && specificObjectRadio.isSelected()) {
                String sel = objectList.getSelectedValue();
                boolean has = sel != null;
                if (filterPanel != null) setEnabledRecursive(filterPanel, has);
                updateGroupLabels(has ? stripApiName(sel) : null);
            }
        });

        // Switching to Specific reuses whatever selection the list still holds, so the filter
        // section and grouping labels match it at once instead of waiting for a new click.
        specificObjectRadio.addActionListener(e -> {
            objectList.setEnabled(true);
            objectSearchField.setEnabled(true);
            String sel = objectList.getSelectedValue();
            boolean has = sel != null;
            if (filterPanel != null) setEnabledRecursive(filterPanel, has);
            updateGroupLabels(has ? stripApiName(sel) : null);
        });
        // The selection is cleared so no object carries into All mode; clearing the search text
        // and calling refreshObjectList restores the full list, so a later switch back to Specific
        // starts unfiltered.
        allObjectsRadio.addActionListener(e -> {
            objectList.setEnabled(false);
            objectList.clearSelection();
            objectSearchField.setEnabled(false);
            objectSearchField.setText("");
            refreshObjectList();
            if (filterPanel != null) setEnabledRecursive(filterPanel, false);
            updateGroupLabels(null);
        });

        objScope.add(Box.createVerticalStrut(4));
        objScope.add(objectSearchField);
        objScope.add(Box.createVerticalStrut(4));

        JScrollPane objScroll = new JScrollPane(objectList);
        objScroll.setPreferredSize(new Dimension(0, 160));
        objScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        objScroll.setAlignmentX(LEFT_ALIGNMENT);
        objScope.add(objScroll);
        leftCol.add(objScope);
        leftCol.add(Box.createVerticalStrut(6));

        // Export Format
        JPanel fmt = createSection("Export Format");
        txtRadio = new JRadioButton("TXT  (Plain Text)", true);
        pdfRadio = new JRadioButton("PDF");
        docRadio = new JRadioButton("DOC  (Word)");
        ButtonGroup fmtGroup = new ButtonGroup();
        JPanel fmtRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        fmtRow.setOpaque(false); fmtRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{txtRadio, pdfRadio, docRadio}) {
            styleRadio(r); fmtGroup.add(r); fmtRow.add(r);
        }
        fmt.add(fmtRow);
        leftCol.add(fmt);
        leftCol.add(Box.createVerticalStrut(6));

        // Export Mode
        JPanel mode = createSection("Export Mode");
        individualFilesRadio = new JRadioButton("Individual files  (one file per note)", true);
        mergedRadio          = new JRadioButton("Merged  (all notes in one file)");
        styleRadio(individualFilesRadio); styleRadio(mergedRadio);
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(individualFilesRadio); modeGroup.add(mergedRadio);

        // Separator sub-panel (enabled when Merged)
        separatorPanel = new JPanel();
        separatorPanel.setLayout(new BoxLayout(separatorPanel, BoxLayout.Y_AXIS));
        separatorPanel.setBackground(java.awt.Color.decode("#f8f9fa"));
        separatorPanel.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 0, 0, java.awt.Color.decode("#dee2e6")),
            new EmptyBorder(10, 4, 4, 4)));
        separatorPanel.setAlignmentX(LEFT_ALIGNMENT);
        separatorPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel sepLabel = new JLabel("How would you like to separate notes?");
        sepLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        sepLabel.setForeground(java.awt.Color.decode("#212529"));
        sepLabel.setAlignmentX(LEFT_ALIGNMENT);
        separatorPanel.add(sepLabel);
        separatorPanel.add(Box.createVerticalStrut(6));

        samePageRadio = new JRadioButton("Multiple notes on the same page  (use separator text)", true);
        newPageRadio  = new JRadioButton("Each note on a new page");
        styleRadio(samePageRadio); styleRadio(newPageRadio);
        ButtonGroup sepGroup = new ButtonGroup();
        sepGroup.add(samePageRadio); sepGroup.add(newPageRadio);

        // Separator text row (enabled only when samePageRadio)
        separatorRow = new JPanel(new BorderLayout(6, 0));
        separatorRow.setOpaque(false); separatorRow.setAlignmentX(LEFT_ALIGNMENT);
        separatorRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        separatorRow.setBorder(new EmptyBorder(4, 20, 0, 0));
        JLabel separatorTextLabel = new JLabel("Separator:");
        separatorTextLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        separatorTextLabel.setPreferredSize(new Dimension(90, 30));
        // Default separator; submitExport falls back to this same string when the field is left
        // blank.
        separatorField = new JTextField("------------------------------");
        separatorField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        separatorRow.add(separatorTextLabel, BorderLayout.WEST);
        separatorRow.add(separatorField, BorderLayout.CENTER);

        // Separator text only applies to same-page merging, so choosing one note per page greys
        // out its row and choosing same-page restores it.
        newPageRadio.addActionListener(e -> setEnabledRecursive(separatorRow, false));
        samePageRadio.addActionListener(e -> setEnabledRecursive(separatorRow, true));

        separatorPanel.add(samePageRadio);
        separatorPanel.add(separatorRow);
        separatorPanel.add(Box.createVerticalStrut(4));
        separatorPanel.add(newPageRadio);

        // Initially disabled — enabled when Merged is selected
        setEnabledRecursive(separatorPanel, false);

        // Enabling the whole sub-panel also enables every child, including the separator row, so
        // the row is set again from samePageRadio to keep it disabled when new-page is the current
        // choice.
        mergedRadio.addActionListener(e -> {
            setEnabledRecursive(separatorPanel, true);
            setEnabledRecursive(separatorRow, samePageRadio.isSelected());
        });
        // setEnabledRecursive walks every child, so disabling the parent also disables the
        // separator row and both radios.
        individualFilesRadio.addActionListener(e -> {
            setEnabledRecursive(separatorPanel, false);
        });

        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        modeRow.setOpaque(false); modeRow.setAlignmentX(LEFT_ALIGNMENT);
        modeRow.add(individualFilesRadio); modeRow.add(mergedRadio);
        mode.add(modeRow);
        mode.add(Box.createVerticalStrut(4));
        mode.add(separatorPanel);
        leftCol.add(mode);
        leftCol.add(Box.createVerticalStrut(6));

        // File Naming
        JPanel naming = createSection("File Naming");
        originalNameRadio = new JRadioButton("Original name", true);
        recordIdRadio     = new JRadioButton("Record ID");
        ButtonGroup namingGroup = new ButtonGroup();
        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false); namingRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{originalNameRadio, recordIdRadio}) {
            styleRadio(r); namingGroup.add(r); namingRow.add(r);
        }
        naming.add(namingRow);
        leftCol.add(naming);

        // ── RIGHT column ──────────────────────────────────────────────────────
        JPanel rightCol = new JPanel();
        rightCol.setLayout(new BoxLayout(rightCol, BoxLayout.Y_AXIS));
        rightCol.setOpaque(false);

        // Add Filters
        filterModel = new FilterTableModel();

        // Field column renderer shows "Label (API_Name)"
        TableCellRenderer fieldRenderer = (table, value, sel, foc, row, col) -> {
            // Anything that is not a FieldInfo, including the null field of a freshly added row,
            // renders as grey placeholder text.
            String text = (value instanceof FieldInfo fi) ? fi.displayName() : "";
            JLabel lbl = new JLabel(text.isEmpty() ? "- click to select field -" : text);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lbl.setForeground(text.isEmpty() ? java.awt.Color.decode("#6c757d") : java.awt.Color.decode("#212529"));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? table.getSelectionBackground() : table.getBackground());
            lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
            return lbl;
        };

        // Remove column renderer shows ×
        TableCellRenderer removeRenderer = (table, value, sel, foc, row, col) -> {
            // Only paints the × glyph; the deletion itself happens in RemoveRowEditor once a click
            // puts the cell into edit mode.
            JLabel lbl = new JLabel("\u00D7", SwingConstants.CENTER);
            lbl.setForeground(java.awt.Color.decode("#e53935"));
            lbl.setFont(new Font("Tahoma", Font.BOLD, 16));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? table.getSelectionBackground() : table.getBackground());
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return lbl;
        };

        // Editors for the Remove and Field columns
        RemoveRowEditor removeEditor = new RemoveRowEditor();
        NotesFieldRenderer fieldChoiceRenderer = new NotesFieldRenderer(this);

        // The renderers and editors built above are handed to NotesFilterTable together with this
        // panel and the shared model.
        filterTable = new NotesFilterTable(this, filterModel, fieldChoiceRenderer, removeEditor, fieldRenderer, removeRenderer);
        filterTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        filterTable.setRowHeight(28);
        filterTable.setFillsViewportHeight(false);
        filterTable.setShowGrid(true);
        filterTable.setGridColor(java.awt.Color.decode("#dee2e6"));
        filterTable.setSelectionBackground(java.awt.Color.decode("#e3f2fd"));
        filterTable.setSelectionForeground(java.awt.Color.decode("#212529"));
        filterTable.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        filterTable.getTableHeader().setBackground(java.awt.Color.decode("#f1f3f4"));
        filterTable.getTableHeader().setForeground(java.awt.Color.decode("#6c757d"));
        // Lets a keystroke that starts editing move focus into the editor component, so typing
        // goes straight into the edited cell.
        filterTable.setSurrendersFocusOnKeystroke(true);
        TableColumnModel cols = filterTable.getColumnModel();
        // Column 0 is the '#' row number and column 4 the remove glyph, so both are held narrow;
        // Field, Operator and Value share the remaining width at roughly 190:110:140.
        cols.getColumn(0).setPreferredWidth(32);  cols.getColumn(0).setMaxWidth(40);  cols.getColumn(0).setMinWidth(30);
        cols.getColumn(1).setPreferredWidth(190);
        cols.getColumn(2).setPreferredWidth(110);
        cols.getColumn(3).setPreferredWidth(140);
        cols.getColumn(4).setPreferredWidth(38);  cols.getColumn(4).setMaxWidth(50);   cols.getColumn(4).setMinWidth(30);

        JScrollPane filterScroll = new JScrollPane(filterTable);
        filterScroll.setAlignmentX(LEFT_ALIGNMENT);
        // Fixed 130-pixel height; additional rows scroll inside the table rather than growing the
        // section.
        filterScroll.setPreferredSize(new Dimension(0, 130));
        filterScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        filterScroll.getVerticalScrollBar().setUnitIncrement(20);

        // Filter Logic — hidden until 2+ rows exist
        filterLogicPanel = new JPanel();
        filterLogicPanel.setLayout(new BoxLayout(filterLogicPanel, BoxLayout.Y_AXIS));
        filterLogicPanel.setOpaque(false);
        filterLogicPanel.setAlignmentX(LEFT_ALIGNMENT);
        // Hidden at start because the table starts with no rows; the model listener below reveals
        // it once there are enough.
        filterLogicPanel.setVisible(false);
        JLabel logicLabel = new JLabel("Filter Logic:");
        logicLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        logicLabel.setForeground(java.awt.Color.decode("#212529"));
        logicLabel.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicField = new JTextField();
        filterLogicField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        filterLogicField.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        JLabel logicHint = new JLabel("Example: (1 AND 2) OR 3   (leave blank to AND all conditions)");
        logicHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        logicHint.setForeground(java.awt.Color.decode("#6c757d"));
        logicHint.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicPanel.add(Box.createVerticalStrut(6));
        filterLogicPanel.add(logicLabel);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(filterLogicField);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(logicHint);
        // Every model change, including inserts from Add Filter and the full refresh after a
        // removal, rechecks the row count: adding a second row shows the panel and removing back
        // to one hides it. Layout is refreshed only when visibility actually flips.
        filterModel.addTableModelListener(e -> {
            boolean show = filterModel.getRowCount() > 1;
            if (filterLogicPanel.isVisible() != show) {
                filterLogicPanel.setVisible(show);
                filterLogicPanel.revalidate();
                filterLogicPanel.repaint();
            }
        });

        JPanel filters = createSection("Add Filters");
        com.selnorio.sfdc.ui.controls.StyledButton addFilterBtn =
                new com.selnorio.sfdc.ui.controls.StyledButton("+ Add Filter", com.selnorio.sfdc.ui.controls.StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        addFilterBtn.setPreferredSize(new Dimension(110, 28));
        addFilterBtn.setMaximumSize(new Dimension(110, 28));
        addFilterBtn.setAlignmentX(LEFT_ALIGNMENT);
        // Appends a blank FilterCondition straight to the model's list, fires the insert for that
        // one index so the table and the logic-panel listener see it, then scrolls the new last
        // row into view.
        addFilterBtn.addActionListener(e -> {
            filterModel.rows.add(new FilterCondition());
            int last = filterModel.rows.size() - 1;
            filterModel.fireTableRowsInserted(last, last);
            filterTable.scrollRectToVisible(filterTable.getCellRect(filterModel.getRowCount() - 1, 0, true));
        });
        filters.add(addFilterBtn);
        filters.add(Box.createVerticalStrut(6));
        filters.add(filterScroll);
        filters.add(filterLogicPanel);
        filterPanel = filters;
        // The filter section starts disabled because no object is selected under the default All
        // Objects scope; submitExport ignores all filter rows while this panel is disabled.
        setEnabledRecursive(filterPanel, false);
        rightCol.add(filters);
        rightCol.add(Box.createVerticalStrut(6));

        // Export Schedule
        JPanel exportSchedule = createSection("Export Schedule");
        runNowRadio   = new JRadioButton("Run immediately", true);
        scheduleRadio = new JRadioButton("Schedule Export");
        styleRadio(runNowRadio); styleRadio(scheduleRadio);
        ButtonGroup runGroup = new ButtonGroup();
        runGroup.add(runNowRadio); runGroup.add(scheduleRadio);
        JPanel runRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        runRow.setOpaque(false); runRow.setAlignmentX(LEFT_ALIGNMENT);
        runRow.add(runNowRadio); runRow.add(scheduleRadio);
        exportSchedule.add(runRow);
        rightCol.add(exportSchedule);
        rightCol.add(Box.createVerticalStrut(6));

        // Schedule Via
        scheduleBuilderRadio = new JRadioButton("Schedule Builder", true);
        cronRadio            = new JRadioButton("Cron Expression");
        styleRadio(scheduleBuilderRadio); styleRadio(cronRadio);
        ButtonGroup scheduleGroup = new ButtonGroup();
        scheduleGroup.add(scheduleBuilderRadio); scheduleGroup.add(cronRadio);

        schedulePanel = createSection("Schedule Via");
        JPanel schedTypeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        schedTypeRow.setOpaque(false); schedTypeRow.setAlignmentX(LEFT_ALIGNMENT);
        schedTypeRow.add(scheduleBuilderRadio); schedTypeRow.add(cronRadio);
        schedulePanel.add(schedTypeRow);

        // Builder panel
        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false); builderPanel.setAlignmentX(LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // These strings are compared literally in the visibility listener below and in
        // submitExport's schedule-type switch, so renaming an item affects both; an item the
        // switch does not list maps to ONE_TIME.
        frequencyCombo = new JComboBox<>(new String[]{"One-time","Daily","Weekly","Bi-weekly","Monthly","Yearly"});
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        frequencyCombo.setAlignmentX(LEFT_ALIGNMENT);
        // Fixed width so BoxLayout does not stretch the combo.
        frequencyCombo.setPreferredSize(new Dimension(130, 32));
        frequencyCombo.setMaximumSize(new Dimension(130, 32));

        // Hour runs 0–23 defaulting to 8, minute 0–59 defaulting to 0; submitExport formats them
        // as HH:mm, so 8 and 5 become 08:05.
        hourSpinner = new JSpinner(new SpinnerNumberModel(8,0,23,1));
        minuteSpinner = new JSpinner(new SpinnerNumberModel(0,0,59,1));
        for (JSpinner s : new JSpinner[]{hourSpinner, minuteSpinner}) {
            s.setFont(new Font("Tahoma", Font.PLAIN, 15));
            s.setPreferredSize(new Dimension(52, 32));
            s.setMaximumSize(new Dimension(52, 32));
            // Centre-align the spinner value text
            ((JSpinner.DefaultEditor) s.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        }

        JLabel atLabel = new JLabel("at");
        JLabel colon   = new JLabel(":");
        atLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        colon.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel freqRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        freqRow.setOpaque(false); freqRow.setAlignmentX(LEFT_ALIGNMENT);
        freqRow.add(frequencyCombo);
        freqRow.add(atLabel);
        freqRow.add(hourSpinner);
        freqRow.add(colon);
        freqRow.add(minuteSpinner);
        builderPanel.add(freqRow);

        // The date model starts at the current date and time; the editor displays only the date,
        // but submitExport converts the whole Date value to an Instant.
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor startEditor = new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd");
        startDateSpinner.setEditor(startEditor);
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        startDateSpinner.setMaximumSize(new Dimension(150, 32));
        JLabel startLabel = new JLabel("Start:");
        startLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false); startRow.setAlignmentX(LEFT_ALIGNMENT);
        startRow.add(startLabel); startRow.add(startDateSpinner);
        builderPanel.add(startRow);

        // Weekdays checkboxes (shown when Weekly/Bi-weekly)
        String[] dayNames = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
        dayCheckBoxes = new JCheckBox[7];
        weekdaysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        weekdaysPanel.setOpaque(false); weekdaysPanel.setAlignmentX(LEFT_ALIGNMENT);
        JLabel daysLabel = new JLabel("Days:");
        daysLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        weekdaysPanel.add(daysLabel);
        for (int i = 0; i < 7; i++) {
            dayCheckBoxes[i] = new JCheckBox(dayNames[i], i < 5); // Mon-Fri default
            dayCheckBoxes[i].setOpaque(false);
            dayCheckBoxes[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdaysPanel.add(dayCheckBoxes[i]);
        }
        // Hidden at start because One-time, the first frequency item, is selected by default; the
        // combo listener shows it for weekly frequencies.
        weekdaysPanel.setVisible(false);
        builderPanel.add(weekdaysPanel);

        // Day of month spinner (shown when Monthly)
        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1,1,31,1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        dayOfMonthSpinner.setMaximumSize(new Dimension(60, 32));
        JLabel domLabel = new JLabel("Day of month:");
        domLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        monthDayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        monthDayPanel.setOpaque(false); monthDayPanel.setAlignmentX(LEFT_ALIGNMENT);
        monthDayPanel.add(domLabel); monthDayPanel.add(dayOfMonthSpinner);
        monthDayPanel.setVisible(false);
        builderPanel.add(monthDayPanel);

        // Weekly and Bi-weekly show the day checkboxes, Monthly shows the day-of-month spinner,
        // and every other frequency hides both.
        frequencyCombo.addActionListener(e -> {
            String freq = (String) frequencyCombo.getSelectedItem();
            boolean isWeekly  = "Weekly".equals(freq) || "Bi-weekly".equals(freq);
            boolean isMonthly = "Monthly".equals(freq);
            weekdaysPanel.setVisible(isWeekly);
            monthDayPanel.setVisible(isMonthly);
        });

        schedulePanel.add(builderPanel);

        // Cron panel
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false); cronPanel.setAlignmentX(LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        cronPanel.setVisible(false);
        // Default expression fires at 08:00 on weekdays; it passes validateCron because MON and
        // FRI are accepted weekday names on each side of the range.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        JLabel cronHint = new JLabel("Format:  minute  hour  day  month  weekday");
        cronHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronHint.setForeground(java.awt.Color.decode("#6c757d"));
        cronHint.setAlignmentX(LEFT_ALIGNMENT);
        // A single space keeps the label's height reserved before any validation message is shown,
        // so the row does not jump.
        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(LEFT_ALIGNMENT);
        com.selnorio.sfdc.ui.controls.StyledButton cronValidateBtn =
                new com.selnorio.sfdc.ui.controls.StyledButton("Validate", com.selnorio.sfdc.ui.controls.StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        cronValidateBtn.setPreferredSize(new Dimension(90, 30));
        // An empty string from validateCron means valid; any other result names the first failing
        // field and is shown in white on a red background.
        cronValidateBtn.addActionListener(e -> {
            String err = validateCron(cronField.getText().trim());
            if (err.isEmpty()) {
                cronStatusLabel.setOpaque(false);
                cronStatusLabel.setForeground(java.awt.Color.decode("#28a745"));
                cronStatusLabel.setText("✓ Valid cron expression");
            } else {
                cronStatusLabel.setOpaque(true);
                cronStatusLabel.setBackground(java.awt.Color.decode("#d93025"));
                cronStatusLabel.setForeground(java.awt.Color.WHITE);
                cronStatusLabel.setText("✗ " + err);
            }
        });
        // "Need Help?" link — opens a dialog with cron reference table
        JLabel helpLabel = new JLabel("<html><a href='#'>Need Help?</a></html>");
        helpLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        helpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        helpLabel.addMouseListener(new NotesCronHelpListener(this));
        JPanel cronRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronRow.setOpaque(false); cronRow.setAlignmentX(LEFT_ALIGNMENT);
        cronRow.add(helpLabel);
        cronRow.add(cronValidateBtn);
        cronRow.add(cronStatusLabel);
        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronHint);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronRow);
        schedulePanel.add(cronPanel);

        // The builder and cron panels are mutually exclusive, and submitExport reads only the one
        // that matches the selected radio.
        scheduleBuilderRadio.addActionListener(e -> { builderPanel.setVisible(true);  cronPanel.setVisible(false); });
        cronRadio.addActionListener(e -> { builderPanel.setVisible(false); cronPanel.setVisible(true); });

        // Schedule Via is fully disabled until "Schedule Export" is selected
        scheduleRadio.addActionListener(e -> {
            // Besides enabling the schedule section, scheduled mode swaps Export Notes for
            // Schedule Export and enables the Job Name field through updateExportButtons.
            setEnabledRecursive(schedulePanel, true);
            updateExportButtons();
        });
        runNowRadio.addActionListener(e -> {
            setEnabledRecursive(schedulePanel, false);
            updateExportButtons();
        });
        // Starts disabled because Run immediately is the default choice.
        setEnabledRecursive(schedulePanel, false);

        rightCol.add(schedulePanel);
        rightCol.add(Box.createVerticalStrut(6));

        // Output Directory
        JPanel outDir = createSection("Output Directory");
        outputDirField = FormFields.createTextField("Select output folder...");
        // Not editable, so the folder changes only through Browse or setOutputDirectory.
        outputDirField.setEditable(false);
        // Default to the exports folder under the application home directory.
        outputDirField.setText(com.selnorio.sfdc.util.FileUtils.getAppHomeDir()
                .resolve("exports").toString());
        com.selnorio.sfdc.ui.controls.StyledButton browseBtn =
                new com.selnorio.sfdc.ui.controls.StyledButton("Browse...", com.selnorio.sfdc.ui.controls.StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseBtn.setPreferredSize(new Dimension(90, 34));
        browseBtn.addActionListener(e -> {
            // The chooser opens at the current folder and accepts directories only; cancelling
            // leaves the field unchanged.
            JFileChooser chooser = new JFileChooser(outputDirField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                outputDirField.setText(chooser.getSelectedFile().getAbsolutePath());
        });
        JPanel dirRow = new JPanel(new BorderLayout(6, 0));
        dirRow.setOpaque(false); dirRow.setAlignmentX(LEFT_ALIGNMENT);
        dirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        dirRow.add(outputDirField, BorderLayout.CENTER);
        dirRow.add(browseBtn,      BorderLayout.EAST);
        outDir.add(dirRow);

        // Delivery options
        groupByParentCheck = new JCheckBox("Group notes by parent record folder", true);
        groupByParentCheck.setOpaque(false);
        groupByParentCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        placeByNameRadio = new JRadioButton("Place inside record Name folder", true);
        placeByIdRadio   = new JRadioButton("Place inside record ID folder");
        placeByNameRadio.setOpaque(false); placeByIdRadio.setOpaque(false);
        placeByNameRadio.setFont(new Font("Tahoma", Font.PLAIN, 15));
        placeByIdRadio.setFont(new Font("Tahoma", Font.PLAIN, 15));
        ButtonGroup placementGroup = new ButtonGroup();
        placementGroup.add(placeByNameRadio); placementGroup.add(placeByIdRadio);
        placementPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        placementPanel.setOpaque(false); placementPanel.setAlignmentX(LEFT_ALIGNMENT);
        placementPanel.add(placeByNameRadio); placementPanel.add(placeByIdRadio);
        // The placement choice only matters when notes are grouped by parent record, so its
        // enabled state follows the checkbox both now and on every toggle.
        setEnabledRecursive(placementPanel, groupByParentCheck.isSelected());
        groupByParentCheck.addActionListener(e ->
                setEnabledRecursive(placementPanel, groupByParentCheck.isSelected()));

        incrementalCheck = new JCheckBox("Incremental  (only new since last run)");
        incrementalCheck.setOpaque(false);
        incrementalCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        outDir.add(groupByParentCheck);
        outDir.add(placementPanel);
        outDir.add(incrementalCheck);
        outDir.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        rightCol.add(outDir);
        rightCol.add(Box.createVerticalStrut(6));

        // Job Name
        jobNamePanel = createSection("Job Name");
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        jobNameField = new NotesJobNameField(this);
        jobNameField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);
        // Job Name is only needed for saved jobs, so it starts disabled in the default Run
        // immediately mode; manual runs get a generated name when the field is empty.
        setEnabledRecursive(jobNamePanel, false);
        rightCol.add(jobNamePanel);
        rightCol.add(Box.createVerticalStrut(6));

        // Action buttons — swapped based on Export Schedule selection
        JPanel exportBtnRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        exportBtnRow.setOpaque(false); exportBtnRow.setAlignmentX(LEFT_ALIGNMENT);
        exportBtnRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        exportButton = new com.selnorio.sfdc.ui.controls.StyledButton("Export Notes", com.selnorio.sfdc.ui.controls.StyledButton.ButtonStyle.PRIMARY);
        scheduleButton = new com.selnorio.sfdc.ui.controls.StyledButton("Schedule Export", com.selnorio.sfdc.ui.controls.StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        // Both buttons call submitExport and only one is visible at a time; passing true makes the
        // schedule button always take the save path.
        exportButton.addActionListener(e -> submitExport(false));
        scheduleButton.addActionListener(e -> submitExport(true));
        exportButton.setPreferredSize(new Dimension(160, 40));
        scheduleButton.setPreferredSize(new Dimension(175, 40));
        scheduleButton.setVisible(false);   // hidden until "Schedule Export" is chosen
        exportBtnRow.add(scheduleButton);
        exportBtnRow.add(exportButton);
        rightCol.add(exportBtnRow);

        // Wrap in scroll
        JPanel mainGrid = new JPanel(new GridBagLayout());
        mainGrid.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH; gbc.gridy = 0; gbc.weighty = 1;

        // The left column takes 40% of extra width and the right 60%, and the 6-pixel insets on
        // facing sides leave 12 pixels between them.
        gbc.gridx = 0; gbc.weightx = 0.40; gbc.insets = new Insets(0, 0, 0, 6);
        mainGrid.add(leftCol, gbc);

        gbc.gridx = 1; gbc.weightx = 0.60; gbc.insets = new Insets(0, 6, 0, 0);
        mainGrid.add(rightCol, gbc);

        JScrollPane mainScroll = new JScrollPane(mainGrid,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mainScroll.setOpaque(false); mainScroll.getViewport().setOpaque(false);
        mainScroll.setBorder(null);
        add(mainScroll, BorderLayout.CENTER);

        // Load data
        new NotesFieldLoader(this).execute();
        // Both loaders are started last, once every control and model built above has been
        // assigned.
        new NotesObjectLoader(this).execute();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Creates a cell editor for free-text entry. */
    static DefaultCellEditor textCellEditor(String existing) {
        // Each call builds a fresh text field seeded with the given text, so every editor owns its
        // own component.
        JTextField tf = new JTextField(existing);
        tf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tf.setBorder(new EmptyBorder(2, 4, 2, 4));
        DefaultCellEditor ed = new DefaultCellEditor(tf);
        ed.setClickCountToStart(1);  // single-click starts editing
        return ed;
    }

    // =========================================================================
    // Export submission
    // =========================================================================

    private void submitExport(boolean scheduleOnly) {
        // Build a JobConfig from the current UI state
        JobConfig job;
        {
            // Checked first so nothing else is built without a destination; the field is
            // pre-filled with the exports folder under the application home.
            String outDir = outputDirField.getText().trim();
            if (outDir.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select an output directory.",
                        "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Commit any in-progress cell editor into the model before reading values
            if (filterTable != null) {
                TableCellEditor ed = filterTable.getCellEditor();
                // stopCellEditing pushes the editor's text into the model through setValueAt;
                // without it, a value still being typed would be missing from the filter.
                if (ed != null) ed.stopCellEditing();
            }
            job = new JobConfig();
            // A fresh random ID for every submission; the duplicate-name check below compares
            // against it.
            job.jobId = UUID.randomUUID().toString();
            job.connectionId = connectionId;
            job.jobType = JobConfig.JobType.NOTES_DOWNLOAD;
            job.outputDirectory = outDir;
            String typedName = jobNameField.getText().trim();
            // A blank name becomes "Notes Export " plus the local time as yyyy-MM-dd HH:mm; the
            // save path rejects a blank name separately, so only manual runs ever use this
            // generated name.
            job.jobName = typedName.isEmpty()
                    ? "Notes Export " + java.time.LocalDateTime.now()
                            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    : typedName;
            // PDF is checked before DOC, and TXT is the fallback when neither is selected.
            job.notesFormat      = pdfRadio.isSelected() ? "PDF" : docRadio.isSelected() ? "DOC" : "TXT";
            job.mergeNotes       = mergedRadio.isSelected();
            // Separator settings are recorded only for merged output, and separator text only for
            // same-page merging; a blank or whitespace-only separator falls back to the default
            // dashes.
            if (job.mergeNotes) {
                job.notesNewPage = newPageRadio.isSelected();
                if (!job.notesNewPage) {
                    String sep = separatorField.getText();
                    job.notesSeparator = sep.isBlank() ? "------------------------------" : sep;
                }
            }
            // Specific scope requires a selected entry; its API name is extracted from the display
            // string and stored as the only object. Under All Objects, sobjectNames is left as
            // JobConfig sets it.
            if (specificObjectRadio.isSelected()) {
                String selected = objectList.getSelectedValue();
                if (selected == null) {
                    JOptionPane.showMessageDialog(this, "Please select an object from the Object Scope list.",
                            "Object Required", JOptionPane.WARNING_MESSAGE);
                    objectList.requestFocusInWindow();
                    return;
                }
                job.sobjectNames = Collections.singletonList(SalesforceClient.extractApiName(selected));
            }
            job.namingMode    = recordIdRadio.isSelected() ? JobConfig.NamingMode.RECORD_ID : JobConfig.NamingMode.ORIGINAL;
            job.groupByRecord = groupByParentCheck.isSelected();
            // ID folders are used only when that radio is chosen, otherwise folders are named by
            // record Name; the mode is recorded even when grouping is switched off.
            job.groupFolderMode = (placeByIdRadio != null && placeByIdRadio.isSelected())
                    ? JobConfig.GroupFolderMode.BY_ID : JobConfig.GroupFolderMode.BY_NAME;
            job.incrementalMode = incrementalCheck.isSelected();

            // Filter logic validation — only when the filter panel is enabled and multiple rows exist
            if (filterPanel != null && filterPanel.isEnabled()
                    && filterModel != null && filterModel.getRowCount() > 1
                    && filterLogicField != null && !filterLogicField.getText().trim().isEmpty()) {
                // Validation runs only when the filter section is enabled, two or more rows exist
                // and logic text was typed. Numbers are checked against the total row count,
                // including rows that are later skipped as incomplete.
                String logicError = validateFilterLogic(filterLogicField.getText().trim(), filterModel.getRowCount());
                if (logicError != null) {
                    JOptionPane.showMessageDialog(this,
                            "Invalid filter logic:\n\n" + logicError,
                            "Filter Logic Error", JOptionPane.ERROR_MESSAGE);
                    filterLogicField.requestFocusInWindow();
                    filterLogicField.selectAll();
                    return;
                }
            }

            // Build filterSoql from the filter table model (supports AND/OR/parentheses logic)
            String filterSoql = "";
            // Filter rows count only while the filter panel is enabled, which happens only with a
            // specific object selected.
            if (filterPanel != null && filterPanel.isEnabled() && filterModel != null && filterModel.getRowCount() > 0) {
                // Read-only view of the live rows list; the same FilterCondition objects are used
                // below to find each clause's row number.
                List<FilterCondition> conditions = Collections.unmodifiableList(filterModel.rows);
                List<String> clauses = new ArrayList<>();
                List<Integer> clauseRows = new ArrayList<>(); // each clause's row number, as the "#" column shows it
                for (FilterCondition fc : conditions) {
                    // Rows without a field or with a blank value produce no clause, so a freshly
                    // added row is ignored until both are filled in.
                    if (fc.field == null || fc.value == null || fc.value.isBlank()) continue;
                    String apiName = fc.field.apiName;
                    String op    = fc.operator != null ? fc.operator : "Equals";
                    String rawV  = fc.value;
                    String ftype = fc.field.type;

                    // Maps operator labels to SOQL operators; labels without a mapping, such as
                    // IN, NOT IN, INCLUDES and EXCLUDES, pass through unchanged.
                    String sqlOp = switch (op) {
                        case "Equals"             -> "=";
                        case "Not Equals"         -> "!=";
                        case "Greater Than"       -> ">";
                        case "Less Than"          -> "<";
                        case "Greater or Equal"   -> ">=";
                        case "Less or Equal"      -> "<=";
                        case "Contains"           -> "LIKE";
                        case "Does Not Contain"   -> "NOT LIKE";
                        case "Starts With"        -> "LIKE";
                        default                   -> op;
                    };

                    // Only the LIKE-based operators wrap the value in wildcards: Contains with abc
                    // gives %abc%, and Starts With with abc gives abc%.
                    String v = switch (op) {
                        case "Contains"         -> "%" + rawV + "%";
                        case "Does Not Contain" -> "%" + rawV + "%";
                        case "Starts With"      -> rawV + "%";
                        default                 -> rawV;
                    };

                    String clause;
                    // The field type decides quoting: booleans, numbers and dates are inserted
                    // unquoted, picklist, ID and text values are single-quoted, and list operators
                    // expand a semicolon-separated value into a parenthesised list.
                    switch (ftype) {
                        // Booleans always use '=' with the raw value whatever operator is stored,
                        // e.g. IsClosed = true.
                        case "boolean" ->
                            clause = apiName + " = " + rawV;
                        case "int", "double", "currency", "percent" ->
                            clause = apiName + " " + sqlOp + " " + rawV;
                        // Dates are inserted unquoted, so the value is passed through exactly as
                        // typed, in SOQL date or datetime literal form.
                        case "date", "datetime" ->
                            clause = apiName + " " + sqlOp + " " + rawV;
                        case "picklist" -> {
                            // For IN and NOT IN, a value of "A; B" becomes Status IN ('A', 'B'):
                            // each piece is trimmed and its single quotes are backslash-escaped.
                            if ("IN".equals(op) || "NOT IN".equals(op)) {
                                String vals = java.util.Arrays.stream(rawV.split(";"))
                                        .map(s -> "'" + s.trim().replace("'", "\\'") + "'")
                                        .collect(java.util.stream.Collectors.joining(", "));
                                clause = apiName + " " + op + " (" + vals + ")";
                            } else {
                                // Single comparison with escaped quotes, so a value of O'Neil is
                                // written as 'O\'Neil'.
                                clause = apiName + " " + sqlOp + " '" + rawV.replace("'", "\\'") + "'";
                            }
                        }
                        // Multi-select picklists always use the list form with the stored
                        // operator, e.g. INCLUDES with A;B gives Field INCLUDES ('A', 'B').
                        case "multipicklist" -> {
                            String vals = java.util.Arrays.stream(rawV.split(";"))
                                    .map(s -> "'" + s.trim().replace("'", "\\'") + "'")
                                    .collect(java.util.stream.Collectors.joining(", "));
                            clause = apiName + " " + op + " (" + vals + ")";
                        }
                        case "id", "reference" -> {
                            if ("IN".equals(op) || "NOT IN".equals(op)) {
                                // ID lists are split on ';', trimmed and quoted, so "a; b" gives
                                // ('a', 'b').
                                String vals = java.util.Arrays.stream(rawV.split(";"))
                                        .map(s -> "'" + s.trim() + "'")
                                        .collect(java.util.stream.Collectors.joining(", "));
                                clause = apiName + " " + op + " (" + vals + ")";
                            } else {
                                clause = apiName + " " + sqlOp + " '" + rawV + "'";
                            }
                        }
                        // Text fields use the wildcard value. Does Not Contain puts NOT before the
                        // field, giving NOT Subject LIKE '%test%', while Contains gives Subject
                        // LIKE '%test%'.
                        default ->
                            clause = ("NOT LIKE".equals(sqlOp) ? "NOT " + apiName + " LIKE" : apiName + " " + sqlOp) + " '" + v.replace("'", "\\'") + "'";
                    }
                    clauses.add(clause);
                    // Stores the row's 1-based position as the '#' column shows it, found by
                    // identity because FilterCondition does not override equals. Skipped rows
                    // leave gaps, so filled rows 1 and 3 give clauseRows [1, 3].
                    clauseRows.add(conditions.indexOf(fc) + 1);
                }

                // When no row is complete, no filter is applied at all, even though rows exist.
                if (clauses.isEmpty()) {
                    filterSoql = "";
                } else {
                    // Build SOQL from user-defined logic expression.
                    // e.g. "(1 AND 2) OR 3" → "(Name = 'Acme' AND Status = 'Active') OR Amount > 100"
                    String logic = filterModel.getRowCount() > 1 ? filterLogicField.getText().trim() : "";
                    if (logic.isEmpty()) {
                        // Default: all conditions joined by AND
                        filterSoql = String.join(" AND ", clauses);
                    } else {
                        // Replace each 1-based index token with its wrapped clause in a single pass,
                        // so numbers inside inserted clauses are not replaced again.
                        StringBuilder converted = new StringBuilder();
                        // Matches whole runs of digits, so 12 is a single token rather than 1
                        // followed by 2.
                        Matcher indexTokens = Pattern.compile("\\b\\d+\\b").matcher(logic);
                        while (indexTokens.find()) {
                            String token = indexTokens.group();
                            // Only tokens of one to nine digits without a leading zero are parsed,
                            // which keeps parseInt within int range; any other token becomes 0,
                            // which no row number equals.
                            int ci = token.matches("[1-9]\\d{0,8}") ? Integer.parseInt(token) : 0;
                            // A token naming a row that produced a clause is replaced by that
                            // clause in parentheses, and any other token is copied as is. With
                            // rows Name = 'Acme' and Amount > 100, logic 1 OR 2 gives (Name =
                            // 'Acme') OR (Amount > 100).
                            String replacement = clauseRows.contains(ci)
                                    ? "(" + clauses.get(clauseRows.indexOf(ci)) + ")" : token;
                            // quoteReplacement keeps a '$' or '\' inside a clause, such as an
                            // escaped quote, from being read as a group reference.
                            indexTokens.appendReplacement(converted, Matcher.quoteReplacement(replacement));
                        }
                        indexTokens.appendTail(converted);
                        filterSoql = converted.toString();
                    }
                }
            }
            // An empty result leaves job.filterSoql as JobConfig set it.
            if (!filterSoql.isEmpty()) job.filterSoql = filterSoql;

            // Schedule configuration
            if (scheduleRadio.isSelected()) {
                // Cron text is validated again here because pressing Validate is optional; a valid
                // cron job is stored with mode CRON and schedule type ONE_TIME.
                if (cronRadio.isSelected()) {
                    String cronErr = validateCron(cronField.getText().trim());
                    if (!cronErr.isEmpty()) {
                        JOptionPane.showMessageDialog(this,
                                "Invalid cron expression:\n" + cronErr,
                                "Cron Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    job.scheduleMode = JobConfig.ScheduleMode.CRON;
                    job.cronExpression = cronField.getText().trim();
                    job.scheduleType = JobConfig.ScheduleType.ONE_TIME;
                } else {
                    job.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                    // Map the frequency dropdown onto the schedule type
                    JobConfig.ScheduleType stype;
                    switch ((String) frequencyCombo.getSelectedItem()) {
                        case "Daily"     -> stype = JobConfig.ScheduleType.DAILY;
                        case "Weekly"    -> stype = JobConfig.ScheduleType.WEEKLY;
                        case "Bi-weekly" -> stype = JobConfig.ScheduleType.BIWEEKLY;
                        case "Monthly"   -> stype = JobConfig.ScheduleType.MONTHLY;
                        case "Yearly"    -> stype = JobConfig.ScheduleType.YEARLY;
                        default          -> stype = JobConfig.ScheduleType.ONE_TIME;
                    }
                    job.scheduleType = stype;
                    // SpinnerNumberModel values are Integers, so these casts hold.
                    int hr = (Integer) hourSpinner.getValue();
                    int mn = (Integer) minuteSpinner.getValue();
                    job.setScheduleTime(String.format("%02d:%02d", hr, mn));
                    Date start = (Date) startDateSpinner.getValue();
                    job.scheduledAt = start.toInstant();
                    // Days are recorded only for Weekly and Bi-weekly; the list is empty when no
                    // box is checked.
                    if ((stype == JobConfig.ScheduleType.WEEKLY || stype == JobConfig.ScheduleType.BIWEEKLY)) {
                        java.util.List<Integer> days = new java.util.ArrayList<>();
                        for (int i = 0; i < 7; i++) if (dayCheckBoxes[i].isSelected()) days.add(i + 1);
                        job.scheduleDaysOfWeek = days;
                    }
                    if (stype == JobConfig.ScheduleType.MONTHLY) {
                        // The day of month is recorded only for Monthly, taken from the spinner's
                        // 1–31 range.
                        job.setScheduleDayOfMonth((Integer) dayOfMonthSpinner.getValue());
                    }
                }
            } else {
                // "Run immediately"
                job.scheduleType = JobConfig.ScheduleType.IMMEDIATE;
            }
        }

        // Save path, taken by the Schedule Export button or by any submission while Schedule
        // Export is selected: the job is stored instead of being run.
        if (scheduleOnly || scheduleRadio.isSelected()) {
            String name = jobNameField.getText().trim();
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Job Name is required before saving a job.", "Job Name Required",
                        JOptionPane.WARNING_MESSAGE);
                jobNameField.requestFocusInWindow();
                return;
            }
            // The comparison ignores case, so "Weekly Notes" and "weekly notes" clash; the ID
            // comparison excludes a stored job with the same ID as the one being saved.
            boolean duplicate = scheduler.listJobs().stream()
                    .anyMatch(j -> name.equalsIgnoreCase(j.jobName) && !j.jobId.equals(job.jobId));
            if (duplicate) {
                JOptionPane.showMessageDialog(this,
                        "A job named \"" + name + "\" already exists.\nPlease choose a different name.",
                        "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                jobNameField.requestFocusInWindow();
                jobNameField.selectAll();
                return;
            }
            try {
                // On success the name field is cleared, so the next save needs a new name; on
                // failure the message is shown and the name is kept.
                scheduler.saveJob(job);
                JOptionPane.showMessageDialog(this, "Job \"" + name + "\" saved successfully!",
                        "Saved", JOptionPane.INFORMATION_MESSAGE);
                jobNameField.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save job: " + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        // Create a per-run sub-folder inside the configured output directory
        Path runOut;
        try {
            String runTs = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // Each manual run writes into its own folder named Manual_Export_ plus a
            // yyyyMMdd_HHmmss timestamp, created together with any missing parents; the job's
            // outputDirectory is then pointed at it.
            runOut = Path.of(job.outputDirectory).resolve("Manual_Export_" + runTs);
            java.nio.file.Files.createDirectories(runOut);
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not create export folder:\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        job.outputDirectory = runOut.toString();

        // Populate lastRunAt from the last successful run if incremental mode is on
        if (job.incrementalMode && job.lastRunAt == null) {
            // lastRunAt is filled only when none is set; if the scheduler reports no successful
            // Notes run, it stays null.
            Instant lastSuccess = scheduler.getLastSuccessTime("Notes");
            if (lastSuccess != null) job.lastRunAt = lastSuccess;
        }

        // Run in background with progress dialog
        ExportProgressDialog progressDlg = new ExportProgressDialog(
                (java.awt.Frame) SwingUtilities.getWindowAncestor(this),
                "Exporting Notes", "Notes");
        // Cancelling in the dialog calls runner.cancel, so the request reaches the running export.
        progressDlg.cancelTask = runner::cancel;
        progressDlg.setOutputFolder(runOut.toString());

        javax.swing.SwingWorker<Void, Void> worker = new javax.swing.SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // History record for this manual run, marked RUNNING until the runner returns or
                // fails.
                com.selnorio.sfdc.model.JobRun run = new com.selnorio.sfdc.model.JobRun();
                run.jobName     = job.jobName;
                run.jobTypeName = "Notes";
                run.source      = "MANUAL";
                run.outputDirectory = job.outputDirectory != null ? job.outputDirectory : "";
                run.startedAt   = Instant.now();
                run.status      = com.selnorio.sfdc.model.JobRun.RunStatus.RUNNING;
                try {
                    // Progress callbacks from the runner are forwarded to the dialog; PARTIAL
                    // means the run finished but counted at least one error.
                    runner.execute(job, run, p -> progressDlg.updateProgress(p));
                    run.finishedAt = Instant.now();
                    run.status = (run.errorCount > 0) ? com.selnorio.sfdc.model.JobRun.RunStatus.PARTIAL
                                                            : com.selnorio.sfdc.model.JobRun.RunStatus.SUCCESS;
                } catch (Exception ex) {
                    run.finishedAt  = Instant.now();
                    run.status      = com.selnorio.sfdc.model.JobRun.RunStatus.EXCEPTION;
                    run.errorMessage = ex.getMessage();
                    // Rethrown so done() receives it through get() and reports it in the dialog;
                    // finish is skipped on this path.
                    throw ex;
                } finally {
                    // Catches throwables that are not Exceptions, which bypass the catch block and
                    // would otherwise leave the run recorded as RUNNING.
                    if (run.status == com.selnorio.sfdc.model.JobRun.RunStatus.RUNNING) {
                        run.status = com.selnorio.sfdc.model.JobRun.RunStatus.EXCEPTION;
                        run.finishedAt = Instant.now();
                    }
                    // History is saved on every outcome; a save failure is shown through
                    // invokeLater because this code runs on the worker thread, not the event
                    // thread.
                    try { scheduler.saveHistory(run); } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(NotesExportPanel.this,
                                "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                    }
                }
                progressDlg.finish(run.successCount, run.errorCount, run.bytesTransferred);
                return null;
            }
            @Override
            protected void done() {
                // get() rethrows any failure from doInBackground wrapped in an ExecutionException;
                // FileUtils.rootMessage turns it into the text shown by fail.
                try { get(); }
                catch (Exception ex) {
                    progressDlg.fail(FileUtils.rootMessage(ex));
                }
            }
        };
        progressDlg.setVisible(true);
        worker.execute();
    }

    // ── Filter logic validation ───────────────────────────────────────────────

    /**
     * Validates a filter-logic expression referencing filter-row numbers (1-based)
     * with AND / OR operators and optional parentheses.
     *
     * @param expression The raw text typed by the user, e.g. "(1 AND 2) OR 3"
     * @param numFilters The total number of filter rows available
     * @return {@code null} if the expression is valid, or a human-readable error
     *         message describing the first problem found.
     */
    private static String validateFilterLogic(String expression, int numFilters) {
        // Tokenize: split on whitespace and around parentheses
        String normalized = expression
                .replaceAll("\\(", " ( ")
                .replaceAll("\\)", " ) ")
                .trim()
                .replaceAll("\\s+", " ");

        // Padding parentheses with spaces and then collapsing whitespace yields one token per
        // item, so "(1 AND 2)OR 3" becomes ( 1 AND 2 ) OR 3.
        String[] tokens = normalized.split(" ");
        int parenDepth  = 0;
        // The scan alternates: while true, a number or '(' must come next; while false, AND, OR or
        // ')' must.
        boolean expectOperand = true; // true = next token should be a number or '('

        for (String token : tokens) {
            // Uppercasing lets lowercase "and" and "or" count as operators.
            switch (token.toUpperCase()) {
                case "(" -> {
                    if (!expectOperand)
                        return "Unexpected '(' - expected AND or OR before it.";
                    parenDepth++;
                    // still expecting operand inside the group
                }
                case ")" -> {
                    if (expectOperand)
                        return "Unexpected ')' - a filter number is missing before it.";
                    parenDepth--;
                    // A negative depth means a ')' closed more groups than were opened, as in
                    // "1)".
                    if (parenDepth < 0)
                        return "Unmatched closing parenthesis ')'.";
                }
                case "AND", "OR" -> {
                    if (expectOperand)
                        return "'" + token.toUpperCase() + "' cannot appear here - a filter number is expected first.";
                    expectOperand = true; // after operator, expect number or '('
                }
                default -> {
                    // Must be a positive integer referencing an existing filter row
                    if (!expectOperand)
                        return "Unexpected '" + token + "' - expected AND or OR before it.";
                    try {
                        int n = Integer.parseInt(token);
                        // Row numbers are 1-based and bounded by the row count, so with 3 rows "4"
                        // and "0" are both rejected.
                        if (n <= 0 || n > numFilters)
                            return "Filter number " + n + " is out of range. "
                                    + "You have " + numFilters + " filter row" + (numFilters == 1 ? "" : "s")
                                    + " (valid numbers: 1-" + numFilters + ").";
                    } catch (NumberFormatException e) {
                        // Any other word, such as NOT or XOR, ends up here.
                        return "Unknown token '" + token + "'. "
                                + "Use filter numbers (1, 2, ...), AND, OR, and parentheses ( ).";
                    }
                    expectOperand = false; // after a number, expect operator or ')'
                }
            }
        }

        // These final checks catch a dangling operator such as "1 AND" and an unclosed group such
        // as "(1 AND 2".
        if (expectOperand)
            return "Filter logic ends unexpectedly - a filter number is missing at the end.";
        if (parenDepth > 0)
            return "Unmatched opening parenthesis '(' - add the closing ')'.";

        return null; // valid
    }

    // ── Object list filter ────────────────────────────────────────────────────

    /** Rebuilds the displayed list based on the current search text. */
    final void refreshObjectList() {
        // Case-insensitive substring match against the master list; an empty search keeps every
        // entry.
        String filter = objectSearchField.getText().trim().toLowerCase();
        String selected = objectList.getSelectedValue();
        // A new model is built on each call and installed on objectList, so objectListModel stays
        // the unfiltered source.
        DefaultListModel<String> filtered = new DefaultListModel<>();
        for (Enumeration<String> e = objectListModel.elements(); e.hasMoreElements();) {
            String val = e.nextElement();
            if (filter.isEmpty() || val.toLowerCase().contains(filter))
                filtered.addElement(val);
        }
        objectList.setModel(filtered);
        // The previous selection is restored only if it survived the filter; otherwise the list is
        // left with no selection.
        if (selected != null && filtered.contains(selected))
            objectList.setSelectedValue(selected, true);
    }

    // ── Export Now / Schedule Export button swap ──────────────────────────────

    private void updateExportButtons() {
        // Only one action button is visible at a time, and Job Name is enabled only in scheduled
        // mode because only the save path requires it.
        boolean schedule = scheduleRadio.isSelected();
        exportButton.setVisible(!schedule);
        scheduleButton.setVisible(schedule);
        setEnabledRecursive(jobNamePanel, schedule);
    }

    /** Sets the output directory if the given path is not blank. */
    public final void setOutputDirectory(String path) {
        // Null or blank input leaves the current folder unchanged.
        if (path != null && !path.isBlank()) {
            outputDirField.setText(path);
        }
    }

    /**
     * Shared look for radio buttons: transparent over the white sections, 15-point Tahoma, and
     * left-aligned so BoxLayout lines them up.
     */
    static void styleRadio(JRadioButton r) {
        r.setOpaque(false);
        r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        r.setAlignmentX(LEFT_ALIGNMENT);
    }

    /** Shows a modal dialog with the cron expression syntax reference. */
    final void showCronHelp() {
        JLabel html = new JLabel(
                "<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>"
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
                + "</body></html>");
        html.setBorder(new EmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(html, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Sized to 60% of the screen in each dimension, e.g. 1152 by 648 on a 1920 by 1080 screen.
        java.awt.Dimension sz = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        scroll.setPreferredSize(new java.awt.Dimension((int)(sz.width * 0.6), (int)(sz.height * 0.6)));
        scroll.setBorder(null);
        // Queued to run after the current event, while the modal dialog is showing, so the
        // reference opens scrolled to the top.
        SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                scroll, "Cron Expression Help", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Validates a 5-field cron expression (minute hour day month weekday).
     * Returns an empty string if valid, or a short error message describing the
     * first offending field. Accepts standard cron syntax including * / , -
     * and named months/days (JAN–DEC, SUN–SAT).
     */
    private static String validateCron(String expr) {
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        // Splitting on runs of whitespace tolerates extra spaces between fields.
        String[] parts = expr.trim().split("\\s+");
        if (parts.length != 5) return "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";

        // [min, max, allowedNames (nullable)]
        int[][] rng  = {{0,59}, {0,23}, {1,31}, {1,12}, {0,7}};
        String[] lbl = {"minute","hour","day","month","weekday"};
        // Names apply only to month and weekday; the other fields accept numbers and cron symbols
        // only.
        String[][] names = {null, null, null,
            {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
            {"SUN","MON","TUE","WED","THU","FRI","SAT"}};

        // Stops at the first failing field, so "60 8 * * *" gives: Field 'minute': Value 60 out of
        // range [0..59].
        for (int i = 0; i < 5; i++) {
            String err = validateCronField(parts[i], rng[i][0], rng[i][1], names[i]);
            if (err != null) return "Field '" + lbl[i] + "': " + err;
        }
        return "";
    }

    private static String validateCronField(String f, int min, int max, String[] allowedNames) {
        // '*' and '?' are accepted as wildcards in any of the five fields.
        if ("*".equals(f) || "?".equals(f)) return null;

        // Step:  */n  or  a-b/n
        if (f.contains("/")) {
            String[] sp = f.split("/", 2);
            if (!"*".equals(sp[0])) {
                String err = validateCronField(sp[0], min, max, allowedNames);
                if (err != null) return err;
            }
            try { if (Integer.parseInt(sp[1]) < 1) return "Step must be >= 1."; }
            catch (NumberFormatException e) { return "Invalid step value: " + sp[1]; }
            return null;
        }

        // Comma list
        if (f.contains(",")) {
            // Each comma item is checked on its own and may itself be a range, as in "1,5-7".
            for (String part : f.split(",")) {
                String err = validateCronField(part.trim(), min, max, allowedNames);
                if (err != null) return err;
            }
            return null;
        }

        // Range  a-b
        if (f.contains("-")) {
            // Splits at the first '-', and each end is checked as a single value or name, so
            // MON-FRI checks MON and FRI.
            String[] sp = f.split("-", 2);
            String e1 = validateCronField(sp[0], min, max, allowedNames);
            String e2 = validateCronField(sp[1], min, max, allowedNames);
            return e1 != null ? e1 : e2;
        }

        // Named value (JAN–DEC / SUN–SAT)
        if (allowedNames != null) {
            // Names match case-insensitively, so "mon" and "Jan" are accepted.
            for (String n : allowedNames) if (n.equalsIgnoreCase(f)) return null;
        }

        // Plain integer
        try {
            // Anything left must be a plain integer within the field's bounds; other text, such as
            // an unknown name, is reported as unrecognised.
            int v = Integer.parseInt(f);
            if (v < min || v > max) return "Value " + v + " out of range [" + min + ".." + max + "].";
            return null;
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + f;
        }
    }

    // ── Generic group label refresh ──────────────────────────────────────────

    private void updateGroupLabels(String apiName) {
        // Called with the label part of the selected entry or with null to restore generic text;
        // e.g. "Case (Case)" is stripped to Case, giving "Group notes by Case record folder". The
        // null checks cover calls made before these controls exist.
        boolean generic = (apiName == null || apiName.isBlank());
        if (groupByParentCheck != null)
            groupByParentCheck.setText(generic ? "Group notes by parent record folder"
                                               : "Group notes by " + apiName + " record folder");
        if (placeByNameRadio != null)
            placeByNameRadio.setText(generic ? "Place inside record Name folder"
                                             : "Place inside " + apiName + " Name folder");
        if (placeByIdRadio != null)
            placeByIdRadio.setText(generic ? "Place inside record ID folder"
                                           : "Place inside " + apiName + " Id folder");
    }

    /**
     * Strips the API-name suffix from a list value so the UI displays only
     * the human-readable label.
     * Format is {@code "LabelValue (API_Name)"} — returns just the label
     * portion before the last {@code '('}.
     * If there is no suffix (e.g. "All Objects") returns the string trimmed.
     */
    private static String stripApiName(String s) {
        if (s == null) return "";
        // Uses the last '(' so a label containing parentheses keeps them: "Note (Old) (Note__c)"
        // gives "Note (Old)"; a '(' at index 0 is not treated as a suffix.
        int idx = s.lastIndexOf('(');
        return idx > 0 ? s.substring(0, idx).trim() : s.trim();
    }

    // ── UI helpers ────────────────────────────────────────────────────────────

    private static void setEnabledRecursive(java.awt.Component c, boolean enabled) {
        // Swing's setEnabled does not cascade to children, so the whole subtree is walked; the
        // container's own flag is what submitExport reads through filterPanel.isEnabled().
        c.setEnabled(enabled);
        if (c instanceof java.awt.Container) {
            for (java.awt.Component child : ((java.awt.Container) c).getComponents())
                setEnabledRecursive(child, enabled);
        }
    }

    private static JPanel createSection(String title) {
        // White vertical section with a grey titled line border and inner padding; the unbounded
        // maximum size lets BoxLayout stretch it to the column width.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(java.awt.Color.decode("#ffffff"));
        p.setBorder(new CompoundBorder(
                new TitledBorder(
                        new LineBorder(java.awt.Color.decode("#dee2e6")),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15),
                        java.awt.Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    // ── Inner classes ─────────────────────────────────────────────────────────

    /** Represents a single field with its human-readable label, API name, data type, and active picklist values. */
    static final class FieldInfo {
        /** Human-readable label, e.g. "Case Reason". */
        final String label;
        /** Salesforce API field name, e.g. "Reason". Used as the SOQL WHERE clause field. */
        final String apiName;
        /** Data type, e.g. "string", "boolean", "picklist", "reference", etc. */
        final String type;
        /** Active picklist values, offered as choices in the filter value editor. */
        final List<String> picklistValues;

        /**
         * The picklist list reference is stored as given, without copying.
         */
        FieldInfo(String label, String apiName, String type, List<String> picklistValues) {
            this.label    = label;
            this.apiName  = apiName;
            this.type     = type;
            this.picklistValues = picklistValues;
        }

        /** Returns {@code "Label (API_Name)"}. */
        String displayName() { return label + " (" + apiName + ")"; }

        @Override public String toString() { return displayName(); }

        @Override public boolean equals(Object o) {
            // Equality and hash use only apiName, so two entries with the same API name count as
            // equal even when their labels or types differ.
            return o instanceof FieldInfo f && apiName.equals(f.apiName);
        }
        @Override public int hashCode() { return apiName.hashCode(); }

        // ── Operator presets by field type (Salesforce-style labels) ─────────
        static List<String> operatorsFor(String type) {
            // The first entry of each list becomes the default operator when a field is chosen in
            // setValueAt; unlisted types fall through to the text operators.
            return switch (type) {
                case "boolean"   -> List.of("Equals");
                case "picklist"  -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                case "multipicklist" -> List.of("INCLUDES", "EXCLUDES");
                case "date", "datetime" -> List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "int", "double", "currency", "percent" ->
                    List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "id", "reference" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                default -> List.of("Equals", "Not Equals", "Contains", "Does Not Contain", "Starts With");
            };
        }
    }

    /** Represents a filter row in the Notes export — maps a field + operator + value. */
    static final class FilterCondition {
        FieldInfo field    = null;   // null = no field selected yet
        /**
         * A new row starts incomplete, with no field and an empty value, so the SOQL builder skips
         * it until both are set.
         */
        String    operator = "Equals";
        String    value    = "";
    }

    /** Table model for Notes filter rows (no AND/OR rows — flat list). */
    final class FilterTableModel extends AbstractTableModel {
        /**
         * Column indexes match the widths set in the constructor: 0 is '#', 1 Field, 2 Operator, 3
         * Value and 4 the remove glyph.
         */
        private static final String[] COLS = {"#", "Field", "Operator", "Value", ""};

        /**
         * Changed directly by the Add Filter button and RemoveRowEditor, which fire the matching
         * table event after each change.
         */
        final List<FilterCondition> rows = new ArrayList<>();

        final FilterCondition getRow(int i) { return rows.get(i); }

        @Override public final int getRowCount()              { return rows.size(); }
        @Override public final int getColumnCount()           { return COLS.length; }
        @Override public final String getColumnName(int c)    { return COLS[c]; }
        @Override public final boolean isCellEditable(int r, int c) {
            // Only the row-number column (0) is non-editable — all other columns are editable
            return c != 0;
        }

        @Override public final Object getValueAt(int r, int c) {
            FilterCondition f = rows.get(r);
            return switch (c) {
                // Row numbers come from position, so removing a row renumbers every row after it;
                // logic text that refers to row numbers is not updated.
                case 0 -> r + 1;
                case 1 -> f.field;       // FieldInfo — rendered by the Field column renderer
                case 2 -> f.operator;
                case 3 -> f.value;
                case 4 -> "\u00D7";      // × — rendered by the Remove column renderer
                default -> null;
            };
        }

        @Override public final void setValueAt(Object val, int r, int c) {
            FilterCondition f = rows.get(r);
            switch (c) {
                case 1 -> {
                    // Choosing a field resets the operator to the type's first preset and clears
                    // the value, e.g. Equals for a picklist and INCLUDES for a multipicklist; the
                    // whole row is refreshed because Operator and Value changed too.
                    if (val instanceof FieldInfo fi) {
                        f.field = fi;
                        List<String> ops = FieldInfo.operatorsFor(fi != null ? fi.type : "string");
                        f.operator = ops.isEmpty() ? "Equals" : ops.get(0);
                        f.value = "";
                        fireTableRowsUpdated(r, r);
                        return;
                    }
                }
                // A null operator is stored as "=", which the SOQL operator mapping passes through
                // unchanged.
                case 2 -> f.operator = val != null ? val.toString() : "=";
                case 3 -> f.value    = val != null ? val.toString() : "";
            }
            // Reached for operator and value edits, and for a Field value that is not a FieldInfo.
            fireTableCellUpdated(r, c);
        }
    }

    // ── Filter value editor: multi-select popup ──────────────────────────────

    /**
     * Filter-row value editor: shows a "Select..." button; clicking it opens a
     * multi-select popup of the given options.
     * Selected values are stored semicolon-separated in {@link FilterCondition#value}.
     */
    static final class MultiValueEditor extends AbstractCellEditor implements TableCellEditor {

        private final JButton      button;
        private final List<String> options;
        private final NotesExportPanel panel;
        /**
         * Working copy of the cell's value, reset from the cell each time editing starts and
         * returned as the edit result.
         */
        private       String       value = "";

        MultiValueEditor(List<String> options, NotesExportPanel panel) {
            this.options = options;
            this.panel   = panel;

            button = new JButton("Select...");
            button.setFont(new Font("Tahoma", Font.PLAIN, 15));
            button.setContentAreaFilled(false);
            button.setBorderPainted(true);
            button.setFocusPainted(false);

            button.addActionListener(e -> {
                // The dialog is modal, so this listener blocks until OK or Cancel closes it.
                java.awt.Frame parent = (java.awt.Frame) SwingUtilities.getWindowAncestor(panel);
                JDialog dlg = new JDialog(parent, "Select Values", true);

                JList<String> jList = new JList<>(options.toArray(new String[0]));
                jList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                jList.setFont(new Font("Tahoma", Font.PLAIN, 15));

                // pre-select currently stored values
                if (!value.isBlank()) {
                    // The stored value is split on ';' and matched exactly against the options, so
                    // a stored "A;C" preselects options A and C.
                    java.util.Set<String> cur = new java.util.HashSet<>(
                            java.util.Arrays.asList(value.split(";")));
                    List<Integer> idxs = new ArrayList<>();
                    for (int i = 0; i < options.size(); i++)
                        if (cur.contains(options.get(i))) idxs.add(i);
                    jList.setSelectedIndices(idxs.stream().mapToInt(Integer::intValue).toArray());
                }

                JScrollPane scroll = new JScrollPane(jList);
                scroll.setPreferredSize(new Dimension(260, 200));
                scroll.setBorder(new EmptyBorder(4, 4, 4, 4));

                JButton okBtn     = new JButton("OK");
                JButton cancelBtn = new JButton("Cancel");
                okBtn.addActionListener(ok -> {
                    // Joins the chosen options with ';' and no spaces, so A and C become "A;C",
                    // then ends editing so the table writes the value into the model.
                    value = String.join(";", jList.getSelectedValuesList());
                    button.setText(value.isBlank() ? "Select..." : value);
                    dlg.dispose();
                    fireEditingStopped();
                });
                // Cancel ends editing without writing, so the model keeps its previous value.
                cancelBtn.addActionListener(cx -> { dlg.dispose(); fireEditingCanceled(); });

                JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
                btnRow.add(cancelBtn); btnRow.add(okBtn);

                dlg.setLayout(new BorderLayout());
                dlg.add(scroll,  BorderLayout.CENTER);
                dlg.add(btnRow,  BorderLayout.SOUTH);
                dlg.pack();
                dlg.setLocationRelativeTo(panel);
                dlg.setVisible(true);
            });
        }

        @Override
        public final Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
            value = v != null ? v.toString() : "";
            button.setText(value.isBlank() ? "Select..." : value);
            return button;
        }

        @Override public final Object getCellEditorValue() { return value; }
    }

    /**
     * Cell editor for the Remove column.
     * Single-click fires deletion.
     */
    final class RemoveRowEditor extends AbstractCellEditor implements TableCellEditor {

        private final JButton button = new JButton("\u00D7");
        /**
         * Row of the cell being edited, captured when editing starts and read when the button is
         * clicked.
         */
        private int    clickedRow;

        RemoveRowEditor() {
            button.setForeground(java.awt.Color.decode("#e53935"));
            button.setFont(new Font("Tahoma", Font.BOLD, 14));
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setHorizontalAlignment(SwingConstants.CENTER);

            // Delete the row directly on click
            button.addActionListener(e -> {
                // The row is read before edit mode is cancelled, then bounds-checked against the
                // current list in case rows changed. fireTableDataChanged renumbers the '#' column
                // and makes the filter-logic listener recheck its visibility.
                int row = clickedRow;
                fireEditingCanceled();   // exit edit mode immediately, single click
                FilterTableModel m = filterModel;
                if (row >= 0 && row < m.rows.size()) {
                    m.rows.remove(row);
                    m.fireTableDataChanged();
                }
            });
        }

        @Override
        public final Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
            clickedRow = r;
            return button;
        }

        /**
         * No value is written back, because a click removes the row rather than editing it.
         */
        @Override public final Object getCellEditorValue() { return null; }
        /**
         * Returning false keeps a click on × from changing the table's row selection.
         */
        @Override public final boolean shouldSelectCell(EventObject e) { return false; }
    }
}
