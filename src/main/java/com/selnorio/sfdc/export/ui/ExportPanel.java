/*
 * Builds the Swing form for exporting Salesforce files and attachments, turns its settings into a
 * JobConfig, and then either saves that job through the JobScheduler or runs it at once through
 * the ExportJobRunner. Object names load in a background SwingWorker. Picking a specific object
 * loads that object's field metadata, which feeds the filter table and clears any existing filter
 * rows. startExport turns the rows held by FilterTableModel into SOQL conditions and joins them
 * with AND, or with the user's numbered filter logic after validateFilterLogic accepts it.
 * Schedules come from the builder controls or from a five-field cron expression checked by
 * validateCron, and listeners on the radios and checkboxes keep dependent sections enabled,
 * visible and labelled to match.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.controls.FormFields;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.export.dialog.ExportProgressDialog;
import com.selnorio.sfdc.util.FileUtils;

/**
 * Bulk file export panel.
 *
 * Layout:
 *  - Left: Object Scope (All Objects | Specific Object with searchable list),
 *    File Naming, Output Directory
 *  - Right: Add Filters (filter table + filter logic field), File Type,
 *    Export Schedule, Schedule Via, Job Name and the action buttons
 */
public final class ExportPanel extends JPanel {

    /**
     * client lists objects and describes their fields; runner executes a run-now export and is
     * cancelled from the progress dialog; scheduler stores saved jobs and run history and answers
     * the duplicate-name and last-success lookups.
     */
    final SalesforceClient client;
    final ExportJobRunner runner;
    final JobScheduler     scheduler;

    // Object scope
    private JRadioButton allObjectsRadio, specificObjectRadio;
    /**
     * Typing here refilters objectListModel from objectNames; the field and the list stay disabled
     * while All Objects is chosen, which is the starting state.
     */
    private JTextField   objectSearchField;
    private JList<String> objectList;
    private DefaultListModel<String> objectListModel;
    /**
     * Full, unfiltered object list, replaced once the background load finishes; objectListModel
     * only holds the subset matching the search text, so clearing the search brings every entry
     * back.
     */
    List<String> objectNames = new ArrayList<>();

    // File type
    private JRadioButton bothTypesRadio, filesOnlyRadio, attachmentsRadio;

    // File naming
    private JRadioButton originalNameRadio, recordIdRadio;

    // Output folder
    private JTextField outputDirField;
    /**
     * Each listener receives the absolute path picked through Browse; the default exports folder
     * set during construction is not passed to them.
     */
    public final List<java.util.function.Consumer<String>> outputDirListeners = new ArrayList<>();
    /**
     * groupByRecordCheck enables or disables nameModePanel; incrementalCheck makes a run-now
     * export look up the last successful run time before starting.
     */
    private JCheckBox    groupByRecordCheck, incrementalCheck;
    private JPanel       nameModePanel;
    private JRadioButton nameFolderRadio, idFolderRadio;

    // Schedule
    private JRadioButton runNowRadio, scheduleRadio;
    /**
     * Only one of builderPanel and cronPanel is visible, switched by these two radios; startExport
     * reads only the controls of the mode whose radio is selected.
     */
    private JRadioButton builderRadio, cronRadio;
    private JPanel schedulePanel, builderPanel, cronPanel;
    private JComboBox<String> frequencyCombo;
    private JSpinner          hourSpinner, minuteSpinner;
    private JSpinner          startDateSpinner;
    private JPanel            weekdayPanel;
    private JPanel            monthDayPanel;
    /**
     * Seven boxes in Monday-to-Sunday order; startExport stores box d as d + 1, so Monday is 1 and
     * Sunday is 7.
     */
    private JCheckBox[]       dayChecks;
    private JSpinner          dayOfMonthSpinner;
    private JTextField cronField;
    private JLabel     cronStatusLabel;

    // Section references
    private JPanel fileTypePanel, fileNamingPanel, jobNamePanel;
    /**
     * Besides naming a saved job, its text overrides the timestamped default name used for a
     * run-now export.
     */
    private JTextField jobNameField;
    /**
     * Only one of these is visible at a time, chosen by refreshExportButtons from the run-mode
     * radios; both call startExport, and only the schedule button passes true.
     */
    private StyledButton startButton, scheduleExportButton;

    // Filter logic
    private JTextField filterLogicField;
    private JPanel filterLogicPanel;
    private JPanel filterPanel;

    // ── Filter data model ──────────────────────────────────────────────────
    static final class FilterField {
        final String label;        // "Account Name"
        final String apiName;      // "Name"
        final String type;         // "string", "picklist", "reference", etc.
        /**
         * Active picklist values gathered by loadFields; the list is empty for fields that carry
         * no picklist entries.
         */
        final List<String> picklistValues;

        FilterField(String label, String apiName, String type, List<String> picklistValues) {
            this.label = label; this.apiName = apiName;
            this.type  = type;  this.picklistValues = picklistValues;
        }

        /** Shown in the table and editor: "Account Name (Name)" */
        String displayName() { return label + " (" + apiName + ")"; }

        @Override public String toString() { return displayName(); }
        /**
         * Equality and hashing use only apiName, so two FilterField objects for the same field
         * match even if their label or type differ; JList.setSelectedValue in LookupEditor finds
         * the current field through this equality.
         */
        @Override public boolean equals(Object o) {
            return o instanceof FilterField f && apiName.equals(f.apiName);
        }
        @Override public int hashCode() { return apiName.hashCode(); }

        /** Map a Salesforce field type string to allowed operators (SOQL-compatible). */
        static List<String> operatorsFor(String type) {
            // Every branch returns a non-empty immutable list, and its first entry becomes the
            // row's operator when a field is picked in setValueAt. Types not listed, such as
            // string, email or phone, get the text operators. Example: picking a multipicklist
            // field sets INCLUDES, and a boolean field only ever offers Equals.
            return switch (type) {
                case "id", "reference" -> List.of(
                    "Equals", "Not Equals", "IN", "NOT IN");
                case "boolean"        -> List.of(
                    "Equals");
                case "picklist"       -> List.of(
                    "Equals", "Not Equals", "IN", "NOT IN");
                case "multipicklist"  -> List.of(
                    "INCLUDES", "EXCLUDES");
                case "date", "datetime" -> List.of(
                    "Equals", "Not Equals",
                    "Greater Than", "Less Than",
                    "Greater or Equal", "Less or Equal");
                case "int", "double", "currency", "percent" -> List.of(
                    "Equals", "Not Equals",
                    "Greater Than", "Less Than",
                    "Greater or Equal", "Less or Equal");
                default -> List.of(
                    "Equals", "Not Equals",
                    "Contains", "Does Not Contain",
                    "Starts With");
            };
        }
    }

    // ── Filter row data ────────────────────────────────────────────────────
    static final class FilterRow {
        /**
         * A new row has no field and an empty value; startExport skips any row whose field is null
         * or whose value is blank, so half-filled rows never reach the SOQL.
         */
        FilterField field    = null;
        String      operator = "Equals";
        String      value    = "";
    }

    // Field cache from SF metadata for current object
    final DefaultComboBoxModel<FilterField> fieldModel = new DefaultComboBoxModel<>();

    // ── Table model ────────────────────────────────────────────────────────
    final class FilterTableModel extends AbstractTableModel {
        /**
         * Column positions are fixed: 0 row number, 1 field, 2 operator, 3 value, 4 remove button;
         * getValueAt, setValueAt, the width setup and the cursor listener all address columns by
         * these indexes.
         */
        private static final String[] COLUMNS = {"#", "Field", "Operator", "Value", ""};
        final List<FilterRow> rows = new ArrayList<>();

        /**
         * Indexes out of range are ignored. A full data-change event makes column 0 renumber, so
         * after removing row 2 of 3 the old row 3 shows as 2, and filter-logic numbers then refer
         * to the new positions.
         */
        void removeRow(int row) {
            if (row >= 0 && row < rows.size()) {
                rows.remove(row);
                fireTableDataChanged();
            }
        }

        /** Returns the FilterRow for the given row index. */
        FilterRow rowAt(int row) {
            // Unlike removeRow this does no range check; an index outside 0..size-1 throws
            // IndexOutOfBoundsException from List.get.
            return rows.get(row);
        }
        @Override public int     getRowCount()    { return rows.size(); }
        @Override public int     getColumnCount() { return COLUMNS.length; }
        @Override public String  getColumnName(int c) { return COLUMNS[c]; }
        @Override public boolean isCellEditable(int r, int c) {
            return c != 0; // col 0 = row number, not editable; cols 1-4 editable; col 4 handled by RemoveButtonEditor
        }

        @Override public Object getValueAt(int r, int c) {
            FilterRow row = rows.get(r);
            return switch (c) {
                // Row numbers are computed from position rather than stored, so they always run
                // 1..n in table order and match the numbers startExport uses in filter logic.
                case 0 -> r + 1;
                case 1 -> row.field;
                case 2 -> row.operator;
                case 3 -> row.value;
                // Column 4 shows the multiplication sign as the remove glyph; the click itself is
                // handled by RemoveButtonEditor.
                case 4 -> "\u00d7";
                default -> null;
            };
        }

        @Override public void setValueAt(Object value, int r, int c) {
            FilterRow row = rows.get(r);
            switch (c) {
                case 1 -> {
                    // Picking a field resets the row: the operator becomes the first one allowed
                    // for the field's type and the value is cleared, since the old ones may not
                    // suit the new type. Example: switching from a string field to a date field
                    // turns Contains into Equals. A column-1 value that is not a FilterField
                    // leaves the row as it was and only repaints the cell below.
                    if (value instanceof FilterField f) {
                        row.field = f;
                        var ops = FilterField.operatorsFor(f != null ? f.type : "string");
                        row.operator = ops.isEmpty() ? "Equals" : ops.get(0);
                        row.value    = "";
                        fireTableRowsUpdated(r, r); // full row update so operator/value reset
                        return;
                    }
                }
                // A null operator is stored as "=", which is not one of the UI operator names;
                // startExport's operator switch passes any name it does not map through as
                // written.
                case 2 -> row.operator = value != null ? value.toString() : "=";
                // A null value becomes an empty string, which startExport treats the same as a row
                // that was never filled in.
                case 3 -> row.value    = value != null ? value.toString() : "";
            }
            // Reached for operator and value edits, for any column-4 edit, and for a column-1
            // value that is not a FilterField.
            fireTableCellUpdated(r, c);
        }
    }

    // ── Multi-select list editor for picklist/multi-picklist values ────────
    static final class ValuesEditor extends AbstractCellEditor implements TableCellEditor {
        private final JButton button;
        private final List<String> options;
        private String value = "";
        private final ExportPanel panel;

        /**
         * The cell shows only a button; clicking it opens a modal list of the given options, and
         * the chosen values are kept as one semicolon-separated string, the same separator
         * startExport splits on for IN, NOT IN, INCLUDES and EXCLUDES.
         */
        ValuesEditor(List<String> options, ExportPanel panel) {
            this.options = options;
            this.panel   = panel;
            this.button  = new JButton("Select\u2026");
            button.setFont(new Font("Tahoma", Font.PLAIN, 15));
            button.setContentAreaFilled(false);
            button.setBorderPainted(true);
            button.setFocusPainted(false);
            button.addActionListener(e -> {
                // find parent frame
                var parentFrame = (java.awt.Frame) SwingUtilities.getWindowAncestor(panel);
                var dialog = new JDialog(parentFrame, "Select Values", true);
                var list = new JList<String>(options.toArray(new String[0]));
                list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                list.setFont(new Font("Tahoma", Font.PLAIN, 15));
                // pre-select
                if (!value.isBlank()) {
                    // Existing selections are found by exact string match against options, so a
                    // stored value that is not among the options is not preselected. Example:
                    // value "A;C" with options [A, B, C] selects indices 0 and 2.
                    var existing = new java.util.HashSet<>(Arrays.asList(value.split(";")));
                    var indices = new ArrayList<Integer>();
                    for (int i = 0; i < options.size(); i++) if (existing.contains(options.get(i))) indices.add(i);
                    list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
                }
                var scroll = new JScrollPane(list);
                scroll.setPreferredSize(new Dimension(260, 200));
                scroll.setBorder(new EmptyBorder(4,4,4,4));
                var okBtn  = new JButton("OK");
                var cancel = new JButton("Cancel");
                okBtn.addActionListener(ev -> {
                    var sel = list.getSelectedValuesList();
                    // Selections are joined in list order, not click order; an empty selection
                    // yields an empty string, which brings back the placeholder text on the
                    // button.
                    value = String.join(";", sel);
                    button.setText(value.isBlank() ? "Select\u2026" : value);
                    dialog.dispose();
                    // Stopping the edit makes the table read getCellEditorValue and store the
                    // joined string in the model's value column.
                    fireEditingStopped();
                });
                // Cancel keeps the previous value and tells the table to discard the edit.
                cancel.addActionListener(ev -> { dialog.dispose(); fireEditingCanceled(); });
                var bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT,6,6));
                bottom.add(cancel); bottom.add(okBtn);
                dialog.setLayout(new BorderLayout());
                dialog.add(scroll, BorderLayout.CENTER);
                dialog.add(bottom, BorderLayout.SOUTH);
                dialog.pack();
                dialog.setLocationRelativeTo(panel);
                // The dialog is modal, so setVisible blocks here until OK or Cancel disposes it.
                dialog.setVisible(true);
            });
        }

        @Override public Component getTableCellEditorComponent(JTable t, Object v, boolean sel, int r, int c) {
            // Each edit starts from the cell's current value, so reopening the dialog preselects
            // what was stored earlier.
            value = v != null ? v.toString() : "";
            button.setText(value.isBlank() ? "Select\u2026" : value);
            return button;
        }
        @Override public Object getCellEditorValue() { return value; }
    }

    /** Plain text field editor with consistent font for all value cells. */
    static DefaultCellEditor createTextCellEditor(String currentValue) {
        // Builds a new editor with its own text field on each call; when editing begins,
        // DefaultCellEditor replaces this initial text with the cell's value.
        var tf = new JTextField(currentValue);
        tf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tf.setBorder(new EmptyBorder(2, 4, 2, 4));
        var editor = new DefaultCellEditor(tf);
        // One click starts editing instead of the usual double click needed by text-field editors.
        editor.setClickCountToStart(1);
        return editor;
    }

    // ── Custom cell renderer and editor ───────────────────────────────────────
    /** Delete button column editor — clicking the button removes the row being edited. */
    final class RemoveButtonEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * Editing the remove column shows this button instead of a text field, so a click on the ×
         * cell arrives as an action on it.
         */
        private final JButton button = new JButton("×");
        /**
         * Set each time the editor is installed, because one editor instance serves every row.
         */
        private int editingRow;

        RemoveButtonEditor() {
            button.setForeground(Color.decode("#e53935"));
            button.setFont(new Font("Tahoma", Font.BOLD, 14));
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.addActionListener(e -> {
                // The row is copied first because editingRow is the only record of which row was
                // clicked; cancelling before the removal ends the table's edit session before the
                // model shrinks beneath it.
                int row = editingRow;
                fireEditingCanceled();  // close cell editor first
                filterModel.removeRow(row);
            });
        }

        @Override public Component getTableCellEditorComponent(
                JTable t, Object v, boolean sel, int row, int col) {
            editingRow = row;
            return button;
        }
        /**
         * Returns null because the edit is always cancelled, never stopped, so the table never
         * stores a value from this column.
         */
        @Override public Object getCellEditorValue() { return null; }
        /**
         * Returning false keeps a click on × from changing the table's row selection.
         */
        @Override public boolean shouldSelectCell(java.util.EventObject e) { return false; }
    }

    /** Searchable field picker — text field with a filtered popup list. */
    final class LookupEditor extends AbstractCellEditor implements TableCellEditor {
        private final JTextField  textField = new JTextField();
        final DefaultListModel<FilterField> model = new DefaultListModel<>();
        final JList<FilterField> list = new JList<>(model);
        final JPopupMenu popup = new JPopupMenu();

        /**
         * The complete candidate list; model holds only the entries matching the typed text and is
         * rebuilt after every text change.
         */
        private List<FilterField> items = new ArrayList<>();
        /**
         * The value handed back to the table; it changes only through select or setItems, so
         * typing text without choosing an entry leaves the previous field in place.
         */
        private FilterField selected;

        LookupEditor() {
            textField.setFont(new Font("Tahoma", Font.PLAIN, 15));
            textField.setBorder(new EmptyBorder(2, 4, 2, 4));

            list.setFont(new Font("Tahoma", Font.PLAIN, 15));
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override public Component getListCellRendererComponent(
                        JList<?> list, Object value, int index, boolean sel, boolean focus) {
                    super.getListCellRendererComponent(list, value, index, sel, focus);
                    setText(value instanceof FilterField f ? f.displayName() : "");
                    setFont(new Font("Tahoma", Font.PLAIN, 15));
                    return this;
                }
            });

            var scroll = new JScrollPane(list);
            scroll.setPreferredSize(new Dimension(320, 200));
            scroll.setBorder(null);
            scroll.getVerticalScrollBar().setUnitIncrement(20);
            popup.setBorder(new LineBorder(Color.decode("#dee2e6")));
            popup.add(scroll);

            // Filter list as user types — must schedule AFTER document update via SwingUtilities
            textField.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { SwingUtilities.invokeLater(() -> refreshMatches()); }
                @Override public void removeUpdate(DocumentEvent e) { SwingUtilities.invokeLater(() -> refreshMatches()); }
                @Override public void changedUpdate(DocumentEvent e) {}
            });

            // Key handling on the text field
            textField.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent e) {
                    // Escape hides the popup and cancels, so the cell keeps the field it had
                    // before editing.
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popup.setVisible(false);
                        fireEditingCanceled();
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        // Move focus into the list
                        list.requestFocusInWindow();
                        // Down arrow moves focus into the list and highlights the first match, so
                        // a following Enter in the list picks something.
                        if (list.getSelectedIndex() < 0 && !model.isEmpty())
                            list.setSelectedIndex(0);
                    } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Enter with nothing highlighted takes the first match; with no matches
                        // chosen is null, select ignores it, and the editor stays open.
                        FilterField chosen = list.getSelectedIndex() >= 0
                                ? list.getSelectedValue()
                                : (model.isEmpty() ? null : model.getElementAt(0));
                        select(chosen);
                    }
                }
            });

            // Key handling on the list
            list.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent e) {
                    // In the list, Enter commits the highlighted field and Escape cancels,
                    // mirroring the keys handled on the text field.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER)  select(list.getSelectedValue());
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) { popup.setVisible(false); fireEditingCanceled(); }
                }
            });

            // Click in popup
            list.addMouseListener(new MouseAdapter() {
                // A click has already moved the list selection by the time mouseClicked fires, so
                // the clicked entry is the one chosen.
                @Override public void mouseClicked(MouseEvent e) { select(list.getSelectedValue()); }
            });
        }

        /**
         * Matching is a case-insensitive substring test on displayName, so typing "name" finds
         * "Account Name (Name)"; an empty query lists every item. The popup is shown only while
         * hidden and while the text field is on screen, since JPopupMenu.show needs a showing
         * invoker.
         */
        void refreshMatches() {
            var q = textField.getText().trim().toLowerCase();
            model.clear();
            items.stream()
                .filter(f -> q.isEmpty() || f.displayName().toLowerCase().contains(q))
                .forEach(model::addElement);
            // Show popup below the text field
            if (!popup.isVisible() && textField.isShowing()) {
                popup.show(textField, 0, textField.getHeight());
            }
        }

        void select(FilterField f) {
            // A null choice is ignored, so an empty match list can never clear the current field.
            if (f == null) return;
            selected = f;
            textField.setText(f.displayName());
            popup.setVisible(false);
            fireEditingStopped();
        }

        /** Pre-loads items and optionally selects the current value. */
        void setItems(List<FilterField> items, FilterField current) {
            // The list is copied, so later changes to the caller's list do not change the
            // candidates. Setting the text below fires the document listener, which schedules
            // refreshMatches and narrows the list to entries matching the current field's display
            // name.
            this.items    = new ArrayList<>(items);
            this.selected = current;
            model.clear();
            items.forEach(model::addElement);
            textField.setText(current != null ? current.displayName() : "");
            list.clearSelection();
            if (current != null) list.setSelectedValue(current, true);
        }

        @Override public Component getTableCellEditorComponent(
                JTable table, Object value, boolean sel, int row, int col) {
            // Show popup after cell editor is fully set up
            SwingUtilities.invokeLater(() -> {
                // The work is deferred because the text field is not yet placed in the table when
                // this method returns; the isShowing check skips the popup when editing ended in
                // the meantime.
                if (textField.isShowing()) {
                    popup.show(textField, 0, textField.getHeight());
                    textField.selectAll();
                    textField.requestFocusInWindow();
                }
            });
            return textField;
        }

        @Override public Object getCellEditorValue() { return selected; }

        // Close popup when editing stops
        @Override public boolean stopCellEditing() {
            // Both ways of ending an edit hide the popup first, so it never stays open after the
            // table removes the editor.
            popup.setVisible(false);
            return super.stopCellEditing();
        }
        @Override public void cancelCellEditing() {
            popup.setVisible(false);
            super.cancelCellEditing();
        }
    }

    /**
     * Set once in the constructor; filterModel is shared by BulkFilterTable, RemoveButtonEditor,
     * the logic-panel listener and startExport.
     */
    FilterTableModel filterModel;
    BulkFilterTable filterTable;
    LookupEditor fieldEditor;

    /**
     * Copied into every JobConfig that startExport builds.
     */
    private String connectionId;

    // ── Constructor ────────────────────────────────────────────────────────
    public ExportPanel(SalesforceClient client, ExportJobRunner runner,
                       JobScheduler scheduler, String connectionId) {
        this.client        = client;
        this.runner        = runner;
        this.scheduler     = scheduler;
        this.connectionId  = connectionId;

        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── Left panel ──────────────────────────────────────────────────
        var leftPanel = new JPanel() {
            // Reporting a preferred width of 0 leaves GridBagLayout to split the width by weightx
            // alone, 40% left and 60% right, instead of by the widest child.
            @Override public Dimension getPreferredSize() {
                var d = super.getPreferredSize();
                return new Dimension(0, d.height); // 0 width, natural height
            }
            // A zero minimum size lets the column shrink with the window rather than forcing the
            // horizontal scroll bar.
            @Override public Dimension getMinimumSize() { return new Dimension(0, 0); }
        };
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.setOpaque(false);

        var objectSection = createSection("Object Scope");

        allObjectsRadio      = new JRadioButton("All Objects", true);
        specificObjectRadio  = new JRadioButton("Specific Object");
        var scopeGroup = new ButtonGroup();
        scopeGroup.add(allObjectsRadio);
        scopeGroup.add(specificObjectRadio);
        for (var r : new JRadioButton[]{allObjectsRadio, specificObjectRadio}) {
            r.setOpaque(false);
            r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }

        var objectRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        objectRadioRow.setOpaque(false);
        objectRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        objectRadioRow.add(allObjectsRadio);
        objectRadioRow.add(specificObjectRadio);
        objectSection.add(objectRadioRow);

        // Search field
        objectSearchField = new JTextField() {
            @Override protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                // The hint is painted only while the field is empty and unfocused, so it
                // disappears as soon as the user clicks in. The baseline centres the text: with
                // height 36, ascent 15 and descent 4 it is (36 + 15 - 4) / 2 = 23.
                if (getText().isEmpty() && !isFocusOwner()) {
                    // Drawing on a copy of the Graphics keeps the changed hints, font and colour
                    // from affecting later painting; the copy is disposed once the hint is drawn.
                    java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_FRACTIONALMETRICS, java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString("Search Object", getInsets().left + 4, y);
                    g2.dispose();
                }
            }
        };
        objectSearchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        objectSearchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        objectSearchField.setAlignmentX(LEFT_ALIGNMENT);
        // Starts disabled because All Objects is the default scope.
        objectSearchField.setEnabled(false);
        objectSearchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { refreshObjectFilter(); }
            @Override public void removeUpdate(DocumentEvent e)  { refreshObjectFilter(); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });

        // Object list
        objectListModel = new DefaultListModel<>();
        objectList = new JList<>(objectListModel);
        objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectList.setEnabled(false);
        objectList.setVisibleRowCount(8);
        objectList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Acts only once a selection settles and only in Specific Object mode, so clearSelection
        // in the All Objects handler does not trigger field loading.
        objectList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && specificObjectRadio.isSelected()) {
                var selected = objectList.getSelectedValue();
                if (selected != null) {
                    // selected = "Display Label (ApiName)"
                    String apiName = SalesforceClient.extractApiName(selected);
                    String label   = parseLabel(selected);
                    // loadFields runs in the background and removes all filter rows when it
                    // finishes, so switching objects discards filters built against the previous
                    // object's fields.
                    loadFields(apiName);
                    updateGroupLabels(label);
                    // Enable the filter section once an object is picked
                    if (filterPanel != null) setEnabledRecursive(filterPanel, true);
                } else {
                    // No object selected — disable the filter section
                    updateGroupLabels(null);
                    if (filterPanel != null) setEnabledRecursive(filterPanel, false);
                }
            }
        });

        // The selection listener reacts only to selection changes, so an object already selected
        // when this radio is chosen gets its fields and labels loaded here.
        specificObjectRadio.addActionListener(e -> {
            objectList.setEnabled(true);
            objectSearchField.setEnabled(true);
            // If an object was already chosen, load fields immediately
            var selected = objectList.getSelectedValue();
            if (selected != null) {
                String apiName = SalesforceClient.extractApiName(selected);
                String label   = parseLabel(selected);
                loadFields(apiName);
                updateGroupLabels(label);
                if (filterPanel  != null) setEnabledRecursive(filterPanel,  true);
            }
        });
        // Clearing the list selection here does not reach the selection listener's reset, because
        // Specific Object is no longer selected, so fields, labels and the filter section are
        // reset directly. Clearing the search text and refreshing restores the full object list.
        allObjectsRadio.addActionListener(e -> {
            objectList.setEnabled(false);
            objectList.clearSelection();
            objectSearchField.setEnabled(false);
            objectSearchField.setText("");
            refreshObjectFilter();
            fieldModel.removeAllElements();
            updateGroupLabels(null);
            if (filterPanel  != null) setEnabledRecursive(filterPanel,  false);
        });

        objectSection.add(Box.createVerticalStrut(4));
        objectSection.add(objectSearchField);
        objectSection.add(Box.createVerticalStrut(4));
        var objectScrollPane = new JScrollPane(objectList);
        // A preferred width of 0 keeps the object list from widening the left column; the height
        // of 160 sets its starting size.
        objectScrollPane.setPreferredSize(new Dimension(0, 160));
        objectScrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        objectScrollPane.setAlignmentX(LEFT_ALIGNMENT);
        objectSection.add(objectScrollPane);

        leftPanel.add(objectSection);
        leftPanel.add(Box.createVerticalStrut(6));

        // File naming
        fileNamingPanel = createSection("File Naming");

        originalNameRadio = new JRadioButton("Original name", true);
        recordIdRadio     = new JRadioButton("Record ID");
        var namingGroup = new ButtonGroup();

        var namingRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRadioRow.setOpaque(false);
        namingRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        for (var r : new JRadioButton[]{originalNameRadio, recordIdRadio}) {
            r.setOpaque(false);
            r.setFont(new Font("Tahoma", Font.PLAIN, 15));
            namingGroup.add(r);
            namingRadioRow.add(r);
        }
        fileNamingPanel.add(namingRadioRow);
        leftPanel.add(fileNamingPanel);
        leftPanel.add(Box.createVerticalStrut(6));

        var outputSection = createSection("Output Directory");
        // Placeholder text field from the shared form helpers
        outputDirField = FormFields.createTextField("Select output folder\u2026");
        outputDirField.setEditable(false);
        // Default to <appDir>/exports
        var defaultExportsDir = FileUtils.getAppHomeDir().resolve("exports");
        outputDirField.setText(defaultExportsDir.toString());

        var browseBtn = new StyledButton("Browse\u2026", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseBtn.setPreferredSize(new Dimension(90, 34));
        browseBtn.addActionListener(e -> {
            // The chooser opens at whatever folder the field currently shows.
            var chooser = new JFileChooser(outputDirField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Only an approved choice updates the field and notifies listeners; cancelling leaves
            // both unchanged.
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                String chosenPath = chooser.getSelectedFile().getAbsolutePath();
                outputDirField.setText(chosenPath);
                outputDirListeners.forEach(l -> l.accept(chosenPath));
            }
        });

        var rowPanel = new JPanel(new BorderLayout(6, 0));
        rowPanel.setOpaque(false);
        rowPanel.add(outputDirField, BorderLayout.CENTER);
        rowPanel.add(browseBtn,       BorderLayout.EAST);
        rowPanel.setAlignmentX(LEFT_ALIGNMENT);
        rowPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputSection.add(rowPanel);

        groupByRecordCheck = new JCheckBox("Group files by record", true);
        groupByRecordCheck.setOpaque(false);
        groupByRecordCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));
        nameFolderRadio = new JRadioButton("Place files inside record Name folder", true);
        idFolderRadio   = new JRadioButton("Place files inside record ID folder");
        for (var r : new JRadioButton[]{nameFolderRadio, idFolderRadio}) {
            r.setOpaque(false);
            r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        var nameModeGroup = new ButtonGroup();
        nameModeGroup.add(nameFolderRadio);
        nameModeGroup.add(idFolderRadio);

        // sub-row enabled only when Group by record is checked
        nameModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        nameModePanel.setOpaque(false);
        nameModePanel.setAlignmentX(LEFT_ALIGNMENT);
        nameModePanel.add(nameFolderRadio);
        nameModePanel.add(idFolderRadio);
        // Syncs the sub-row with the checkbox's starting state; the listener below keeps it in
        // sync afterwards.
        setEnabledRecursive(nameModePanel, groupByRecordCheck.isSelected());

        groupByRecordCheck.addActionListener(e ->
            setEnabledRecursive(nameModePanel, groupByRecordCheck.isSelected()));

        incrementalCheck = new JCheckBox("Incremental (only new since last run)");
        incrementalCheck.setOpaque(false);
        incrementalCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));
        outputSection.add(groupByRecordCheck);
        outputSection.add(nameModePanel);
        outputSection.add(incrementalCheck);
        outputSection.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        leftPanel.add(outputSection);

        // ── Right panel ──────────────────────────────────────────────────
        var rightPanel = new JPanel() {
            @Override public Dimension getPreferredSize() {
                var d = super.getPreferredSize();
                return new Dimension(0, d.height);
            }
            @Override public Dimension getMinimumSize() { return new Dimension(0, 0); }
        };
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.setOpaque(false);
        rightPanel.setAlignmentX(LEFT_ALIGNMENT);

        // ── Filter panel ────────────────────────────────────────────────────

        filterModel = new FilterTableModel();

        // ── Cell renderer: shows text for field column, × for remove ────────
        TableCellRenderer fieldRenderer = (t, v, sel, foc, row, col) -> {
            // A fresh label is built for each cell; a row with no field shows grey placeholder
            // text. The label is opaque with the table's selection or normal background, so
            // selected rows stay highlighted.
            String text = v instanceof FilterField f ? f.displayName() : "";
            var lbl = new JLabel(text.isEmpty() ? "— click to select field —" : text);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lbl.setForeground(text.isEmpty() ? Color.decode("#6c757d") : Color.decode("#212529"));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? t.getSelectionBackground() : t.getBackground());
            lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
            return lbl;
        };

        // Draws the same red × that RemoveButtonEditor shows, so the cell looks the same before
        // and during editing.
        TableCellRenderer deleteRenderer = (t, v, sel, foc, row, col) -> {
            var lbl = new JLabel("×", SwingConstants.CENTER);
            lbl.setForeground(Color.decode("#e53935"));
            lbl.setFont(new Font("Tahoma", Font.BOLD, 16));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? t.getSelectionBackground() : t.getBackground());
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return lbl;
        };

        // Delete button column — RemoveButtonEditor handles the click directly
        var deleteEditor = new RemoveButtonEditor();

        new BulkFieldRenderer(this);
        filterTable = new BulkFilterTable(this, filterModel, deleteEditor, fieldRenderer, deleteRenderer);
        fieldEditor = new LookupEditor();

        filterTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        filterTable.setRowHeight(28);
        // Prevent table stretching to fill the scroll pane viewport when rows are fewer
        filterTable.setFillsViewportHeight(false);
        filterTable.setShowGrid(true);
        filterTable.setGridColor(Color.decode("#dee2e6"));
        filterTable.setSelectionBackground(Color.decode("#e3f2fd"));
        filterTable.setSelectionForeground(Color.decode("#212529"));
        filterTable.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        filterTable.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        filterTable.getTableHeader().setForeground(Color.decode("#6c757d"));
        // Typing into a cell moves keyboard focus into its editor component, so keystrokes reach
        // the LookupEditor text field or the other editors directly.
        filterTable.setSurrendersFocusOnKeystroke(true);

        // Hand cursor only on delete button column (col 4)
        filterTable.addMouseMotionListener(new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                // Column 4 is the remove column, so only it gets the hand cursor; mouseExited
                // below resets the cursor when the pointer leaves the table.
                int col = filterTable.columnAtPoint(e.getPoint());
                filterTable.setCursor(col == 4
                    ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    : Cursor.getDefaultCursor());
            }
        });
        filterTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseExited(MouseEvent e) {
                filterTable.setCursor(Cursor.getDefaultCursor());
            }
        });

        var colModel = filterTable.getColumnModel();
        // The number and remove columns are pinned to narrow widths; field, operator and value
        // share the rest in roughly a 190:110:140 ratio.
        colModel.getColumn(0).setPreferredWidth(32);  colModel.getColumn(0).setMaxWidth(40);  colModel.getColumn(0).setMinWidth(30);
        colModel.getColumn(1).setPreferredWidth(190);
        colModel.getColumn(2).setPreferredWidth(110);
        colModel.getColumn(3).setPreferredWidth(140);
        colModel.getColumn(4).setPreferredWidth(38);  colModel.getColumn(4).setMaxWidth(50);  colModel.getColumn(4).setMinWidth(30);

        var tableScroll = new JScrollPane(filterTable);
        tableScroll.setAlignmentX(LEFT_ALIGNMENT);
        // Preferred and maximum height are both 130, so the table does not grow with its row
        // count; further rows scroll.
        tableScroll.setPreferredSize(new Dimension(0, 130));
        tableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        tableScroll.getVerticalScrollBar().setUnitIncrement(20);

        // ── Filter logic field (shown only for 2+ filters) ──────────────────
        filterLogicPanel = new JPanel();
        filterLogicPanel.setLayout(new BoxLayout(filterLogicPanel, BoxLayout.Y_AXIS));
        filterLogicPanel.setOpaque(false);
        filterLogicPanel.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicPanel.setVisible(false); // hidden until 2+ filters

        var logicLabel = new JLabel("Filter Logic:");
        logicLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        logicLabel.setForeground(Color.decode("#212529"));
        logicLabel.setAlignmentX(LEFT_ALIGNMENT);

        filterLogicField = new JTextField();
        filterLogicField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        filterLogicField.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

        var logicHint = new JLabel("Example: (1 AND 2) OR 3   (leave blank to AND all conditions)");
        logicHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        logicHint.setForeground(Color.decode("#6c757d"));
        logicHint.setAlignmentX(LEFT_ALIGNMENT);

        filterLogicPanel.add(Box.createVerticalStrut(6));
        filterLogicPanel.add(logicLabel);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(filterLogicField);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(logicHint);

        // Show/hide logic panel automatically when filter count changes
        filterModel.addTableModelListener(e -> {
            // Visibility follows the row count, counting rows not yet filled in, and changes only
            // when crossing between one and two rows, so ordinary edits cause no relayout.
            boolean multi = filterModel.getRowCount() > 1;
            if (filterLogicPanel.isVisible() != multi) {
                filterLogicPanel.setVisible(multi);
                filterLogicPanel.revalidate();
                filterLogicPanel.repaint();
            }
        });

        // ── "Add Filter" button ──────────────────────────────────────────────
        var filterSection = createSection("Add Filters");

        var addFilterBtn = new StyledButton("+ Add Filter", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        addFilterBtn.setPreferredSize(new Dimension(110, 28));
        addFilterBtn.setMaximumSize(new Dimension(110, 28));
        addFilterBtn.setAlignmentX(LEFT_ALIGNMENT);
        addFilterBtn.addActionListener(e -> {
            // Appending to rows and firing an insert event keeps the model's listeners, including
            // the filter-logic toggle, informed. Scrolling to the last row's rectangle brings a
            // new row below the 130-pixel viewport into view.
            filterModel.rows.add(new FilterRow());
            int newRow = filterModel.rows.size() - 1;
            filterModel.fireTableRowsInserted(newRow, newRow);
            // Auto-scroll table view to show the new row
            int lastRow = filterModel.getRowCount() - 1;
            var r = filterTable.getCellRect(lastRow, 0, true);
            filterTable.scrollRectToVisible(r);
        });

        filterSection.add(addFilterBtn);
        filterSection.add(Box.createVerticalStrut(6));
        filterSection.add(tableScroll);
        filterSection.add(filterLogicPanel);

        filterPanel = filterSection;
        // The whole filter section starts disabled and is enabled only once a specific object is
        // selected; startExport also ignores filter rows while it is disabled.
        setEnabledRecursive(filterPanel, false);
        rightPanel.add(filterPanel);
        rightPanel.add(Box.createVerticalStrut(6));

        fileTypePanel = createSection("File Type");
        bothTypesRadio    = new JRadioButton("Both (Files & Attachments)", true);
        filesOnlyRadio    = new JRadioButton("Files (ContentDocument)");
        attachmentsRadio  = new JRadioButton("Attachments");
        var fileTypeGroup = new ButtonGroup();
        var fileTypeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        fileTypeRow.setOpaque(false);
        fileTypeRow.setAlignmentX(LEFT_ALIGNMENT);
        for (var r : new JRadioButton[]{bothTypesRadio, filesOnlyRadio, attachmentsRadio}) {
            r.setOpaque(false);
            r.setFont(new Font("Tahoma", Font.PLAIN, 15));
            fileTypeGroup.add(r);
            fileTypeRow.add(r);
        }
        fileTypePanel.add(fileTypeRow);
        rightPanel.add(fileTypePanel);
        rightPanel.add(Box.createVerticalStrut(6));

        var scheduleSection = createSection("Export Schedule");
        runNowRadio   = new JRadioButton("Run immediately", true);
        scheduleRadio = new JRadioButton("Schedule Export");
        for (var r : new JRadioButton[]{runNowRadio, scheduleRadio}) {
            r.setOpaque(false);
            r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        var runGroup = new ButtonGroup();
        runGroup.add(runNowRadio);
        runGroup.add(scheduleRadio);
        var runModeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        runModeRow.setOpaque(false);
        runModeRow.setAlignmentX(LEFT_ALIGNMENT);
        runModeRow.add(runNowRadio);
        runModeRow.add(scheduleRadio);
        scheduleSection.add(runModeRow);

        // Schedule sub-panels (enabled only when Schedule Export is selected)
        // Builder + Cron radios
        builderRadio = new JRadioButton("Schedule Builder", true);
        cronRadio    = new JRadioButton("Cron Expression");
        for (var r : new JRadioButton[]{builderRadio, cronRadio}) {
            r.setOpaque(false);
            r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        var cronGroup = new ButtonGroup();
        cronGroup.add(builderRadio);
        cronGroup.add(cronRadio);
        schedulePanel = createSection("Schedule Via");

        var cronModeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        cronModeRow.setOpaque(false);
        cronModeRow.setAlignmentX(LEFT_ALIGNMENT);
        cronModeRow.add(builderRadio);
        cronModeRow.add(cronRadio);
        schedulePanel.add(cronModeRow);

        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false);
        builderPanel.setAlignmentX(LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // Row 1: Frequency + time — all fit in one FlowLayout row
        frequencyCombo = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        // The later setMaximumSize call replaces the earlier one, so the combo keeps a maximum of
        // 130 by 32.
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        frequencyCombo.setAlignmentX(LEFT_ALIGNMENT);
        frequencyCombo.setPreferredSize(new Dimension(130, 32));
        frequencyCombo.setMaximumSize(new Dimension(130, 32));

        // Hours range 0–23 starting at 8 and minutes 0–59 starting at 0, so the builder starts at
        // 08:00.
        hourSpinner   = new JSpinner(new SpinnerNumberModel(8,  0, 23, 1));
        minuteSpinner = new JSpinner(new SpinnerNumberModel(0,  0, 59, 1));
        for (var s : new JSpinner[]{hourSpinner, minuteSpinner}) {
            s.setFont(new Font("Tahoma", Font.PLAIN, 15));
            s.setPreferredSize(new Dimension(52, 32));
            s.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) s.getEditor()).getTextField().setHorizontalAlignment(JTextField.CENTER);
        }
        var atLabel  = new JLabel("at");
        var colonLbl = new JLabel(":");
        atLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        colonLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));

        var freqRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        freqRow.setOpaque(false);
        freqRow.setAlignmentX(LEFT_ALIGNMENT);
        freqRow.add(frequencyCombo);
        freqRow.add(atLabel);
        freqRow.add(hourSpinner);
        freqRow.add(colonLbl);
        freqRow.add(minuteSpinner);
        builderPanel.add(freqRow);

        // Row 2: Start date
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        // SpinnerDateModel starts at the current date and time; the editor shows only yyyy-MM-dd,
        // but startExport stores the spinner's full instant as scheduledAt.
        var dateEditor = new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd");
        startDateSpinner.setEditor(dateEditor);
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        startDateSpinner.setMaximumSize(new Dimension(150, 32));

        var startLabel = new JLabel("Start:");
        startLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        var startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false);
        startRow.setAlignmentX(LEFT_ALIGNMENT);
        startRow.add(startLabel);
        startRow.add(startDateSpinner);
        builderPanel.add(startRow);

        // Row 3: Day checkboxes
        String[] dayNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        dayChecks = new JCheckBox[7];
        weekdayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        weekdayPanel.setOpaque(false);
        weekdayPanel.setAlignmentX(LEFT_ALIGNMENT);
        var daysLabel = new JLabel("Days:");
        daysLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        weekdayPanel.add(daysLabel);
        for (int d = 0; d < 7; d++) {
            // Monday to Friday start checked (d < 5), the same days as the default cron text
            // MON-FRI.
            dayChecks[d] = new JCheckBox(dayNames[d], d < 5);
            dayChecks[d].setOpaque(false);
            dayChecks[d].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdayPanel.add(dayChecks[d]);
        }
        weekdayPanel.setVisible(false);
        builderPanel.add(weekdayPanel);

        // Row 4: Day of month (Monthly only)
        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        dayOfMonthSpinner.setMaximumSize(new Dimension(60, 32));
        var dayOfMonthLabel = new JLabel("Day of month:");
        dayOfMonthLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        monthDayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        monthDayPanel.setOpaque(false);
        monthDayPanel.setAlignmentX(LEFT_ALIGNMENT);
        monthDayPanel.add(dayOfMonthLabel);
        monthDayPanel.add(dayOfMonthSpinner);
        monthDayPanel.setVisible(false);
        builderPanel.add(monthDayPanel);

        // Bi-weekly shares the weekday row with Weekly and Monthly shows the day-of-month row;
        // One-time, Daily and Yearly show neither.
        frequencyCombo.addActionListener(e -> {
            var val = (String) frequencyCombo.getSelectedItem();
            boolean isWeekly  = "Weekly".equals(val) || "Bi-weekly".equals(val);
            boolean isMonthly = "Monthly".equals(val);
            weekdayPanel.setVisible(isWeekly);
            monthDayPanel.setVisible(isMonthly);
        });
        schedulePanel.add(builderPanel);

        // ── Cron panel ──────────────────────────────────────────────────────
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false);
        cronPanel.setAlignmentX(LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        cronPanel.setVisible(false);

        // The default reads 08:00 on weekdays and passes validateCron: 0 and 8 are in range, and
        // MON-FRI is a range of two named days.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        var cronHint = new JLabel("Format:  minute  hour  day  month  weekday");
        cronHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronHint.setForeground(Color.decode("#6c757d"));
        cronHint.setAlignmentX(LEFT_ALIGNMENT);

        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(LEFT_ALIGNMENT);

        var cronValidateBtn = new StyledButton("Validate", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        cronValidateBtn.setPreferredSize(new Dimension(90, 30));
        cronValidateBtn.addActionListener(e -> {
            // validateCron reports success with an empty string, unlike validateFilterLogic, which
            // uses null.
            var err = validateCron(cronField.getText().trim());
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

        var cronHelpLink = new JLabel("<html><a href='#'>Need Help?</a></html>");
        cronHelpLink.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronHelpLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cronHelpLink.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                showCronHelp();
            }
        });

        var cronRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronRow.setOpaque(false);
        cronRow.setAlignmentX(LEFT_ALIGNMENT);
        cronRow.add(cronHelpLink);
        cronRow.add(cronValidateBtn);
        cronRow.add(cronStatusLabel);

        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronHint);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronRow);
        schedulePanel.add(cronPanel);

        // Wire radio toggle
        builderRadio.addActionListener(e -> { builderPanel.setVisible(true); cronPanel.setVisible(false); });
        // The two radios share a ButtonGroup, so exactly one of the builder and cron panels is
        // visible at a time.
        cronRadio.addActionListener(e    -> { builderPanel.setVisible(false); cronPanel.setVisible(true); });

        // Keep schedule panel state and button visibility in sync
        scheduleRadio.addActionListener(e -> { setEnabledRecursive(schedulePanel, true);  refreshExportButtons(); });
        // Switching run mode enables or disables the whole Schedule Via section, and
        // refreshExportButtons swaps the visible action button and the job-name state.
        runNowRadio.addActionListener(e   -> { setEnabledRecursive(schedulePanel, false); refreshExportButtons(); });

        // Disabled until Schedule Export is selected
        setEnabledRecursive(schedulePanel, false);

        rightPanel.add(scheduleSection);
        rightPanel.add(Box.createVerticalStrut(6));
        rightPanel.add(schedulePanel);
        rightPanel.add(Box.createVerticalStrut(6));

        // ── Job Name Panel (enabled only when Schedule Export is selected) ─────
        jobNamePanel = createSection("Job Name");
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));

        jobNameField = new JTextField() {
            @Override protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_FRACTIONALMETRICS, java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);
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
        setEnabledRecursive(jobNamePanel, false); // disabled until Schedule Export selected
        rightPanel.add(jobNamePanel);
        rightPanel.add(Box.createVerticalStrut(6));

        // ── Action buttons ──────────────────────────────────────────
        var actionRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        actionRow.setOpaque(false);
        actionRow.setAlignmentX(LEFT_ALIGNMENT);
        actionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        startButton = new StyledButton("Start Export", StyledButton.ButtonStyle.PRIMARY);
        scheduleExportButton = new StyledButton("Schedule Export", StyledButton.ButtonStyle.OUTLINE_PRIMARY);

        // Start Export passes false; with Run immediately selected this leads to an immediate run,
        // while the schedule button always saves the job.
        startButton.addActionListener(e        -> startExport(false));
        scheduleExportButton.addActionListener(e -> startExport(true));
        startButton.setPreferredSize(new Dimension(150, 40));
        scheduleExportButton.setPreferredSize(new Dimension(170, 40));
        scheduleExportButton.setVisible(false);
        actionRow.add(scheduleExportButton);
        actionRow.add(startButton);

        rightPanel.add(actionRow);

        // ── Split panel ──────────────────────────────────────────────────
        var splitPanel = new JPanel(new GridBagLayout());
        splitPanel.setOpaque(false);
        var gbc = new GridBagConstraints();
        // Both columns share one row and fill it in both directions; only weightx differs between
        // them.
        gbc.fill = GridBagConstraints.BOTH; gbc.gridy = 0; gbc.weighty = 1.0;

        gbc.gridx = 0; gbc.weightx = 0.40; gbc.insets = new Insets(0, 0, 0, 6);
        splitPanel.add(leftPanel, gbc);
        gbc.gridx = 1; gbc.weightx = 0.60; gbc.insets = new Insets(0, 6, 0, 0);
        splitPanel.add(rightPanel, gbc);
        // Wrap in scroll pane so content scrolls when too tall to fit
        var mainScroll = new JScrollPane(splitPanel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane and its viewport are transparent so the panel's light grey background
        // shows through around the sections.
        mainScroll.setOpaque(false);
        mainScroll.getViewport().setOpaque(false);
        mainScroll.setBorder(null);
        mainScroll.getVerticalScrollBar().setUnitIncrement(20);
        add(mainScroll, BorderLayout.CENTER);

        // Load objects in background
        new SwingWorker<List<String>, Void>() {
            // listSObjects runs off the event thread, and done runs on it, so objectNames and the
            // list model are touched only there. get rethrows any failure from listSObjects, which
            // is reported with its root message and leaves the object list empty.
            @Override protected List<String> doInBackground() throws Exception {
                return client.listSObjects();
            }
            @Override protected void done() {
                try {
                    objectNames = get();
                    refreshObjectFilter();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ExportPanel.this, "Could not load objects:\n" + FileUtils.rootMessage(ex),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Validate filter logic string against the current filter list.
     * Checks: every number refers to a valid filter index, AND/OR are used
     * correctly, parentheses are balanced, and no empty (…) groups exist.
     *
     * @return null if valid, or a human-readable error message string
     */
    private static String validateFilterLogic(String logic, int filterCount) {
        // Tokenise: split on whitespace, keep (, ), numbers, AND, OR as tokens
        String spaced = logic.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ");
        // Padding each parenthesis with spaces makes it a token of its own. Example: "(1 AND 2) OR
        // 3" splits into (, 1, AND, 2, ), OR, 3.
        String[] tokens = spaced.trim().replaceAll("\\s+", " ").split(" ");

        int depth = 0;
        boolean expectOperator = false; // true = expect AND/OR/)/end; false = expect number or (

        // A small state machine: a number or ( must follow the start, a ( or an operator, while
        // AND, OR, ) or the end must follow a number or ). With 3 filters, "1 AND (2 OR 3)" passes
        // with depth back at 0, "1 AND OR 2" fails at OR, and "(1 AND 2" fails at the end with
        // depth 1.
        for (String tok : tokens) {
            switch (tok.toUpperCase()) {
                case "(" -> {
                    if (expectOperator) return "Unexpected '(' — expected AND or OR before it.";
                    depth++;
                    expectOperator = false;
                }
                case ")" -> {
                    if (!expectOperator) return "Unexpected ')' — a filter number is missing before it.";
                    // Decrementing before the test catches a ) with no open partner; in "1) AND
                    // (2" the ) takes depth to -1.
                    if (--depth < 0) return "Unmatched closing parenthesis ')'.";
                    expectOperator = true;
                }
                case "AND", "OR" -> {
                    if (!expectOperator) return "'" + tok.toUpperCase() + "' cannot appear here — a filter number is expected first.";
                    expectOperator = false;
                }
                default -> {
                    // Expect a number
                    if (expectOperator) return "Unexpected '" + tok + "' — expected AND or OR before it.";
                    try {
                        int n = Integer.parseInt(tok);
                        // Numbers are 1-based row positions, so 0, negatives and anything above
                        // the row count fail; with 2 filters, "3" gets the out-of-range message.
                        // AND and OR match in any case, and any other word is an unknown token.
                        if (n <= 0 || n > filterCount)
                            return "Filter number " + n + " is out of range (valid: 1–" + filterCount + ").";
                    } catch (NumberFormatException e) {
                        return "Unknown token '" + tok + "'. Use filter numbers, AND, OR, and parentheses.";
                    }
                    expectOperator = true;
                }
            }
        }

        // An expression that ends on an operator or a ( fails here; open parentheses are counted
        // only after that check.
        if (!expectOperator) return "Filter logic ends unexpectedly.";
        if (depth > 0)       return "Unmatched opening parenthesis '('.";
        return null;
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    void refreshObjectFilter() {
        // The visible list is rebuilt from the full objectNames with a case-insensitive substring
        // match; an absent search field counts as an empty query, which keeps every name.
        var query = objectSearchField != null ? objectSearchField.getText().trim().toLowerCase() : "";
        objectListModel.clear();
        objectNames.stream()
            .filter(o -> query.isEmpty() || o.toLowerCase().contains(query))
            .forEach(objectListModel::addElement);
    }

    // Fetch the object's field metadata and reset the filter rows
    private void loadFields(String objectName) {
        // A null or blank name returns without loading anything or clearing the filter rows.
        if (objectName == null || objectName.isBlank()) return;

        // The describe call and parsing run off the event thread; only done touches the field
        // model and the table.
        new SwingWorker<List<FilterField>, Void>() {
            @Override protected List<FilterField> doInBackground() throws Exception {
                var desc   = client.describeSObject(objectName);
                // optJSONArray gives null when "fields" is missing, so such a response yields an
                // empty field list rather than an exception.
                var fields = desc.optJSONArray("fields");
                var result = new ArrayList<FilterField>();
                if (fields != null) {
                    for (int i = 0; i < fields.length(); i++) {
                        var f     = fields.getJSONObject(i);
                        var label = f.optString("label", "");
                        var aname = f.optString("name", "");
                        // Types are lowercased so they match the lowercase names used by the skip
                        // list, operatorsFor and startExport; a missing type counts as "string".
                        var type  = f.optString("type", "string").toLowerCase();
                        // Extract active picklist values if applicable
                        var pickVals = new ArrayList<String>();
                        var pickArr  = f.optJSONArray("picklistValues");
                        if (pickArr != null) for (int p = 0; p < pickArr.length(); p++) {
                            var pv = pickArr.getJSONObject(p);
                            // Picklist entries without an "active" flag count as active; entries
                            // marked inactive are left out.
                            if (pv.optBoolean("active", true)) pickVals.add(pv.optString("value", ""));
                        }
                        // Skip long text, binary and other non-filterable field types
                        if ("textarea".equals(type) || "longtextarea".equals(type)
                                || "richtextarea".equals(type) || "base64".equals(type)
                                || "anytype".equals(type) || "complexvalue".equals(type)
                                || "encryptedstring".equals(type)) continue;
                        result.add(new FilterField(label, aname, type, pickVals));
                    }
                    // Sorting by lowercased label gives a case-insensitive alphabetical order for
                    // the field picker.
                    result.sort(Comparator.comparing(f -> f.label.toLowerCase()));
                }
                return result;
            }

            @Override protected void done() {
                try {
                    // The field model is replaced and then every filter row is removed from index
                    // 0, each removal firing its own change event, so the filter-logic panel hides
                    // once fewer than two rows remain.
                    var fields = get();

                    fieldModel.removeAllElements();
                    fields.forEach(fieldModel::addElement);
                    // Clear existing filter rows when object changes —
                    // FilterField objects from the old object no longer apply
                    if (filterModel != null) {
                        while (filterModel.getRowCount() > 0)
                            filterModel.removeRow(0);
                    }
                } catch (Exception ex) {
                    // On failure the field model and filter rows are left as they were, and only
                    // the error is shown.
                    JOptionPane.showMessageDialog(ExportPanel.this, "Could not load the fields of " + objectName + ":\n"
                            + FileUtils.rootMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /** Escapes a value for use inside a quoted SOQL string literal. */
    private static String escapeSoql(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added in front of each quote. Example: a\b becomes a\\b and O'Brien
        // becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Checks run in a fixed order and any failure returns before anything is saved or run: output
     * folder, pending cell edit, filter logic, then cron and job name further down. saveOnly or
     * the Schedule radio leads to saving the job; otherwise a timestamped folder is created and
     * the job runs in a SwingWorker behind a progress dialog.
     */
    private void startExport(boolean saveOnly) {
        var job = new JobConfig();
        // Each call builds a brand-new job with a fresh random id, so saving twice creates two
        // jobs.
        job.jobId        = UUID.randomUUID().toString();
        job.connectionId = connectionId;
        job.jobType      = JobConfig.JobType.BULK_DOWNLOAD;

        // Output directory (required)
        var outputDir = outputDirField.getText().trim();
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        job.outputDirectory = outputDir;

        // Commit pending cell edits, then validate filter logic
        if (filterTable != null && filterTable.getCellEditor() != null) {
            // Stopping the active cell editor first pushes a value still being edited into the
            // model, so it counts in the row checks and the SOQL below.
            filterTable.getCellEditor().stopCellEditing();
        }
        // Logic is checked only when it will be used: filters enabled, two or more rows, and
        // non-blank text; blank logic means every clause is ANDed.
        if (filterPanel != null && filterPanel.isEnabled()
                && filterModel != null && filterModel.getRowCount() > 1
                && filterLogicField != null && !filterLogicField.getText().trim().isEmpty()) {
            String logicErr = validateFilterLogic(filterLogicField.getText().trim(), filterModel.getRowCount());
            if (logicErr != null) {
                JOptionPane.showMessageDialog(this, "Invalid filter logic:\n\n" + logicErr,
                        "Filter Logic Error", JOptionPane.ERROR_MESSAGE);
                filterLogicField.requestFocusInWindow();
                filterLogicField.selectAll();
                return;
            }
        }
        // Always set job name
        {
            // The default name only serves run-now jobs; the save path reads the field again and
            // rejects an empty one, so a generated name never reaches a saved job.
            String jn = jobNameField.getText().trim();
            if (jn.isEmpty()) {
                // Default: "Bulk Export <timestamp>" when no name provided
                job.jobName = "Bulk Export " + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            } else {
                job.jobName = jn;
            }
        }

        // File type
        job.fileType = filesOnlyRadio.isSelected()    ? JobConfig.FileType.FILES
                     : attachmentsRadio.isSelected()  ? JobConfig.FileType.ATTACHMENTS
                     :                                  JobConfig.FileType.FILES_AND_ATTACHMENTS;

        // sObject selection
        if (specificObjectRadio.isSelected()) {
            var selected = objectList.getSelectedValue();
            if (selected != null) job.sobjectNames = List.of(SalesforceClient.extractApiName(selected));
        }

        // Naming mode
        job.namingMode = recordIdRadio.isSelected() ? JobConfig.NamingMode.RECORD_ID
                       : JobConfig.NamingMode.ORIGINAL;
        job.groupByRecord = groupByRecordCheck.isSelected();
        // Folder mode is recorded even when grouping is off; groupByRecord tells the job whether
        // it applies.
        job.groupFolderMode = (idFolderRadio != null && idFolderRadio.isSelected())
            ? JobConfig.GroupFolderMode.BY_ID
            : JobConfig.GroupFolderMode.BY_NAME;
        job.incrementalMode = incrementalCheck.isSelected();

        // ── Build SOQL WHERE clause from filter rows + logic ─────────────
        if (filterPanel != null && filterPanel.isEnabled() && filterModel != null && filterModel.getRowCount() > 0) {
            // Build one clause per complete filter row, combined by filter logic
            final String soqlLogicExpr;
            // Filters apply only while the filter section is enabled, which happens only with a
            // specific object selected.
            var clauses = new ArrayList<String>();
            var clauseRows = new ArrayList<Integer>(); // the on-screen row number of each clause
            for (var row : java.util.Collections.unmodifiableList(filterModel.rows)) {
                // Rows with no field or a blank value produce no clause, so they drop out of the
                // AND join and their numbers find no clause in custom logic.
                if (row.field == null || row.value == null || row.value.isBlank()) continue;
                String fn = row.field.apiName;
                String op = row.operator != null ? row.operator : "Equals";
                String rv = row.value;
                String ft = row.field.type;

                // SOQL Operator and Value mapped from UI operator, then quoted by field type.
                String sqlOp = switch (op) {
                    // UI operator names map to SOQL symbols; IN, NOT IN, INCLUDES and EXCLUDES
                    // fall to default unchanged because they are already SOQL keywords.
                    case "Equals"               -> "=";
                    case "Not Equals"           -> "!=";
                    case "Greater Than"         -> ">";
                    case "Less Than"            -> "<";
                    case "Greater or Equal"     -> ">=";
                    case "Less or Equal"        -> "<=";
                    case "Contains"             -> "LIKE";
                    case "Does Not Contain"     -> "NOT LIKE";
                    case "Starts With"          -> "LIKE";
                    default                     -> op;
                };

                boolean isBool    = "boolean".equals(ft);
                boolean isNum     = "int".equals(ft) || "double".equals(ft)
                                 || "currency".equals(ft) || "percent".equals(ft);
                boolean isDate    = "date".equals(ft) || "datetime".equals(ft);
                boolean isPick    = "picklist".equals(ft);
                boolean isMultiP  = "multipicklist".equals(ft);
                boolean isId      = "id".equals(ft) || "reference".equals(ft);

                // For LIKE operators, wrap value in wildcards
                String likeValue = switch (op) {
                    // Only the text branch uses likeValue. Example: Contains with Acme gives
                    // %Acme%, Starts With gives Acme%.
                    case "Contains"         -> "%" + rv + "%";
                    case "Does Not Contain" -> "%" + rv + "%";
                    case "Starts With"      -> rv + "%";
                    default                 -> rv;
                };

                // Clause shape depends on the field type. Boolean ignores the operator and writes
                // Field = value; numbers and dates are unquoted, so Amount Greater Than 500 gives
                // Amount > 500; every other quoted value passes through escapeSoql. Plain text
                // uses the mapped operator, and Does Not Contain is written as NOT Name LIKE '%x%'
                // because SOQL puts NOT before the field.
                String clause;
                if (isBool) {
                    // Boolean: always "=", unquoted value
                    clause = fn + " = " + rv;
                } else if (isNum) {
                    // Number: all comparison operators, unquoted
                    clause = fn + " " + sqlOp + " " + rv;
                } else if (isDate) {
                    // Date/DateTime: unquoted literal
                    clause = fn + " " + sqlOp + " " + rv;
                } else if (isPick) {
                    // PickList: = !=  IN  NOT IN, quoted with raw ; separator → convert to ','
                    clause = switch (op) {
                        // Semicolon-separated values, as the values dialog produces, become a
                        // quoted, escaped list. Example: Status IN with Open;Closed gives Status
                        // IN ('Open', 'Closed').
                        case "IN", "NOT IN" -> {
                            String vals = Arrays.stream(rv.split(";"))
                                .map(s -> "'" + escapeSoql(s.trim()) + "'")
                                .collect(Collectors.joining(", "));
                            yield fn + " " + op + " (" + vals + ")";
                        }
                        // Equals and Not Equals on a picklist compare against one quoted, escaped
                        // value.
                        default -> fn + " " + sqlOp + " '" + escapeSoql(rv) + "'";
                    };
                } else if (isMultiP) {
                    // MultiPickList: INCLUDES / EXCLUDES (set membership operators only)
                    String vals = Arrays.stream(rv.split(";"))
                        .map(s -> "'" + escapeSoql(s.trim()) + "'")
                        .collect(Collectors.joining(", "));
                    // Multi-picklists always use the list form. Example: INCLUDES with A;B gives
                    // Field INCLUDES ('A', 'B').
                    clause = fn + " " + op + " (" + vals + ")";
                } else if (isId) {
                    // ID/Reference: =  !=  IN  NOT IN  only
                    clause = switch (op) {
                        // Id and reference fields use the same list and single-value forms as
                        // picklists.
                        case "IN", "NOT IN" -> {
                            String vals = Arrays.stream(rv.split(";"))
                                .map(s -> "'" + escapeSoql(s.trim()) + "'")
                                .collect(Collectors.joining(", "));
                            yield fn + " " + op + " (" + vals + ")";
                        }
                        default -> fn + " " + sqlOp + " '" + escapeSoql(rv) + "'";
                    };
                } else {
                    // Default (string/email/phone/url): = !=  LIKE NOT LIKE
                    clause = ("NOT LIKE".equals(sqlOp) ? "NOT " + fn + " LIKE" : fn + " " + sqlOp) + " '" + escapeSoql(likeValue) + "'";
                }

                clauses.add(clause);
                // indexOf matches by equals, which FilterRow leaves as identity, so it returns
                // this row's own index; the +1 gives the number shown in column 0.
                clauseRows.add(filterModel.rows.indexOf(row) + 1);
            }
            if (clauses.isEmpty()) {
                soqlLogicExpr = "";
            } else {
                // Logic is used only with two or more rows, the same condition that shows the
                // logic field; with one row, any text left in the field is ignored.
                String logicStr = filterModel.getRowCount() > 1 ? filterLogicField.getText().trim() : ""; // shown for 2+ filters only
                if (logicStr.isEmpty()) {
                    // No custom logic — AND all clauses
                    soqlLogicExpr = String.join(" AND ", clauses);
                } else {
                    // Substitute 1-based row numbers in user-defined expression with their row's clause text,
                    // in one pass so that numbers inside inserted clauses stay as they are
                    soqlLogicExpr = java.util.regex.Pattern.compile("\\b\\d+\\b").matcher(logicStr).replaceAll(m -> {
                        // The typed number is looked up in clauseRows, giving the position of that
                        // row's clause in clauses, or -1 when the row made no clause.
                        int i = clauseRows.indexOf(Integer.parseInt(m.group()));
                        // quoteReplacement keeps the $ and backslash characters in clause text,
                        // including those added by escapeSoql, from being read as group references
                        // or escapes.
                        return Matcher.quoteReplacement(i >= 0 ? "(" + clauses.get(i) + ")" : m.group());
                    });
                }
            }
            // Set the generated filter SOQL on the job
            if (!soqlLogicExpr.isEmpty()) job.filterSoql = soqlLogicExpr;
        }

        // ── Schedule config (always read from UI) ───────────────────────────
        if (scheduleRadio.isSelected()) {
            // A cron job is stored with scheduleType ONE_TIME next to the expression; it is
            // checked again here, so an unvalidated edit still cannot be saved.
            if (cronRadio.isSelected()) {
                var cron = cronField.getText().trim();
                var err  = validateCron(cron);
                if (!err.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                        "Invalid cron expression:\n" + err,
                        "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                job.scheduleMode    = JobConfig.ScheduleMode.CRON;
                job.cronExpression  = cron;
                job.scheduleType    = JobConfig.ScheduleType.ONE_TIME;
            } else {
                job.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                // Any label not listed, which is only One-time, maps to ONE_TIME.
                job.scheduleType = switch ((String) frequencyCombo.getSelectedItem()) {
                    case "Daily"     -> JobConfig.ScheduleType.DAILY;
                    case "Weekly"    -> JobConfig.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> JobConfig.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> JobConfig.ScheduleType.MONTHLY;
                    case "Yearly"    -> JobConfig.ScheduleType.YEARLY;
                    default          -> JobConfig.ScheduleType.ONE_TIME;
                };
                int hour = (Integer) hourSpinner.getValue();
                int minute = (Integer) minuteSpinner.getValue();
                // Both parts are zero-padded, so hour 8 and minute 5 become "08:05".
                job.setScheduleTime(String.format("%02d:%02d", hour, minute));
                job.scheduledAt = ((java.util.Date) startDateSpinner.getValue()).toInstant();

                if (job.scheduleType == JobConfig.ScheduleType.WEEKLY
                        || job.scheduleType == JobConfig.ScheduleType.BIWEEKLY) {
                    var days = new ArrayList<Integer>();
                    // Days are stored 1-based from Monday, so Mon, Wed and Fri checked gives [1,
                    // 3, 5]; with nothing checked the list is empty.
                    for (int d = 0; d < 7; d++) if (dayChecks[d].isSelected()) days.add(d + 1);
                    job.scheduleDaysOfWeek = days;
                }
                if (job.scheduleType == JobConfig.ScheduleType.MONTHLY) {
                    job.setScheduleDayOfMonth((Integer) dayOfMonthSpinner.getValue());
                }
            }
        } else {
            // Run immediately
            job.scheduleType = JobConfig.ScheduleType.IMMEDIATE;
        }

        // Save job (Schedule Export option)
        if (saveOnly || scheduleRadio.isSelected()) {
            // Every save returns below without running the export; the job-name field is read
            // again because the name on the job may be the generated default.
            var name = jobNameField.getText().trim();
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Job Name is required before saving a job.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
                jobNameField.requestFocusInWindow();
                return;
            }
            // Duplicate name check — compare against all other saved jobs
            boolean duplicate = scheduler.listJobs().stream()
                .anyMatch(existing ->
                    name.equalsIgnoreCase(existing.jobName) &&
                    !existing.jobId.equals(job.jobId));
            // Names match case-insensitively, so "Daily Export" clashes with "daily export"; the
            // jobId test leaves out an entry carrying this job's own id.
            if (duplicate) {
                JOptionPane.showMessageDialog(this,
                    "A job named \"" + name + "\" already exists.\nPlease choose a different name.",
                    "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                jobNameField.requestFocusInWindow();
                jobNameField.selectAll();
                return;
            }
            try {
                scheduler.saveJob(job);
                JOptionPane.showMessageDialog(this, "Job \"" + name + "\" saved successfully!",
                        "Saved", JOptionPane.INFORMATION_MESSAGE);
                // The name field is cleared only after a successful save, so after a failure it
                // still holds the name for another try.
                jobNameField.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save job: " + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        // Run now: create a timestamped export folder
        try {
            // Each run gets a folder named Manual_Export_ plus the local date and time in
            // yyyyMMdd_HHmmss form under the chosen directory, and the job is pointed at that
            // subfolder.
            String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            var exportDir = Path.of(job.outputDirectory).resolve("Manual_Export_" + ts);
            // createDirectories also creates missing parent folders and does not fail when the
            // folder already exists.
            Files.createDirectories(exportDir);
            job.outputDirectory = exportDir.toString();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not create export folder:\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Incremental: load last successful run time from history
        if (job.incrementalMode && job.lastRunAt == null) {
            // History is searched by the type name "Bulk Download", the same name the worker
            // writes into run.jobTypeName, so earlier manual runs are found.
            var last = scheduler.getLastSuccessTime("Bulk Download");
            if (last != null) job.lastRunAt = last;
        }

        // Progress dialog
        var parentFrame = (java.awt.Frame) SwingUtilities.getWindowAncestor(this);
        var progressDialog = new ExportProgressDialog(parentFrame, "Exporting Files", job.fileType);
        // The dialog's cancel action calls runner.cancel, the same runner that executes this job.
        progressDialog.cancelTask = runner::cancel;
        progressDialog.setOutputFolder(job.outputDirectory);

        // Export worker
        var exportWorker = new SwingWorker<Void, Void>() {
                    // The history record is built and saved inside the worker, so the file
                    // transfers and the history write both stay off the event thread.
                    @Override protected Void doInBackground() throws Exception {
                        // Create history record and mark RUNNING
                        var run = new JobRun();
                        run.jobName     = job.jobName;
                        run.jobTypeName = "Bulk Download";
                        run.source      = "MANUAL";
                        run.outputDirectory = job.outputDirectory != null ? job.outputDirectory : "";
                        run.startedAt   = Instant.now();
                        run.status      = JobRun.RunStatus.RUNNING;
                        try {
                            runner.execute(job, run, progress -> {
                                progressDialog.updateProgress(progress);
                            });
                            run.finishedAt = Instant.now();
                            // A run that finishes with any failed file is PARTIAL rather than
                            // SUCCESS.
                            run.status = run.errorCount > 0
                                ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
                        } catch (Exception ex) {
                            run.finishedAt = Instant.now();
                            run.status = JobRun.RunStatus.EXCEPTION;
                            run.errorMessage = ex.getMessage();
                            // Rethrowing skips the summary below and makes done receive the
                            // failure through get, where progressDialog.fail shows its root
                            // message.
                            throw ex;
                        } finally {
                            // Ensure the run ends with a terminal status, then save it to history
                            if (run.status == JobRun.RunStatus.RUNNING) {
                                // RUNNING can only remain here when something other than an
                                // Exception was thrown, such as an Error; it is recorded as
                                // EXCEPTION so history never keeps a running entry.
                                run.status     = JobRun.RunStatus.EXCEPTION;
                                run.finishedAt = Instant.now();
                            }
                            try { scheduler.saveHistory(run); } catch (Exception ex) {
                                // The error dialog is posted with invokeLater because this code
                                // runs on the worker thread, not the event thread.
                                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(ExportPanel.this,
                                        "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                            }
                        }
                        // Show summary inside dialog
                        progressDialog.finish(run.successCount, run.errorCount, run.bytesTransferred);
                        return null;
                    }
                    @Override protected void done() {
                        // get rethrows a failure from doInBackground wrapped in an
                        // ExecutionException; a normal finish returns null and does nothing here.
                        try { get(); }
                        catch (Exception e) { progressDialog.fail(FileUtils.rootMessage(e)); }
                    }
                };

        // The dialog is shown before the worker starts so the first progress updates have a window
        // to appear in.
        progressDialog.setVisible(true);
        exportWorker.execute();
    }

    /**
     * Called from both run-mode radios; the job name is only editable while scheduling, the one
     * path that requires it.
     */
    private void refreshExportButtons() {
        boolean scheduling = scheduleRadio.isSelected();
        startButton.setVisible(!scheduling);
        scheduleExportButton.setVisible(scheduling);
        setEnabledRecursive(jobNamePanel, scheduling);
    }

    void showCronHelp() {
        String html = "<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>"
            + "<h2 style='margin-bottom:4px'>Cron Expression Reference</h2>"
            + "<p>A cron expression has <b>5 fields</b> separated by spaces:</p>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Field</th><th>Allowed values</th><th>Special characters</th></tr>"
            + "<tr><td><b>Minute</b></td><td>0 - 59</td><td rowspan='5'>* &nbsp; / &nbsp; - &nbsp; ,</td></tr>"
            + "<tr><td><b>Hour</b></td><td>0 - 23</td></tr>"
            + "<tr><td><b>Day of month</b></td><td>1 - 31</td></tr>"
            + "<tr><td><b>Month</b></td><td>1 - 12 or JAN-DEC</td></tr>"
            + "<tr><td><b>Day of week</b></td><td>0 - 7 (0 &amp; 7 = Sun) or SUN-SAT</td></tr>"
            + "</table>"
            + "<h3 style='margin-top:10px;margin-bottom:4px'>Special characters</h3>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Character</th><th>Meaning</th><th>Example</th></tr>"
            + "<tr><td><b>*</b></td><td>Every value</td><td><code>* * * * *</code> - every minute</td></tr>"
            + "<tr><td><b>/</b></td><td>Step / interval</td><td><code>*/15 * * * *</code> - every 15 min</td></tr>"
            + "<tr><td><b>-</b></td><td>Range</td><td><code>0 9-17 * * *</code> - every hour 9 am-5 pm</td></tr>"
            + "<tr><td><b>,</b></td><td>List</td><td><code>0 8 * * MON,WED,FRI</code></td></tr>"
            + "</table>"
            + "<h3 style='margin-top:10px;margin-bottom:4px'>Common examples</h3>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Expression</th><th>Meaning</th></tr>"
            + "<tr><td><code>0 8 * * *</code></td><td>Every day at 8:00 AM</td></tr>"
            + "<tr><td><code>30 17 * * MON-FRI</code></td><td>Weekdays at 5:30 PM</td></tr>"
            + "<tr><td><code>0 9 1 * *</code></td><td>1st of every month at 9:00 AM</td></tr>"
            + "<tr><td><code>0 0 1 1 *</code></td><td>Every year on Jan 1 at midnight</td></tr>"
            + "<tr><td><code>*/30 * * * *</code></td><td>Every 30 minutes</td></tr>"
            + "<tr><td><code>0 8,12,17 * * *</code></td><td>At 8 AM, 12 PM and 5 PM daily</td></tr>"
            + "</table>"
            + "</body></html>";
        // A JLabel renders the HTML string, so the tables need no editor component.
        var label = new JLabel(html);
        label.setBorder(new EmptyBorder(8, 8, 8, 8));

        var scroll = new JScrollPane(label,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Size to 80% of the screen
        var screenSz = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // At 80% of the screen, a 1920 by 1080 display gives a 1536 by 864 viewport.
        scroll.setPreferredSize(new Dimension(
                (int)(screenSz.width  * 0.80),
                (int)(screenSz.height * 0.80)));
        scroll.setBorder(null);

        // Ensure top of content is visible
        SwingUtilities.invokeLater(() ->
                scroll.getVerticalScrollBar().setValue(0));

        JOptionPane.showMessageDialog(
                SwingUtilities.getWindowAncestor(this),
                scroll, "Cron Expression Help",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /** Basic cron validation — returns empty string if valid, error message if not. */
    private static String validateCron(String cron) {
        // Reports the first problem found as text and an empty string when valid; fields must be
        // separated by whitespace, and any run of spaces counts as one.
        if (cron == null || cron.isBlank()) return "Expression is empty.";
        var parts = cron.trim().split("\\s+");
        if (parts.length != 5)
            return "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";

        // Each field: number, range, step, wildcard, list
        int[][] ranges    = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        // Weekday allows 0–7, the same range the help dialog lists with both 0 and 7 meaning
        // Sunday. Example: "* * * * 8" fails with Value 8 out of range [0..7].
        String[] names    = {"minute","hour","day","month","weekday"};
        // Only month and weekday accept names; the other fields must be numeric.
        String[][] oneStr = {null,null,null,
            {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
            {"SUN","MON","TUE","WED","THU","FRI","SAT"}};

        for (int i = 0; i < 5; i++) {
            String err = validateCronField(parts[i], ranges[i][0], ranges[i][1], oneStr[i]);
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return "";
    }

    private static String validateCronField(String field, int min, int max, String[] names) {
        // * and ? accept every value; everything else is parsed in the order step, list, range,
        // name, number.
        if ("*".equals(field) || "?".equals(field)) return null;

        // Step: */n or n/m
        if (field.contains("/")) {
            // Step is checked before list and range, so 1-30/5 validates 1-30 as a range and 5 as
            // the step; with limit 2 any further slash stays in the step text and fails parsing.
            var part = field.split("/", 2);
            if (!"*".equals(part[0])) {
                String e = validateCronField(part[0], min, max, names);
                if (e != null) return e;
            }
            try {
                int step = Integer.parseInt(part[1]);
                if (step < 1) return "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step value: " + part[1];
            }
            return null;
        }

        // List: a,b,c
        if (field.contains(",")) {
            // Each list item is validated as a full field, so 1-5,10 accepts a range as one item.
            for (var part : field.split(",")) {
                String e = validateCronField(part.trim(), min, max, names);
                if (e != null) return e;
            }
            return null;
        }

        // Range: a-b
        if (field.contains("-")) {
            // With limit 2, 1-2-3 checks 1 and then "2-3" as a range. Both ends are checked before
            // returning, and the first end's error wins.
            var part = field.split("-", 2);
            String e1 = validateCronField(part[0], min, max, names);
            String e2 = validateCronField(part[1], min, max, names);
            if (e1 != null) return e1;
            if (e2 != null) return e2;
            return null;
        }

        // Named value
        if (names != null) {
            // Names match case-insensitively, so mon and MON are both accepted.
            for (var n : names) if (n.equalsIgnoreCase(field)) return null;
        }

        // Numeric value
        try {
            // Example: minute 60 gives "Value 60 out of range [0..59]."; a word that is not a
            // known name falls to the unrecognised-value message.
            int v = Integer.parseInt(field);
            if (v < min || v > max) return "Value " + v + " out of range [" + min + ".." + max + "].";
            return null;
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + field;
        }
    }

    // ── Group-by / Naming-mode label update helpers ────────────────────────

    /** Update the "Group files by record" and sub-folder naming labels after the object label is known. */
    private void updateGroupLabels(String objectLabel) {
        // A null or blank label restores the generic wording; otherwise "Account" gives "Group
        // files by Account record" and matching folder texts.
        if (groupByRecordCheck != null) {
            groupByRecordCheck.setText(
                (objectLabel != null && !objectLabel.isBlank())
                    ? "Group files by " + objectLabel + " record"
                    : "Group files by record");
        }
        String nameText = (objectLabel != null && !objectLabel.isBlank())
            ? "Place files inside " + objectLabel + " Name folder"
            : "Place files inside record Name folder";
        String idText   = (objectLabel != null && !objectLabel.isBlank())
            ? "Place files inside " + objectLabel + " Id folder"
            : "Place files inside record ID folder";
        if (nameFolderRadio != null) nameFolderRadio.setText(nameText);
        if (idFolderRadio   != null) idFolderRadio.setText(idText);
    }

    /** Extract display label from list item: "Display Label (ApiName)" → "Display Label" */
    private static String parseLabel(String displayName) {
        // Cuts at the last open parenthesis, so "Foo (Bar) (Baz__c)" yields "Foo (Bar)"; text with
        // no parenthesis, or one only at the start, is returned trimmed.
        if (displayName == null) return "";
        int idx = displayName.lastIndexOf('(');
        return (idx > 0) ? displayName.substring(0, idx).trim() : displayName.trim();
    }

    /** Enable or disable a component and all of its children. */
    private static void setEnabledRecursive(Component component, boolean enabled) {
        // Every descendant gets the same state, so children disabled on their own are re-enabled
        // when a section is enabled.
        component.setEnabled(enabled);
        if (component instanceof Container container) {
            for (var child : container.getComponents()) setEnabledRecursive(child, enabled);
        }
    }

    /** White section panel with a titled border and vertical layout. */
    private static JPanel createSection(String title) {
        // Sections stack their children vertically, left-aligned, with a grey titled border and
        // unlimited maximum size so BoxLayout can stretch them.
        var panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#ffffff"));
        panel.setBorder(new CompoundBorder(
                new TitledBorder(new LineBorder(Color.decode("#dee2e6")), title,
                        TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        panel.setAlignmentX(LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return panel;
    }

}
