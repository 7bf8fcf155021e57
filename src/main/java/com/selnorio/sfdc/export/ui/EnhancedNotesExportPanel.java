/*
 * Builds a Swing form that exports Salesforce ContentNote records. It can export at once into a
 * timestamped folder, or save the settings as a JobConfig handed to JobScheduler. The left column
 * picks the parent object, the file naming and the output folder; the right column holds a filter
 * table, the schedule settings, a job name and the mapping-CSV options. Picking an object starts
 * background describe calls that fill parentFieldModel and parentFields. runExport turns the
 * filter rows into a WHERE clause, then either saves a job or starts a SwingWorker that calls
 * collectNoteIds, writes each note to disk and can then call writeMappingCsv. The field lists are
 * shared state, read and written by listeners, by the workers' done methods and by the export
 * path.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import javax.swing.table.TableColumnModel;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.controls.FormFields;
import com.selnorio.sfdc.ui.controls.HintTextField;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.export.dialog.ExportProgressDialog;
import com.selnorio.sfdc.util.FileUtils;

/**
 * Enhanced Notes Export — downloads Salesforce ContentNote records with optional parent-object
 * filtering and optionally produces a mapping CSV joining note ↔ parent record fields.
 * <p>
 * Layout: two-column scrollable body with the button row at the bottom of the right column.
 */
public final class EnhancedNotesExportPanel extends JPanel {

    /**
     * Pattern for the suffix of the immediate-export folder, so each run gets a folder named
     * Manual_Export_ plus eight date digits, an underscore and six time digits, down to the
     * second.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final Color RED = Color.decode("#d93025");
    private static final Color MUTED = Color.decode("#6c757d");

    /**
     * The client serves the object list, describes, queries and note downloads. The runner is
     * asked for assertExportAllowed once per immediate run and for reserveCredits once per note;
     * the scheduler stores saved jobs and run history.
     */
    final SalesforceClient client;
    final ExportJobRunner runner;
    final JobScheduler scheduler;
    /**
     * Copied into every JobConfig saved from this panel, so a scheduled job later runs against the
     * same connection.
     */
    private final String connectionId;

    // ── Object scope ───────────────────────────────────────────────────────────────────
    private JRadioButton allObjectsButton;
    private JRadioButton specificObjectButton;
    private JTextField parentSearchField;
    private JList<String> parentList;
    private DefaultListModel<String> parentListModel;
    /**
     * Full object list returned by listSObjects and narrowed into parentListModel by
     * applyParentFilter. It stays empty until the background load completes, so the list starts
     * blank.
     */
    List<String> allObjectNames = new ArrayList<>();

    // ── File naming ────────────────────────────────────────────────────────────────────
    private JRadioButton noteTitleButton;
    JRadioButton recordIdButton;

    // ── Output directory ───────────────────────────────────────────────────────────────
    private HintTextField outputDirField;
    /**
     * Called with the new path only when a folder is approved in the Browse dialog;
     * setOutputDirectory changes the field without calling them.
     */
    private final List<Consumer<String>> outputDirListeners = new ArrayList<>();
    private JCheckBox groupByParentCheck;
    private JCheckBox incrementalCheck;
    private JPanel folderPanel;
    private JRadioButton nameFolderButton;
    private JRadioButton idFolderButton;

    // ── Export schedule ────────────────────────────────────────────────────────────────
    private JRadioButton runNowButton;
    private JRadioButton scheduleButton;
    private JRadioButton builderButton;
    private JRadioButton cronButton;
    private JPanel scheduleViaPanel;
    private JPanel builderPanel;
    private JPanel cronPanel;
    private JComboBox<String> frequencyCombo;
    private JSpinner hourSpinner;
    private JSpinner minuteSpinner;
    private JSpinner startDateSpinner;
    private JPanel daysPanel;
    private JPanel monthDayPanel;
    private JCheckBox[] weekdayChecks;
    private JSpinner dayOfMonthSpinner;
    private JTextField cronField;
    private JLabel cronStatusLabel;

    private JPanel jobNamePanel;
    private JTextField jobNameField;
    private StyledButton exportNowButton;
    private StyledButton scheduleSaveButton;

    // ── Fields & Filters ──────────────────────────────────────────────────────────────
    final DefaultComboBoxModel<FieldInfo> parentFieldModel = new DefaultComboBoxModel<>();
    FilterTableModel filterModel;
    EnhancedNotesFilterTable filterTable;
    private JTextField filterLogicField;
    private JPanel filterLogicPanel;
    private JPanel filterPanel;
    FieldPickerEditor filterEditor;

    // ── Mapping ────────────────────────────────────────────────────────────────────────
    JCheckBox mappingCheck;
    /**
     * parentFields and contentNoteFields hold every field fetchFields loaded; the two selected
     * lists hold the user's picks from showFieldPicker. writeMappingCsv uses a selected list when
     * it is non-empty and falls back to the full list otherwise.
     */
    final List<FieldInfo> parentFields = new ArrayList<>();
    final List<FieldInfo> contentNoteFields = new ArrayList<>();
    final List<FieldInfo> selectedParentFields = new ArrayList<>();
    final List<FieldInfo> selectedContentNoteFields = new ArrayList<>();
    JButton parentFieldsButton;
    JButton contentNoteFieldsButton;

    public EnhancedNotesExportPanel(SalesforceClient client, ExportJobRunner runner, JobScheduler scheduler, String connectionId) {
        this.client = client;
        this.runner = runner;
        this.scheduler = scheduler;
        this.connectionId = connectionId;

        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ════════════════════════════════════════════════════════════════════════════
        // LEFT COLUMN  (weight 0.4)
        // ════════════════════════════════════════════════════════════════════════════
        JPanel left = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                // Reporting zero preferred width makes GridBagLayout split the row by the 0.4 and
                // 0.6 weights alone, not by each column's content width. The real height is kept
                // so the body scroll pane can still scroll vertically.
                return new Dimension(0, super.getPreferredSize().height);
            }

            @Override
            public Dimension getMinimumSize() {
                // A zero minimum lets GridBagLayout narrow this column freely when the window is
                // small, instead of holding it at its content width.
                return new Dimension(0, 0);
            }
        };
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.setOpaque(false);

        // Object Scope
        JPanel objectPanel = createSection("Object Scope");
        allObjectsButton = new JRadioButton("All Objects");
        // Specific Object starts selected, so the filter section is created enabled even though no
        // object is chosen yet.
        specificObjectButton = new JRadioButton("Specific Object", true);
        ButtonGroup objectScopeGroup = new ButtonGroup();
        objectScopeGroup.add(allObjectsButton);
        objectScopeGroup.add(specificObjectButton);
        for (JRadioButton rb : new JRadioButton[]{allObjectsButton, specificObjectButton}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        JPanel objRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        objRadioRow.setOpaque(false);
        objRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        objRadioRow.add(allObjectsButton);
        objRadioRow.add(specificObjectButton);
        objectPanel.add(objRadioRow);

        // Paints a placeholder hint while the field is empty and unfocused
        parentSearchField = new JTextField() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The hint is drawn only while the field is empty and has no focus, so it vanishes
                // as soon as the user clicks in. Drawing on a copy of the Graphics keeps the font
                // and rendering hints from leaking into later painting.
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(MUTED);
                    FontMetrics fm = g2.getFontMetrics();
                    // The baseline (height + ascent − descent) / 2 centres the glyphs vertically.
                    // For example, a height of 36, an ascent of 15 and a descent of 4 put the text
                    // at y = 23.
                    g2.drawString("Search parent object", getInsets().left + 4,
                            (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        parentSearchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        parentSearchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        parentSearchField.setAlignmentX(LEFT_ALIGNMENT);
        // Each insert or removal re-filters the object list. changedUpdate is left empty because
        // attribute changes do not alter the text of a plain field.
        parentSearchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyParentFilter();
            }

            public void removeUpdate(DocumentEvent e) {
                applyParentFilter();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        parentListModel = new DefaultListModel<>();
        parentList = new JList<>(parentListModel);
        parentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        parentList.setVisibleRowCount(8);
        parentList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        parentList.addListSelectionListener(e -> {
            // Intermediate selection events are ignored, and so is any selection made while All
            // Objects is active. A non-null pick starts two background loads: loadParentFieldModel
            // for the filter fields and loadParentFieldsAsync for the mapping picker. A null
            // selection disables the filter section.
            if (!e.getValueIsAdjusting() && specificObjectButton.isSelected()) {
                String sel = parentList.getSelectedValue();
                if (sel != null) {
                    String apiName = SalesforceClient.extractApiName(sel);
                    loadParentFieldModel(apiName);
                    loadParentFieldsAsync(apiName);
                    if (filterPanel != null) setEnabledRecursive(filterPanel, true);
                } else {
                    if (filterPanel != null) setEnabledRecursive(filterPanel, false);
                }
            }
        });
        // Re-enables the search field and the list. Fields are reloaded only if an entry is still
        // selected; switching to All Objects clears the selection, so usually the load waits for
        // the next pick in the list.
        specificObjectButton.addActionListener(e -> {
            parentSearchField.setEnabled(true);
            parentList.setEnabled(true);
            String sel = parentList.getSelectedValue();
            if (sel != null) {
                String apiName = SalesforceClient.extractApiName(sel);
                loadParentFieldModel(apiName);
                loadParentFieldsAsync(apiName);
                if (filterPanel != null) setEnabledRecursive(filterPanel, true);
            }
        });
        // Resets all parent-related state: search text, selection, filter fields, loaded and
        // picked mapping fields, and the parent-fields button caption. runExport then skips the
        // disabled filter section, and writeMappingCsv gets no parent object.
        allObjectsButton.addActionListener(e -> {
            parentSearchField.setEnabled(false);
            parentList.setEnabled(false);
            parentList.clearSelection();
            parentSearchField.setText("");
            applyParentFilter();
            parentFieldModel.removeAllElements();
            if (filterPanel != null) setEnabledRecursive(filterPanel, false);
            parentFields.clear();
            selectedParentFields.clear();
            if (parentFieldsButton != null) {
                parentFieldsButton.setEnabled(false);
                parentFieldsButton.setText("Choose Parent Object Fields");
            }
        });
        objectPanel.add(Box.createVerticalStrut(4));
        objectPanel.add(parentSearchField);
        objectPanel.add(Box.createVerticalStrut(4));
        JScrollPane listScroll = new JScrollPane(parentList);
        // Zero preferred width keeps long object names from widening the left column; the pane
        // scrolls instead.
        listScroll.setPreferredSize(new Dimension(0, 160));
        listScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        listScroll.setAlignmentX(LEFT_ALIGNMENT);
        objectPanel.add(listScroll);
        left.add(objectPanel);
        left.add(Box.createVerticalStrut(6));

        // File Naming
        JPanel fileNamePanel = createSection("File Naming");
        noteTitleButton = new JRadioButton("Note Title", true);
        recordIdButton = new JRadioButton("Record ID");
        ButtonGroup namingGroup = new ButtonGroup();
        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false);
        namingRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton rb : new JRadioButton[]{noteTitleButton, recordIdButton}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            namingGroup.add(rb);
            namingRow.add(rb);
        }
        fileNamePanel.add(namingRow);
        left.add(fileNamePanel);
        left.add(Box.createVerticalStrut(6));

        // Output Directory
        JPanel outputPanel = createSection("Output Directory");
        outputDirField = FormFields.createTextField("Select output folder…");
        outputDirField.setEditable(false);
        // Defaults to an exports folder under the application home, so runExport's empty-directory
        // check passes without a Browse.
        outputDirField.setText(FileUtils.getAppHomeDir().resolve("exports").toString());
        StyledButton browseBtn = new StyledButton("Browse…", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseBtn.setPreferredSize(new Dimension(90, 34));
        browseBtn.addActionListener(e -> {
            // The chooser opens at the current folder. Only an approved choice updates the field
            // and the listeners; cancelling leaves both unchanged.
            JFileChooser fc = new JFileChooser(outputDirField.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                String picked = fc.getSelectedFile().getAbsolutePath();
                outputDirField.setText(picked);
                outputDirListeners.forEach(l -> l.accept(picked));
            }
        });
        JPanel outDirRow = new JPanel(new BorderLayout(6, 0));
        outDirRow.setOpaque(false);
        outDirRow.add(outputDirField, BorderLayout.CENTER);
        outDirRow.add(browseBtn, BorderLayout.EAST);
        outDirRow.setAlignmentX(LEFT_ALIGNMENT);
        outDirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputPanel.add(outDirRow);

        // Group by parent checkbox
        groupByParentCheck = new JCheckBox("Group notes by parent record", true);
        groupByParentCheck.setOpaque(false);
        groupByParentCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        // Folder naming — nested under groupByParentCheck
        nameFolderButton = new JRadioButton("Place notes inside record Name folder", true);
        idFolderButton = new JRadioButton("Place notes inside record ID folder");
        for (JRadioButton rb : new JRadioButton[]{nameFolderButton, idFolderButton}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup folderGroup = new ButtonGroup();
        folderGroup.add(nameFolderButton);
        folderGroup.add(idFolderButton);
        folderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        folderPanel.setOpaque(false);
        folderPanel.setAlignmentX(LEFT_ALIGNMENT);
        folderPanel.add(nameFolderButton);
        folderPanel.add(idFolderButton);
        // Disable folder radios when grouping is off
        setEnabledRecursive(folderPanel, groupByParentCheck.isSelected());
        groupByParentCheck.addActionListener(e -> setEnabledRecursive(folderPanel, groupByParentCheck.isSelected()));

        incrementalCheck = new JCheckBox("Incremental (only new since last run)");
        incrementalCheck.setOpaque(false);
        incrementalCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        outputPanel.add(groupByParentCheck);
        outputPanel.add(folderPanel);
        outputPanel.add(incrementalCheck);
        outputPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        left.add(outputPanel);
        left.add(Box.createVerticalGlue());

        // ════════════════════════════════════════════════════════════════════════════
        // RIGHT COLUMN  (weight 0.6)
        // ════════════════════════════════════════════════════════════════════════════
        JPanel right = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.setOpaque(false);
        right.setAlignmentX(LEFT_ALIGNMENT);

        // ── Parent Record Filters ─────────────────────────────────────────────────
        filterModel = new FilterTableModel();

        // Shows a FieldInfo as its displayName text. A row with no field yet gets a muted prompt
        // instead of an empty cell, so the user can see where to click.
        TableCellRenderer fieldRenderer = (tbl, value, sel, foc, row, col) -> {
            String txt = (value instanceof FieldInfo fi) ? fi.displayName() : "";
            JLabel l = new JLabel(txt.isEmpty() ? "— click to select field —" : txt);
            l.setFont(new Font("Tahoma", Font.PLAIN, 15));
            l.setForeground(txt.isEmpty() ? Color.decode("#6c757d") : Color.decode("#212529"));
            l.setOpaque(true);
            l.setBackground(sel ? tbl.getSelectionBackground() : tbl.getBackground());
            l.setBorder(new EmptyBorder(2, 4, 2, 4));
            return l;
        };
        // Always draws the same red cross in the last column, whatever the cell value; the click
        // itself is handled by RemoveRowEditor.
        TableCellRenderer removeRenderer = (tbl, value, sel, foc, row, col) -> {
            JLabel l = new JLabel("×", SwingConstants.CENTER);
            l.setForeground(Color.decode("#e53935"));
            l.setFont(new Font("Tahoma", Font.BOLD, 16));
            l.setOpaque(true);
            l.setBackground(sel ? tbl.getSelectionBackground() : tbl.getBackground());
            l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return l;
        };
        RemoveRowEditor removeEditor = new RemoveRowEditor();
        filterEditor = new FieldPickerEditor();

        filterTable = new EnhancedNotesFilterTable(this, filterModel, removeEditor, fieldRenderer, removeRenderer);
        filterTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        filterTable.setRowHeight(28);
        filterTable.setFillsViewportHeight(false);
        filterTable.setShowGrid(true);
        filterTable.setGridColor(Color.decode("#dee2e6"));
        filterTable.setSelectionBackground(Color.decode("#e3f2fd"));
        filterTable.setSelectionForeground(Color.decode("#212529"));
        filterTable.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        filterTable.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        filterTable.getTableHeader().setForeground(MUTED);
        // Typing while a cell is focused passes keyboard focus to that cell's editor component, so
        // keystrokes reach the field picker's text field.
        filterTable.setSurrendersFocusOnKeystroke(true);

        filterTable.addMouseMotionListener(new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
                // Column 4 is the remove column, so the pointer turns into a hand only over the
                // cross; mouseExited below restores it when the pointer leaves the table.
                filterTable.setCursor(filterTable.columnAtPoint(e.getPoint()) == 4
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
        });
        filterTable.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                filterTable.setCursor(Cursor.getDefaultCursor());
            }
        });

        // The column indexes follow FilterTableModel's headers: '#', Field, Operator, Value and
        // the unnamed remove column. The first and last columns are held narrow by their min and
        // max widths.
        TableColumnModel fcm = filterTable.getColumnModel();
        fcm.getColumn(0).setPreferredWidth(32);
        fcm.getColumn(0).setMaxWidth(40);
        fcm.getColumn(0).setMinWidth(30);
        fcm.getColumn(1).setPreferredWidth(190);
        fcm.getColumn(2).setPreferredWidth(110);
        fcm.getColumn(3).setPreferredWidth(140);
        fcm.getColumn(4).setPreferredWidth(38);
        fcm.getColumn(4).setMaxWidth(50);
        fcm.getColumn(4).setMinWidth(30);

        JScrollPane fcJsp = new JScrollPane(filterTable);
        fcJsp.setAlignmentX(LEFT_ALIGNMENT);
        // The fixed 130-pixel height shows about four rows at the 28-pixel row height; more rows
        // scroll inside this pane.
        fcJsp.setPreferredSize(new Dimension(0, 130));
        fcJsp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        fcJsp.getVerticalScrollBar().setUnitIncrement(20);

        filterLogicPanel = new JPanel();
        filterLogicPanel.setLayout(new BoxLayout(filterLogicPanel, BoxLayout.Y_AXIS));
        filterLogicPanel.setOpaque(false);
        filterLogicPanel.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicPanel.setVisible(false);
        JLabel filterLabel = new JLabel("Filter Logic:");
        filterLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        filterLabel.setForeground(Color.decode("#212529"));
        filterLabel.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicField = new JTextField();
        filterLogicField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        filterLogicField.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        JLabel ex = new JLabel("Example: (1 AND 2) OR 3   (leave blank to AND all conditions)");
        ex.setFont(new Font("Tahoma", Font.PLAIN, 13));
        ex.setForeground(MUTED);
        ex.setAlignmentX(LEFT_ALIGNMENT);
        filterLogicPanel.add(Box.createVerticalStrut(6));
        filterLogicPanel.add(filterLabel);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(filterLogicField);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(ex);

        // The logic field only matters with two or more rows, so it appears from the second row
        // onward; runExport also ignores its text when there is a single row. Layout is refreshed
        // only when the visibility actually flips.
        filterModel.addTableModelListener(e -> {
            boolean vis = filterModel.getRowCount() > 1;
            if (filterLogicPanel.isVisible() != vis) {
                filterLogicPanel.setVisible(vis);
                filterLogicPanel.revalidate();
                filterLogicPanel.repaint();
            }
        });

        JPanel filtersPanel = createSection("Add Filters");
        StyledButton addRowBtn = new StyledButton("+ Add Filter", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        addRowBtn.setPreferredSize(new Dimension(110, 28));
        addRowBtn.setMaximumSize(new Dimension(110, 28));
        addRowBtn.setAlignmentX(LEFT_ALIGNMENT);
        // Appends a blank row (no field, Equals, empty value) and scrolls it into view. runExport
        // skips such a row when building the WHERE clause until it has both a field and a value.
        addRowBtn.addActionListener(e -> {
            filterModel.rows.add(new FilterRow());
            int newRow = filterModel.rows.size() - 1;
            filterModel.fireTableRowsInserted(newRow, newRow);
            int lastRow = filterModel.getRowCount() - 1;
            filterTable.scrollRectToVisible(filterTable.getCellRect(lastRow, 0, true));
        });
        filtersPanel.add(addRowBtn);
        filtersPanel.add(Box.createVerticalStrut(6));
        filtersPanel.add(fcJsp);
        filtersPanel.add(filterLogicPanel);
        filterPanel = filtersPanel;
        // The section starts enabled because Specific Object is preselected. runExport reads this
        // enabled state to decide whether the filters and the filter logic apply at all.
        setEnabledRecursive(filterPanel, specificObjectButton.isSelected());
        right.add(filtersPanel);
        right.add(Box.createVerticalStrut(6));

        // ── Export Schedule ──────────────────────────────────────────────────────
        JPanel schedulePanel = createSection("Export Schedule");
        runNowButton = new JRadioButton("Run immediately", true);
        scheduleButton = new JRadioButton("Schedule Export");
        for (JRadioButton rb : new JRadioButton[]{runNowButton, scheduleButton}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup runGroup = new ButtonGroup();
        runGroup.add(runNowButton);
        runGroup.add(scheduleButton);
        JPanel schedRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        schedRadioRow.setOpaque(false);
        schedRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        schedRadioRow.add(runNowButton);
        schedRadioRow.add(scheduleButton);
        schedulePanel.add(schedRadioRow);
        right.add(schedulePanel);
        right.add(Box.createVerticalStrut(6));

        // Schedule Via
        builderButton = new JRadioButton("Schedule Builder", true);
        cronButton = new JRadioButton("Cron Expression");
        for (JRadioButton rb : new JRadioButton[]{builderButton, cronButton}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup scheduleViaGroup = new ButtonGroup();
        scheduleViaGroup.add(builderButton);
        scheduleViaGroup.add(cronButton);
        scheduleViaPanel = createSection("Schedule Via");
        JPanel viaRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        viaRadioRow.setOpaque(false);
        viaRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        viaRadioRow.add(builderButton);
        viaRadioRow.add(cronButton);
        scheduleViaPanel.add(viaRadioRow);

        // Builder panel
        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false);
        builderPanel.setAlignmentX(LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

        // runExport maps these labels to ScheduleType by exact text. "One-time" matches no case
        // there, so it takes the ONE_TIME default.
        frequencyCombo = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        frequencyCombo.setAlignmentX(LEFT_ALIGNMENT);
        frequencyCombo.setPreferredSize(new Dimension(130, 32));
        frequencyCombo.setMaximumSize(new Dimension(130, 32));

        // Hour 0 to 23, defaulting to 8, and minute 0 to 59. runExport formats them into the job's
        // HH:mm schedule time.
        hourSpinner = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        minuteSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        for (JSpinner sp : new JSpinner[]{hourSpinner, minuteSpinner}) {
            sp.setFont(new Font("Tahoma", Font.PLAIN, 15));
            sp.setPreferredSize(new Dimension(52, 32));
            sp.setMaximumSize(new Dimension(52, 32));
            JTextField tf = ((JSpinner.DefaultEditor) sp.getEditor()).getTextField();
            tf.setHorizontalAlignment(JTextField.CENTER);
        }
        JLabel lblAt = new JLabel("at");
        lblAt.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JLabel lblColon = new JLabel(":");
        lblColon.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel timeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        timeRow.setOpaque(false);
        timeRow.setAlignmentX(LEFT_ALIGNMENT);
        timeRow.add(frequencyCombo);
        timeRow.add(lblAt);
        timeRow.add(hourSpinner);
        timeRow.add(lblColon);
        timeRow.add(minuteSpinner);
        builderPanel.add(timeRow);

        // SpinnerDateModel starts at the current date and time. The editor shows only the day, but
        // runExport stores the full value as the job's scheduledAt Instant.
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        startDateSpinner.setEditor(new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd"));
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 32));
        startDateSpinner.setMaximumSize(new Dimension(150, 32));
        JLabel lblStart = new JLabel("Start:");
        lblStart.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false);
        startRow.setAlignmentX(LEFT_ALIGNMENT);
        startRow.add(lblStart);
        startRow.add(startDateSpinner);
        builderPanel.add(startRow);

        String[] dayNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        weekdayChecks = new JCheckBox[7];
        daysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        daysPanel.setOpaque(false);
        daysPanel.setAlignmentX(LEFT_ALIGNMENT);
        JLabel lblDays = new JLabel("Days:");
        lblDays.setFont(new Font("Tahoma", Font.PLAIN, 15));
        daysPanel.add(lblDays);
        for (int i = 0; i < 7; i++) {
            // Monday to Friday start checked, at indexes 0 to 4. runExport stores index i as day
            // number i + 1, so Monday is 1 and Sunday is 7.
            weekdayChecks[i] = new JCheckBox(dayNames[i], i < 5);
            weekdayChecks[i].setOpaque(false);
            weekdayChecks[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            daysPanel.add(weekdayChecks[i]);
        }
        daysPanel.setVisible(false);
        builderPanel.add(daysPanel);

        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        dayOfMonthSpinner.setMaximumSize(new Dimension(60, 32));
        JLabel lblDayOf = new JLabel("Day of month:");
        lblDayOf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        monthDayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        monthDayPanel.setOpaque(false);
        monthDayPanel.setAlignmentX(LEFT_ALIGNMENT);
        monthDayPanel.add(lblDayOf);
        monthDayPanel.add(dayOfMonthSpinner);
        monthDayPanel.setVisible(false);
        builderPanel.add(monthDayPanel);

        // The weekday boxes appear for Weekly and Bi-weekly, the day-of-month spinner only for
        // Monthly; every other frequency hides both.
        frequencyCombo.addActionListener(e -> {
            String freq = (String) frequencyCombo.getSelectedItem();
            boolean weekly = "Weekly".equals(freq) || "Bi-weekly".equals(freq);
            boolean monthly = "Monthly".equals(freq);
            daysPanel.setVisible(weekly);
            monthDayPanel.setVisible(monthly);
        });

        scheduleViaPanel.add(builderPanel);

        // Cron panel
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false);
        cronPanel.setAlignmentX(LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        cronPanel.setVisible(false);

        // The default means minute 0, hour 8, any day of the month, any month, Monday to Friday.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronFmt = new JLabel("Format:  minute  hour  day  month  weekday");
        cronFmt.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronFmt.setForeground(MUTED);
        cronFmt.setAlignmentX(LEFT_ALIGNMENT);

        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(LEFT_ALIGNMENT);

        StyledButton cronValidateBtn = new StyledButton("Validate", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        cronValidateBtn.setPreferredSize(new Dimension(90, 30));
        // Checks the shape of the expression only. It must have exactly five whitespace-separated
        // fields, and each field goes to validateCronField with its own range and name aliases.
        // The first failing field ends the loop, and its message is shown on the status label.
        cronValidateBtn.addActionListener(e -> {
            String expr = cronField.getText().trim();
            String err = (expr == null || expr.isBlank()) ? "Expression is empty." : null;
            if (err == null) {
                String[] parts = expr.trim().split("\\s+");
                if (parts.length != 5) {
                    err = "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";
                } else {
                    // For "0 8 * * MON-FRI" the five fields are checked against minute 0–59, hour
                    // 0–23, day 1–31, month 1–12 and weekday 0–7. MON and FRI match weekday
                    // aliases, and the range 0–7 accepts both 0 and 7.
                    int[][] ranges = {{0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};
                    String[] names = {"minute", "hour", "day", "month", "weekday"};
                    String[][] aliases = {null, null, null,
                            new String[]{"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"},
                            new String[]{"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"}};
                    for (int i = 0; i < 5; i++) {
                        String fe = validateCronField(parts[i], ranges[i][0], ranges[i][1], aliases[i]);
                        if (fe != null) {
                            err = "Field '" + names[i] + "': " + fe;
                            break;
                        }
                    }
                }
            }
            if (err == null) {
                cronStatusLabel.setOpaque(false);
                cronStatusLabel.setForeground(Color.decode("#28a745"));
                cronStatusLabel.setText("✓ Valid cron expression");
            } else {
                // The label is made opaque only for errors so the red background paints; the
                // success branch turns opacity off again, so a later valid result shows no red
                // band.
                cronStatusLabel.setOpaque(true);
                cronStatusLabel.setBackground(RED);
                cronStatusLabel.setForeground(Color.WHITE);
                cronStatusLabel.setText("✗ " + err);
            }
        });
        JLabel helpLabel = new JLabel("<html><a href='#'>Need Help?</a></html>");
        helpLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        helpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        helpLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(EnhancedNotesExportPanel.this),
                        "Use standard 5-field cron: minute hour day month weekday\n"
                                + "Example: 0 8 * * MON-FRI   (weekdays at 8:00 AM)",
                        "Cron Expression Help", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        JPanel cronHelpRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronHelpRow.setOpaque(false);
        cronHelpRow.setAlignmentX(LEFT_ALIGNMENT);
        cronHelpRow.add(helpLabel);
        cronHelpRow.add(cronValidateBtn);
        cronHelpRow.add(cronStatusLabel);

        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronFmt);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronHelpRow);
        scheduleViaPanel.add(cronPanel);

        // Only one of the builder and cron panels is visible at a time. runExport reads
        // cronButton, not panel visibility, to choose the schedule mode.
        builderButton.addActionListener(e -> {
            cronPanel.setVisible(false);
            builderPanel.setVisible(true);
        });
        cronButton.addActionListener(e -> {
            builderPanel.setVisible(false);
            cronPanel.setVisible(true);
        });
        // Choosing Schedule Export enables the schedule options and job name and swaps the visible
        // action button; Run immediately reverses all three.
        scheduleButton.addActionListener(e -> {
            setEnabledRecursive(scheduleViaPanel, true);
            updateExportButtons();
        });
        runNowButton.addActionListener(e -> {
            setEnabledRecursive(scheduleViaPanel, false);
            updateExportButtons();
        });
        // Run immediately is preselected, so the schedule options start disabled, to match it.
        setEnabledRecursive(scheduleViaPanel, false);
        right.add(scheduleViaPanel);
        right.add(Box.createVerticalStrut(6));

        // Job Name
        jobNamePanel = createSection("Job Name");
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        // Paints a placeholder hint while the field is empty and unfocused
        jobNameField = new JTextField() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(MUTED);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString("Job name (required for scheduled export)", getInsets().left + 4,
                            (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        jobNameField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);
        // The job name starts disabled and is enabled only with Schedule Export through
        // updateExportButtons.
        setEnabledRecursive(jobNamePanel, false);
        right.add(jobNamePanel);
        right.add(Box.createVerticalStrut(6));

        // Mapping
        JPanel mappingPanel = createSection("Mapping File");
        mappingCheck = new JCheckBox("Generate mapping CSV after export", true);
        mappingCheck.setOpaque(false);
        mappingCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Unticking clears both picked field lists and resets the button captions. Each picker
        // button is enabled only when mapping is on and its full field list has loaded.
        mappingCheck.addItemListener(e -> {
            boolean on = mappingCheck.isSelected();
            if (!on) {
                selectedParentFields.clear();
                selectedContentNoteFields.clear();
                updateParentFieldsButtonText();
                updateContentFieldsButtonText();
            }
            parentFieldsButton.setEnabled(on && !parentFields.isEmpty());
            contentNoteFieldsButton.setEnabled(on && !contentNoteFields.isEmpty());
        });

        parentFieldsButton = new JButton("Choose Parent Object Fields");
        parentFieldsButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        parentFieldsButton.setEnabled(false);
        parentFieldsButton.setAlignmentX(LEFT_ALIGNMENT);
        parentFieldsButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        // showFieldPicker returns null on Cancel or window close, which leaves the current picks
        // untouched. OK replaces them, even with an empty list.
        parentFieldsButton.addActionListener(e -> {
            List<FieldInfo> chosen = showFieldPicker("Select Parent Object Fields", parentFields, selectedParentFields);
            if (chosen != null) {
                selectedParentFields.clear();
                selectedParentFields.addAll(chosen);
                updateParentFieldsButtonText();
            }
        });

        contentNoteFieldsButton = new JButton("Choose ContentNote Fields");
        contentNoteFieldsButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        contentNoteFieldsButton.setEnabled(false);
        contentNoteFieldsButton.setAlignmentX(LEFT_ALIGNMENT);
        contentNoteFieldsButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        contentNoteFieldsButton.addActionListener(e -> {
            List<FieldInfo> chosen = showFieldPicker("Select ContentNote Fields", contentNoteFields, selectedContentNoteFields);
            if (chosen != null) {
                selectedContentNoteFields.clear();
                selectedContentNoteFields.addAll(chosen);
                updateContentFieldsButtonText();
            }
        });

        mappingPanel.add(mappingCheck);
        mappingPanel.add(Box.createVerticalStrut(4));
        mappingPanel.add(parentFieldsButton);
        mappingPanel.add(Box.createVerticalStrut(4));
        mappingPanel.add(contentNoteFieldsButton);
        right.add(mappingPanel);
        right.add(Box.createVerticalStrut(6));

        // Button row
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(LEFT_ALIGNMENT);
        btnRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        exportNowButton = new StyledButton("Export Enhanced Notes", StyledButton.ButtonStyle.PRIMARY);
        scheduleSaveButton = new StyledButton("Schedule Export", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        // Both buttons go through runExport; true forces the save-a-job branch.
        exportNowButton.addActionListener(e -> runExport(false));
        scheduleSaveButton.addActionListener(e -> runExport(true));
        exportNowButton.setPreferredSize(new Dimension(200, 40));
        scheduleSaveButton.setPreferredSize(new Dimension(170, 40));
        // Hidden until Schedule Export is chosen; updateExportButtons shows exactly one of the two
        // buttons.
        scheduleSaveButton.setVisible(false);
        btnRow.add(scheduleSaveButton);
        btnRow.add(exportNowButton);
        right.add(btnRow);

        // ── Layout ────────────────────────────────────────────────────────────────
        JPanel splitContent = new JPanel(new GridBagLayout());
        splitContent.setOpaque(false);
        // One row, filled both ways with full vertical weight. The left cell has a 6-pixel right
        // inset and the right cell a 6-pixel left inset, so the columns are 12 pixels apart.
        GridBagConstraints cc = new GridBagConstraints();
        cc.fill = GridBagConstraints.BOTH;
        cc.gridy = 0;
        cc.weighty = 1.0;

        cc.gridx = 0;
        cc.weightx = 0.40;
        cc.insets = new Insets(0, 0, 0, 6);
        splitContent.add(left, cc);
        cc.gridx = 1;
        cc.weightx = 0.60;
        cc.insets = new Insets(0, 6, 0, 0);
        splitContent.add(right, cc);

        JScrollPane bodyScroll = new JScrollPane(splitContent,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        bodyScroll.setOpaque(false);
        bodyScroll.getViewport().setOpaque(false);
        bodyScroll.setBorder(null);
        bodyScroll.getVerticalScrollBar().setUnitIncrement(20);
        add(bodyScroll, BorderLayout.CENTER);

        // Load object names in background
        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                return client.listSObjects();
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread and replaces the whole object list, then
                    // refilters it with the current search text. A failure shows the root cause
                    // and leaves the list empty.
                    allObjectNames = get();
                    applyParentFilter();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(EnhancedNotesExportPanel.this, "Could not load objects:\n" + FileUtils.rootMessage(ex),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();

        // Pre-load ContentNote fields for the field-picker dialogs
        if (contentNoteFieldsButton != null) {
            // The ContentNote picker stays disabled with a loading caption until fetchFields
            // returns. On success it is enabled only if the mapping box is still ticked; on
            // failure the caption says so and the button stays disabled.
            contentNoteFieldsButton.setEnabled(false);
            contentNoteFieldsButton.setText("Loading ContentNote fields…");
            new SwingWorker<List<FieldInfo>, Void>() {
                @Override
                protected List<FieldInfo> doInBackground() throws Exception {
                    return fetchFields("ContentNote");
                }

                @Override
                protected void done() {
                    try {
                        List<FieldInfo> cf = get();
                        contentNoteFields.clear();
                        contentNoteFields.addAll(cf);
                        selectedContentNoteFields.clear();
                        contentNoteFieldsButton.setEnabled(mappingCheck.isSelected());
                        updateContentFieldsButtonText();
                    } catch (Exception ex) {
                        contentNoteFieldsButton.setText("Failed to load ContentNote fields");
                    }
                }
            }.execute();
        }
    }

    // ── Public accessor ────────────────────────────────────────────────────────────────
    public void setOutputDirectory(String dir) {
        // Sets the field text only; the Browse listeners are not called from here.
        if (outputDirField != null) outputDirField.setText(dir);
    }

    // ── FieldInfo ──────────────────────────────────────────────────────────────────────
    static final class FieldInfo {
        /**
         * An immutable description of one describe field. fieldType is lower-cased by the loaders,
         * and pickListValues holds only active values.
         */
        final String label;
        final String apiName;
        final String fieldType;
        final List<String> pickListValues;

        FieldInfo(String label, String apiName, String fieldType, List<String> pickListValues) {
            this.label = label;
            this.apiName = apiName;
            this.fieldType = fieldType;
            this.pickListValues = pickListValues;
        }

        /**
         * For example, label "Account Name" with API name "Name" gives "Account Name (Name)". The
         * renderers show this text, and the search boxes match against it.
         */
        String displayName() {
            return label + " (" + apiName + ")";
        }

        @Override
        public String toString() {
            return displayName();
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashing use the API name only, so two FieldInfo objects with different
            // labels but the same name are equal. JList.setSelectedValue relies on this when it
            // preselects a field.
            return o instanceof FieldInfo && apiName.equals(((FieldInfo) o).apiName);
        }

        @Override
        public int hashCode() {
            return apiName.hashCode();
        }

        /**
         * The first operator in each list becomes the default when setValueAt assigns a field.
         * Types not listed here, such as string or email, get the text operators. The matching is
         * case-sensitive, so it expects the lower-cased types the loaders produce.
         */
        static List<String> operatorsForType(String type) {
            return switch (type) {
                case "boolean" -> List.of("Equals");
                case "date", "datetime" ->
                        List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "int", "double", "currency", "percent" ->
                        List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "picklist" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                case "multipicklist" -> List.of("INCLUDES", "EXCLUDES");
                case "reference", "id" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                default -> List.of("Equals", "Not Equals", "Contains", "Does Not Contain", "Starts With");
            };
        }
    }

    // ── FilterRow ──────────────────────────────────────────────────────────────────────
    static final class FilterRow {
        /**
         * New rows start with no field, the Equals operator and an empty value, so runExport skips
         * them until they are filled in.
         */
        FieldInfo field = null;
        String operator = "Equals";
        String value = "";
    }

    // ── FilterTableModel ───────────────────────────────────────────────────────────────
    final class FilterTableModel extends AbstractTableModel {
        private static final String[] COLS = {"#", "Field", "Operator", "Value", ""};
        /**
         * runExport and the add button read and change this list directly, then fire the model
         * events themselves.
         */
        final List<FilterRow> rows = new ArrayList<>();

        /**
         * Out-of-range indexes are ignored. fireTableDataChanged renumbers the '#' column and
         * wakes the listener that shows or hides the logic field. Removing a row shifts the
         * numbers of later rows, so filter-logic numbers then point at different rows.
         */
        void removeRow(int i) {
            if (i >= 0 && i < rows.size()) {
                rows.remove(i);
                fireTableDataChanged();
            }
        }

        FilterRow getRow(int i) {
            return rows.get(i);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLS.length;
        }

        @Override
        public String getColumnName(int c) {
            return COLS[c];
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            // The '#' column is read-only. The remove column counts as editable so that
            // RemoveRowEditor receives the click.
            return c != 0;
        }

        @Override
        public Object getValueAt(int r, int c) {
            FilterRow fr = rows.get(r);
            return switch (c) {
                // The number is one-based, so it matches what the filter logic and
                // validateFilterLogic count.
                case 0 -> r + 1;
                case 1 -> fr.field;
                case 2 -> fr.operator;
                case 3 -> fr.value;
                case 4 -> "×";
                default -> null;
            };
        }

        @Override
        public void setValueAt(Object val, int r, int c) {
            FilterRow fr = rows.get(r);
            switch (c) {
                case 1 -> {
                    // Choosing a field resets the operator to the first one allowed for its type
                    // and clears the value, then refreshes the whole row, since three cells
                    // changed. A value that is not a FieldInfo leaves the row as it was, and only
                    // the single-cell update below fires.
                    if (val instanceof FieldInfo fi) {
                        fr.field = fi;
                        List<String> ops = FieldInfo.operatorsForType(fi != null ? fi.fieldType : "string");
                        fr.operator = ops.isEmpty() ? "Equals" : ops.get(0);
                        fr.value = "";
                        fireTableRowsUpdated(r, r);
                        return;
                    }
                }
                // A null operator is stored as "="; runExport's operator switch has no case for
                // it, so it passes through unchanged into the clause.
                case 2 -> fr.operator = val != null ? val.toString() : "=";
                case 3 -> fr.value = val != null ? val.toString() : "";
            }
            fireTableCellUpdated(r, c);
        }
    }

    // ── FieldPickerEditor ──────────────────────────────────────────────────────────────
    final class FieldPickerEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * The editor is a text field with a popup list under it. Typing narrows the list, and the
         * value returned to the table is the last FieldInfo picked, never the typed text.
         */
        private final JTextField textField = new JTextField();

        final DefaultListModel<FieldInfo> listModel = new DefaultListModel<>();
        final JList<FieldInfo> list = new JList<>(listModel);
        final JPopupMenu popup = new JPopupMenu();
        private List<FieldInfo> allItems = new ArrayList<>();
        private FieldInfo selectedItem;

        FieldPickerEditor() {
            textField.setFont(new Font("Tahoma", Font.PLAIN, 15));
            textField.setBorder(new EmptyBorder(2, 4, 2, 4));
            list.setFont(new Font("Tahoma", Font.PLAIN, 15));
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> l, Object value, int i, boolean sel, boolean foc) {
                    super.getListCellRendererComponent(l, value, i, sel, foc);
                    setText(value instanceof FieldInfo fi ? fi.displayName() : "");
                    setFont(new Font("Tahoma", Font.PLAIN, 15));
                    return this;
                }
            });
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(320, 200));
            sp.setBorder(null);
            sp.getVerticalScrollBar().setUnitIncrement(20);
            popup.setBorder(new LineBorder(Color.decode("#dee2e6")));
            popup.add(sp);
            // Filtering is deferred with invokeLater so it runs after the document event has been
            // delivered, and it reads the settled text.
            textField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    SwingUtilities.invokeLater(FieldPickerEditor.this::filterItems);
                }

                public void removeUpdate(DocumentEvent e) {
                    SwingUtilities.invokeLater(FieldPickerEditor.this::filterItems);
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
            textField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Escape hides the popup and cancels the edit. Down moves focus into the list
                    // and selects the first entry if nothing is selected. Enter takes the
                    // highlighted entry, or the first match when none is highlighted.
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popup.setVisible(false);
                        fireEditingCanceled();
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        list.requestFocusInWindow();
                        if (list.getSelectedIndex() < 0 && !listModel.isEmpty()) list.setSelectedIndex(0);
                    } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        selectItem(list.getSelectedIndex() >= 0 ? list.getSelectedValue() : (listModel.isEmpty() ? null : listModel.getElementAt(0)));
                    }
                }
            });
            list.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Inside the list, Enter commits the highlighted field and Escape cancels, the
                    // same as in the text field.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) selectItem(list.getSelectedValue());
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        popup.setVisible(false);
                        fireEditingCanceled();
                    }
                }
            });
            list.addMouseListener(new MouseAdapter() {
                // A single click commits the clicked field at once; no double click is needed.
                public void mouseClicked(MouseEvent e) {
                    selectItem(list.getSelectedValue());
                }
            });
        }

        void filterItems() {
            // Matching is a case-insensitive substring test on displayName. For example, "own"
            // keeps any field whose label or API name contains "Own". An empty query restores the
            // full list.
            String txt = textField.getText().trim().toLowerCase();
            listModel.clear();
            allItems.stream()
                    .filter(fi -> txt.isEmpty() || fi.displayName().toLowerCase().contains(txt))
                    .forEach(listModel::addElement);
            if (!popup.isVisible() && textField.isShowing())
                popup.show(textField, 0, textField.getHeight());
        }

        /**
         * A null choice is ignored, so Enter on an empty list leaves editing open.
         */
        void selectItem(FieldInfo fi) {
            if (fi == null) return;
            selectedItem = fi;
            textField.setText(fi.displayName());
            popup.setVisible(false);
            fireEditingStopped();
        }

        /**
         * The items are copied, so later changes to the caller's list do not affect the choices.
         * The pre-selected field is shown as text and highlighted in the list.
         */
        void setItems(List<FieldInfo> items, FieldInfo selected) {
            allItems = new ArrayList<>(items);
            selectedItem = selected;
            listModel.clear();
            items.forEach(listModel::addElement);
            textField.setText(selected != null ? selected.displayName() : "");
            list.clearSelection();
            if (selected != null) list.setSelectedValue(selected, true);
        }

        @Override
        public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
            // The text field is placed in the table only after this method returns. Showing the
            // popup and taking focus are therefore deferred, and the isShowing check skips them if
            // editing has already ended.
            SwingUtilities.invokeLater(() -> {
                if (textField.isShowing()) {
                    popup.show(textField, 0, textField.getHeight());
                    textField.selectAll();
                    textField.requestFocusInWindow();
                }
            });
            return textField;
        }

        @Override
        public Object getCellEditorValue() {
            // Typed text alone never changes the result; only selectItem or setItems do.
            return selectedItem;
        }

        @Override
        public boolean stopCellEditing() {
            // Both stop and cancel hide the popup first, so it never stays on screen after the
            // editor is removed.
            popup.setVisible(false);
            return super.stopCellEditing();
        }

        @Override
        public void cancelCellEditing() {
            popup.setVisible(false);
            super.cancelCellEditing();
        }
    }

    // ── MultiValueCellEditor ───────────────────────────────────────────────────────────
    static final class MultiValueCellEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * Edits a value stored as options joined by semicolons. The button opens a modal
         * multi-select list, and only OK writes a new value back.
         */
        private final JButton btn;
        private final List<String> options;
        private final EnhancedNotesExportPanel panel;
        private String value = "";

        MultiValueCellEditor(List<String> options, EnhancedNotesExportPanel panel) {
            this.options = options;
            this.panel = panel;
            this.btn = new JButton("Select…");
            btn.setFont(new Font("Tahoma", Font.PLAIN, 15));
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(true);
            btn.setFocusPainted(false);
            btn.addActionListener(e -> {
                Frame frame = (Frame) SwingUtilities.getWindowAncestor(panel);
                JDialog dialog = new JDialog(frame, "Select Values", true);
                JList<String> jl = new JList<>(options.toArray(new String[0]));
                jl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                jl.setFont(new Font("Tahoma", Font.PLAIN, 15));
                // Existing picks are matched back to list indexes. For example, the value
                // "Hot;Cold" with options [Warm, Hot, Cold] selects indexes 1 and 2; values not
                // among the options are dropped.
                if (!value.isBlank()) {
                    Set<String> sel = new HashSet<>(Arrays.asList(value.split(";")));
                    List<Integer> idx = new ArrayList<>();
                    for (int i = 0; i < options.size(); i++)
                        if (sel.contains(options.get(i))) idx.add(i);
                    jl.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
                }
                JScrollPane sp = new JScrollPane(jl);
                sp.setPreferredSize(new Dimension(260, 200));
                JButton ok = new JButton("OK");
                JButton cancel = new JButton("Cancel");
                ok.addActionListener(ev -> {
                    // Joins the picks in list order, so the example above is stored as "Hot;Cold";
                    // an empty pick stores "" and the caption goes back to "Select…".
                    value = String.join(";", jl.getSelectedValuesList());
                    btn.setText(value.isBlank() ? "Select…" : value);
                    dialog.dispose();
                    fireEditingStopped();
                });
                cancel.addActionListener(ev -> {
                    dialog.dispose();
                    fireEditingCanceled();
                });
                JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
                bp.add(cancel);
                bp.add(ok);
                dialog.setLayout(new BorderLayout());
                dialog.add(sp, BorderLayout.CENTER);
                dialog.add(bp, BorderLayout.SOUTH);
                dialog.pack();
                dialog.setLocationRelativeTo(panel);
                dialog.setVisible(true);
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
            // Each edit starts from the cell's current value, so the dialog reopens with the last
            // saved picks.
            value = v != null ? v.toString() : "";
            btn.setText(value.isBlank() ? "Select…" : value);
            return btn;
        }

        @Override
        public Object getCellEditorValue() {
            return value;
        }
    }

    // ── RemoveRowEditor ────────────────────────────────────────────────────────────────
    final class RemoveRowEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * The row is captured when editing starts, because the click that removes the row arrives
         * later through the button.
         */
        private final JButton btn = new JButton("×");
        private int row;

        RemoveRowEditor() {
            btn.setForeground(Color.decode("#e53935"));
            btn.setFont(new Font("Tahoma", Font.BOLD, 14));
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btn.setHorizontalAlignment(SwingConstants.CENTER);
            btn.addActionListener(e -> {
                // The row index is copied and editing cancelled before the row is removed. The
                // table drops the editor while the index still names the clicked row, and no value
                // is written back.
                int r = row;
                fireEditingCanceled();
                filterModel.removeRow(r);
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
            this.row = r;
            return btn;
        }

        @Override
        public Object getCellEditorValue() {
            return null;
        }

        /**
         * Returning false keeps a click on the cross from changing the table's row selection.
         */
        @Override
        public boolean shouldSelectCell(EventObject e) {
            return false;
        }
    }

    // ── Object list filter ─────────────────────────────────────────────────────────────
    void applyParentFilter() {
        // Rebuilds the visible list from allObjectNames with a case-insensitive substring test; an
        // empty query shows every object. Clearing the model also clears the list selection.
        String q = parentSearchField != null ? parentSearchField.getText().trim().toLowerCase() : "";
        parentListModel.clear();
        allObjectNames.stream()
                .filter(o -> q.isEmpty() || o.toLowerCase().contains(q))
                .forEach(parentListModel::addElement);
    }

    // ── Load fields for filter builder ─────────────────────────────────────────────────
    private void loadParentFieldModel(String objectApiName) {
        // Blank names are ignored. Only the describe call runs in the background; the combo model
        // and the filter rows change in done on the event thread.
        if (objectApiName == null || objectApiName.isBlank()) return;
        new SwingWorker<List<FieldInfo>, Void>() {
            @Override
            protected List<FieldInfo> doInBackground() throws Exception {
                org.json.JSONArray fieldsArr = client.describeSObject(objectApiName).optJSONArray("fields");
                List<FieldInfo> result = new ArrayList<>();
                if (fieldsArr != null) {
                    for (int i = 0; i < fieldsArr.length(); i++) {
                        org.json.JSONObject fl = fieldsArr.getJSONObject(i);
                        String fieldType = fl.optString("type", "string").toLowerCase();
                        // These long-text, binary and composite types are left out of the filter
                        // fields. fetchFields, which feeds the mapping pickers, drops only base64.
                        boolean unsupported = "textarea".equals(fieldType) || "longtextarea".equals(fieldType)
                                || "richtextarea".equals(fieldType) || "base64".equals(fieldType)
                                || "anytype".equals(fieldType) || "complexvalue".equals(fieldType)
                                || "encryptedstring".equals(fieldType);
                        if (!unsupported) {
                            List<String> pv = new ArrayList<>();
                            org.json.JSONArray picklistArr = fl.optJSONArray("picklistValues");
                            if (picklistArr != null) {
                                for (int j = 0; j < picklistArr.length(); j++) {
                                    org.json.JSONObject pe = picklistArr.getJSONObject(j);
                                    // Only active picklist values are kept; an entry with no
                                    // "active" flag counts as active.
                                    if (pe.optBoolean("active", true)) pv.add(pe.optString("value", ""));
                                }
                            }
                            result.add(new FieldInfo(fl.optString("label", ""), fl.optString("name", ""), fieldType, pv));
                        }
                    }
                    // The list is sorted case-insensitively by label, so the picker lists fields
                    // alphabetically by their visible label, not by API name.
                    result.sort(Comparator.comparing(fi -> fi.label.toLowerCase()));
                }
                return result;
            }

            @Override
            protected void done() {
                try {
                    List<FieldInfo> fields = get();
                    parentFieldModel.removeAllElements();
                    fields.forEach(parentFieldModel::addElement);
                    // After a successful load every filter row is removed, one at a time from the
                    // front, since old rows point at the previous object's fields. Each removal
                    // fires its own table event.
                    if (filterModel != null) {
                        while (filterModel.getRowCount() > 0) filterModel.removeRow(0);
                    }
                } catch (Exception ex) {
                    parentFieldModel.removeAllElements();
                    // On failure the combo is emptied and the parent-fields button reports it; the
                    // filter rows stay as they were.
                    parentFieldsButton.setText("Failed to load fields");
                }
            }
        }.execute();
    }

    // ── Export ─────────────────────────────────────────────────────────────────────────
    private void runExport(boolean scheduled) {
        // Checks run in order: output folder, open cell edit, parent object, filter logic, then
        // job name for the save path. The first failure shows a dialog and returns before anything
        // is saved or written.
        String outputDir = outputDirField.getText().trim();
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.", "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Committing an open cell edit first makes sure a half-typed value or field is in
        // filterModel before the rows are read.
        if (filterTable != null) {
            TableCellEditor editor = filterTable.getCellEditor();
            if (editor != null) editor.stopCellEditing();
        }

        // A null parent object stands for All Objects, in both the saved job and collectNoteIds.
        String parentObject = null;
        if (specificObjectButton.isSelected()) {
            String sel = parentList.getSelectedValue();
            if (sel == null) {
                JOptionPane.showMessageDialog(this, "Please select a parent object from the list.", "Object Required", JOptionPane.WARNING_MESSAGE);
                parentList.requestFocusInWindow();
                return;
            }
            parentObject = SalesforceClient.extractApiName(sel);
        }

        // Validate filter logic if specific object
        if (filterPanel != null && filterPanel.isEnabled() && filterModel != null
                && filterModel.getRowCount() > 1 && filterLogicField != null) {
            // Filter logic is checked only when the filter section is enabled and has two or more
            // rows; a blank field means AND across all conditions. The row count is the upper
            // bound, so numbers refer to the '#' column, including rows later skipped for lacking
            // a field or value.
            String logic = filterLogicField.getText().trim();
            if (!logic.isEmpty()) {
                String err = validateFilterLogic(logic, filterModel.getRowCount());
                if (err != null) {
                    JOptionPane.showMessageDialog(this, "Invalid filter logic:\n\n" + err,
                            "Filter Logic Error", JOptionPane.ERROR_MESSAGE);
                    filterLogicField.requestFocusInWindow();
                    filterLogicField.selectAll();
                    return;
                }
            }
        }

        // Build WHERE-clause from filter table
        String filterCondition = "";
        if (filterPanel != null && filterPanel.isEnabled() && filterModel != null && filterModel.getRowCount() > 0) {
            List<String> parts = new ArrayList<>();
            List<Integer> partRows = new ArrayList<>(); // each part's row number, as the "#" column shows it
            // Iterates a read-only view, so the loop cannot change the rows it reads.
            for (FilterRow r : Collections.unmodifiableList(filterModel.rows)) {
                // Rows without a field or with a blank value add no clause and no number to
                // partRows.
                if (r.field == null || r.value == null || r.value.isBlank()) continue;
                String f = r.field.apiName;
                String op = r.operator != null ? r.operator : "Equals";
                String v = r.value;
                String ft = r.field.fieldType;
                // Maps the labels to query operators. IN, NOT IN, INCLUDES and EXCLUDES match no
                // case here and pass through unchanged.
                String sqlOp = switch (op) {
                    case "Equals" -> "=";
                    case "Not Equals" -> "!=";
                    case "Greater Than" -> ">";
                    case "Less Than" -> "<";
                    case "Greater or Equal" -> ">=";
                    case "Less or Equal" -> "<=";
                    case "Contains" -> "LIKE";
                    case "Does Not Contain" -> "NOT LIKE";
                    case "Starts With" -> "LIKE";
                    default -> op;
                };
                // Only the text-like operators get wildcards. For example, Contains "acme" becomes
                // %acme% and Starts With "Q1" becomes Q1%.
                String sqlVal = switch (op) {
                    case "Contains", "Does Not Contain" -> "%" + v + "%";
                    case "Starts With" -> v + "%";
                    default -> v;
                };
                String clause;
                switch (ft) {
                    // Boolean fields always compare with "=" and insert the value as typed, for
                    // example IsActive = true.
                    case "boolean" -> clause = f + " = " + v;
                    case "int", "double", "currency", "percent" -> clause = f + " " + sqlOp + " " + v;
                    // Numbers and dates are inserted without quotes, so a date must be typed in
                    // query form, such as 2020-01-31 for a date field.
                    case "date", "datetime" -> clause = f + " " + sqlOp + " " + v;
                    case "picklist" -> {
                        if ("IN".equals(op) || "NOT IN".equals(op)) {
                            // For example, "Hot; Warm" with IN gives Rating IN ('Hot', 'Warm').
                            // Each part is trimmed, and single quotes are escaped as \'.
                            String vals = Arrays.stream(v.split(";"))
                                    .map(x -> "'" + x.trim().replace("'", "\\'") + "'")
                                    .collect(Collectors.joining(", "));
                            clause = f + " " + op + " (" + vals + ")";
                        } else {
                            clause = f + " " + sqlOp + " '" + v.replace("'", "\\'") + "'";
                        }
                    }
                    case "multipicklist" -> {
                        String vals = Arrays.stream(v.split(";"))
                                .map(x -> "'" + x.trim().replace("'", "\\'") + "'")
                                .collect(Collectors.joining(", "));
                        // Multi-select picklists always use their INCLUDES or EXCLUDES operator
                        // with a value list, for example Tags__c INCLUDES ('a', 'b').
                        clause = f + " " + op + " (" + vals + ")";
                    }
                    case "id", "reference" -> {
                        if ("IN".equals(op) || "NOT IN".equals(op)) {
                            String vals = Arrays.stream(v.split(";"))
                                    .map(x -> "'" + x.trim().replace("'", "\\'") + "'")
                                    .collect(Collectors.joining(", "));
                            clause = f + " " + op + " (" + vals + ")";
                        } else {
                            clause = f + " " + sqlOp + " '" + v.replace("'", "\\'") + "'";
                        }
                    }
                    // The text default. Name with Contains "O'Neil" gives Name LIKE '%O\'Neil%'.
                    // Does Not Contain is written as NOT Name LIKE '%…%', with NOT placed before
                    // the field name.
                    default -> clause = ("NOT LIKE".equals(sqlOp) ? "NOT " + f + " LIKE" : f + " " + sqlOp) + " '" + sqlVal.replace("'", "\\'") + "'";
                }
                parts.add(clause);
                // FilterRow does not override equals, so indexOf finds this exact row object;
                // adding 1 gives the number shown in the '#' column.
                partRows.add(filterModel.rows.indexOf(r) + 1);
            }
            if (!parts.isEmpty()) {
                // With a single row the logic text is ignored, matching the hidden logic field.
                String logic = filterModel.getRowCount() > 1 ? filterLogicField.getText().trim() : "";
                if (logic.isEmpty()) {
                    // With no logic text, for example, two complete rows give "A = '1' AND B > 2".
                    filterCondition = String.join(" AND ", parts);
                } else {
                    // Substitute condition numbers in one pass so inserted clauses are not rescanned
                    Matcher matcher = Pattern.compile("\\b\\d+\\b").matcher(logic);
                    StringBuilder resolved = new StringBuilder();
                    while (matcher.find()) {
                        String number = matcher.group();
                        // Digit runs of ten or more characters are not parsed and become 0, which
                        // no one-based row number equals, so they stay as written.
                        int n = number.length() < 10 ? Integer.parseInt(number) : 0;
                        // For example, "(1 AND 2) OR 3" with three complete rows becomes "((c1)
                        // AND (c2)) OR (c3)". A number whose row was skipped stays as a bare
                        // number in the result.
                        String replacement = partRows.contains(n) ? "(" + parts.get(partRows.indexOf(n)) + ")" : number;
                        matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
                    }
                    matcher.appendTail(resolved);
                    filterCondition = resolved.toString();
                }
            }
        }

        // Either button can reach this branch: the schedule button always does, and the export
        // button does when Schedule Export is selected. The branch always returns without starting
        // an export.
        if (scheduled || scheduleButton.isSelected()) {
            String newJobName = jobNameField.getText().trim();
            if (newJobName.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Job Name is required before saving a scheduled job.",
                        "Job Name Required", JOptionPane.WARNING_MESSAGE);
                jobNameField.requestFocusInWindow();
                return;
            }
            // Names are compared case-insensitively, so "Daily Notes" collides with "daily notes".
            boolean nameTaken = scheduler.listJobs().stream()
                    .anyMatch(j -> newJobName.equalsIgnoreCase(j.jobName));
            if (nameTaken) {
                JOptionPane.showMessageDialog(this,
                        "A job named \"" + newJobName + "\" already exists.\nPlease choose a different name.",
                        "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                jobNameField.requestFocusInWindow();
                jobNameField.selectAll();
                return;
            }

            JobConfig job = new JobConfig();
            // A new random ID for every save, so saving the same settings twice under different
            // names makes two separate jobs.
            job.jobId = UUID.randomUUID().toString();
            job.connectionId = connectionId;
            job.jobType = JobConfig.JobType.ENHANCED_NOTES_DOWNLOAD;
            job.outputDirectory = outputDirField.getText().trim();
            String jn = jobNameField.getText().trim();
            job.jobName = jn.isEmpty()
                    ? "Enhanced Notes Export " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    : jn;
            // The object list and the filter are set only when present, so an All Objects job
            // leaves sobjectNames and filterSoql at JobConfig's defaults.
            if (parentObject != null) job.sobjectNames = List.of(parentObject);
            if (!filterCondition.isEmpty()) job.filterSoql = filterCondition;
            // Note Title maps to ORIGINAL naming. Grouping and folder mode are stored as the
            // controls stand, even when the folder radios are disabled.
            job.namingMode = recordIdButton.isSelected() ? JobConfig.NamingMode.RECORD_ID : JobConfig.NamingMode.ORIGINAL;
            job.groupByRecord = groupByParentCheck.isSelected();
            job.groupFolderMode = idFolderButton.isSelected() ? JobConfig.GroupFolderMode.BY_ID : JobConfig.GroupFolderMode.BY_NAME;
            job.incrementalMode = incrementalCheck.isSelected();

            if (scheduleButton.isSelected()) {
                if (cronButton.isSelected()) {
                    // Cron mode stores the expression as typed, paired with the ONE_TIME schedule
                    // type.
                    job.scheduleMode = JobConfig.ScheduleMode.CRON;
                    job.cronExpression = cronField.getText().trim();
                    job.scheduleType = JobConfig.ScheduleType.ONE_TIME;
                } else {
                    job.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                    String freq = (String) frequencyCombo.getSelectedItem();
                    job.scheduleType = switch (freq) {
                        case "Daily" -> JobConfig.ScheduleType.DAILY;
                        case "Weekly" -> JobConfig.ScheduleType.WEEKLY;
                        case "Bi-weekly" -> JobConfig.ScheduleType.BIWEEKLY;
                        case "Monthly" -> JobConfig.ScheduleType.MONTHLY;
                        case "Yearly" -> JobConfig.ScheduleType.YEARLY;
                        default -> JobConfig.ScheduleType.ONE_TIME;
                    };
                    // Zero-padded, so hour 8 and minute 5 give "08:05".
                    job.setScheduleTime(String.format("%02d:%02d", 
                    hourSpinner.getValue(), 
                    minuteSpinner.getValue()));
                    job.scheduledAt = ((Date) startDateSpinner.getValue()).toInstant();
                    if (job.scheduleType == JobConfig.ScheduleType.WEEKLY
                            || job.scheduleType == JobConfig.ScheduleType.BIWEEKLY) {
                        List<Integer> days = new ArrayList<>();
                        // Only checked boxes are stored. For example, Mon and Wed give [1, 3].
                        for (int i = 0; i < 7; i++) if (weekdayChecks[i].isSelected()) days.add(i + 1);
                        job.scheduleDaysOfWeek = days;
                    }
                    if (job.scheduleType == JobConfig.ScheduleType.MONTHLY) {
                        job.setScheduleDayOfMonth((Integer) dayOfMonthSpinner.getValue());
                    }
                }
            } else {
                // Reached only when the schedule button is used while Run immediately is selected;
                // the job is then stored with the IMMEDIATE type.
                job.scheduleType = JobConfig.ScheduleType.IMMEDIATE;
            }
            try {
                scheduler.saveJob(job);
                JOptionPane.showMessageDialog(this, "Job \"" + newJobName + "\" saved successfully!", "Saved", JOptionPane.INFORMATION_MESSAGE);
                // The name is cleared after a successful save, so an immediate second save asks
                // for a new name.
                jobNameField.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save job: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        // ── Immediate export ──────────────────────────────────────────────────────────
        final String pObj = parentObject;
        final String filter = filterCondition;
        final boolean genMapping = mappingCheck.isSelected();
        Path exportFolder;
        try {
            // Each run writes into a new timestamped subfolder of the chosen directory;
            // createDirectories also creates any missing parents.
            String folderTs = LocalDateTime.now().format(TS);
            String folderName = "Manual_Export_" + folderTs;
            exportFolder = Path.of(outputDir).resolve(folderName);
            Files.createDirectories(exportFolder);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not create export folder:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        ExportProgressDialog dlg = new ExportProgressDialog(
                (Frame) SwingUtilities.getWindowAncestor(this), "Exporting Enhanced Notes", "Notes");
        dlg.setOutputFolder(exportFolder.toString());

        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            // The counters belong to this worker and feed the progress dialog and the JobRun
            // record.
            private int exportedCount = 0;
            private int failedCount = 0;

            @Override
            protected Void doInBackground() throws Exception {
                // The run record is filled in as the export goes and is always saved in the
                // finally block, whatever the outcome.
                JobRun run = new JobRun();
                run.jobName = "Enhanced Notes Export";
                run.jobTypeName = "Enhanced Notes";
                run.source = "MANUAL";
                run.outputDirectory = exportFolder.toString();
                run.startedAt = Instant.now();
                run.status = JobRun.RunStatus.RUNNING;
                try {
                    // The allowance check comes before any query, so a refusal ends the run in the
                    // catch below with EXCEPTION status.
                    runner.assertExportAllowed();
                    dlg.appendLog("Fetching ContentNote records…");
                    Map<String, String> noteToParent = collectNoteIds(pObj, filter, dlg);
                    List<String> noteIds = new ArrayList<>(noteToParent.keySet());

                    // No matching notes is a successful run with zero counts; the finally block
                    // still saves it to history.
                    if (noteIds.isEmpty()) {
                        dlg.appendLog("No ContentNote records found matching the criteria.");
                        dlg.finish(0, 0, 0L);
                        run.status = JobRun.RunStatus.SUCCESS;
                        run.finishedAt = Instant.now();
                        return null;
                    }
                    dlg.appendLog("Found " + noteIds.size() + " ContentNote record(s). Downloading…");

                    // Notes go under a subfolder named after the parent object, or "ContentNote"
                    // when every note is exported.
                    String subFolder = pObj != null ? pObj : "ContentNote";
                    Path folderPath = exportFolder.resolve(subFolder);
                    Files.createDirectories(folderPath);

                    // IDs go into IN lists 200 at a time; for example, 450 IDs take three queries
                    // of 200, 200 and 50.
                    final int BATCH = 200;
                    // Parent record names for "Group notes by parent record" with Name folders (an ID stands in for a name)
                    Map<String, String> parentNames = new LinkedHashMap<>();
                    // Names are looked up only when there is a parent object, grouping is on and
                    // Name folders are chosen. LinkedHashSet drops parents shared by several notes
                    // while keeping their order.
                    if (pObj != null && groupByParentCheck.isSelected() && nameFolderButton.isSelected()) {
                        List<String> parentIds = new ArrayList<>(new LinkedHashSet<>(noteToParent.values()));
                        for (int p = 0; p < parentIds.size(); p += BATCH) {
                            String inP = parentIds.subList(p, Math.min(p + BATCH, parentIds.size())).stream()
                                    .map(pid -> "'" + pid + "'").collect(Collectors.joining(","));
                            // One failing batch ends the lookup for all remaining batches. Parents
                            // left without a name get their ID as folder name below.
                            try {
                                org.json.JSONArray named = client.query("SELECT Id, Name FROM " + pObj + " WHERE Id IN (" + inP + ")").optJSONArray("records");
                                for (int k = 0; named != null && k < named.length(); k++)
                                    parentNames.put(named.getJSONObject(k).optString("Id", ""), named.getJSONObject(k).optString("Name", ""));
                            } catch (Exception noName) { break; } // an object without a Name field: its records' IDs name the folders
                        }
                    }
                    for (int start = 0; start < noteIds.size(); start += BATCH) {
                        List<String> chunk = noteIds.subList(start, Math.min(start + BATCH, noteIds.size()));
                        String inClause = chunk.stream().map(id -> "'" + id + "'").collect(Collectors.joining(","));
                        // The note IDs in the IN list are the map's keys, which in parent mode are
                        // ContentDocumentId values from the link query.
                        String soql = "SELECT Id, Title, Content, CreatedDate FROM ContentNote WHERE Id IN (" + inClause + ")";
                        org.json.JSONArray records = client.query(soql).optJSONArray("records");
                        if (records != null) {
                            for (int i = 0; i < records.length(); i++) {
                                org.json.JSONObject r = records.getJSONObject(i);
                                String id = r.optString("Id", "unknown");
                                String title = r.optString("Title", "Untitled");
                                String b64 = r.optString("Content", "");
                                // Characters that file systems reject become underscores. For
                                // example, the title "Q1: Plan?" gives "Q1_ Plan_".
                                String baseName = (recordIdButton.isSelected() ? id : title)
                                        .replaceAll("[\\\\/:*?\"<>|]", "_");
                                // A title that is only spaces would leave an empty name, so the
                                // record ID is used instead.
                                if (baseName.isBlank()) baseName = id;
                                String parentId = noteToParent.get(id);
                                Path noteFolder = folderPath;
                                // Only notes with a known parent are grouped. In All Objects mode
                                // every parent is null, so all notes land directly in the
                                // subfolder.
                                if (groupByParentCheck.isSelected() && parentId != null) {
                                    String parentName = parentNames.getOrDefault(parentId, "");
                                    noteFolder = Files.createDirectories(folderPath.resolve(
                                            FileUtils.sanitizeFileName(parentName.isBlank() ? parentId : parentName)));
                                }
                                Path target = noteFolder.resolve(baseName + ".html");
                                // Existing files are never overwritten. "Plan.html" is followed by
                                // "Plan_1.html", then "Plan_2.html", and so on.
                                int dup = 1;
                                while (Files.exists(target))
                                    target = noteFolder.resolve(baseName + "_" + (dup++) + ".html");
                                try {
                                    // Credits are reserved before the bytes are fetched. A refusal
                                    // is caught below like any other per-note failure.
                                    runner.reserveCredits();
                                    byte[] fileBytes;
                                    // A Content value starting with "/" or "http" is downloaded as
                                    // a link; anything else is decoded as MIME Base64, which
                                    // tolerates line breaks.
                                    if (b64.startsWith("/") || b64.startsWith("http")) {
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        client.downloadFile(b64, baos, null);
                                        fileBytes = baos.toByteArray();
                                    } else {
                                        fileBytes = Base64.getMimeDecoder().decode(b64);
                                    }
                                    Files.write(target, fileBytes);
                                    exportedCount++;
                                } catch (Exception fe) {
                                    dlg.appendLog("ERROR writing " + title + ": " + fe.getMessage());
                                    failedCount++;
                                    // Any other per-note error is logged and counted, and the loop
                                    // goes on. A message naming the daily download limit aborts
                                    // the whole run instead.
                                    if (fe.getMessage() != null && fe.getMessage().contains("Daily download limit")) {
                                        throw fe;
                                    }
                                }
                            }
                            // Progress is logged once per batch. For example, 450 notes log 200 /
                            // 450, 400 / 450 and 450 / 450.
                            dlg.appendLog("Exported " + Math.min(start + BATCH, noteIds.size()) + " / " + noteIds.size());
                        }
                    }

                    // The CSV is built from noteToParent, so it lists every collected note,
                    // including those whose download failed.
                    if (genMapping) {
                        dlg.appendLog("Generating mapping CSV…");
                        writeMappingCsv(exportFolder, pObj, noteToParent);
                        dlg.appendLog("Mapping CSV written.");
                    }
                    run.successCount = exportedCount;
                    run.errorCount = failedCount;
                    run.totalFiles = exportedCount + failedCount;
                    // Any failed note makes the run PARTIAL; zero failures make it SUCCESS.
                    run.status = failedCount > 0 ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
                    run.finishedAt = Instant.now();
                    dlg.finish(exportedCount, failedCount, 0L);
                } catch (Exception ex) {
                    // The exception is recorded and rethrown, so done reports it through the
                    // dialog.
                    run.status = JobRun.RunStatus.EXCEPTION;
                    run.errorMessage = ex.getMessage();
                    run.finishedAt = Instant.now();
                    throw ex;
                } finally {
                    // A status still RUNNING here means the run ended by a path that set nothing,
                    // so it is recorded as EXCEPTION before the history save.
                    if (run.status == JobRun.RunStatus.RUNNING) {
                        run.status = JobRun.RunStatus.EXCEPTION;
                        run.finishedAt = Instant.now();
                    }
                    try {
                        scheduler.saveHistory(run);
                    } catch (Exception ex) {
                        // This runs on the worker thread, so the message dialog is handed to the
                        // event thread.
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(EnhancedNotesExportPanel.this,
                                "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // get rethrows a failure from doInBackground, and a cancelled worker throws too.
                // Either case ends the dialog through fail with the root message.
                try {
                    get();
                } catch (Exception e) {
                    dlg.fail(FileUtils.rootMessage(e));
                }
            }
        };
        // Cancelling interrupts the worker thread. The hook is set before the dialog is shown, so
        // it is in place from the first moment the user can cancel.
        dlg.cancelTask = () -> worker.cancel(true);
        dlg.setVisible(true);
        worker.execute();
    }

    /**
     * Collects ContentNote IDs. When parentObject is null, returns ALL ContentNote ids
     * (noteId → null parentId). When a parent is specified, filters by linked record.
     */
    Map<String, String> collectNoteIds(String parentObject, String filterCondition,
                                       ExportProgressDialog dlg) throws Exception {
        // Insertion order is kept, so the mapping CSV rows follow the order in which the queries
        // returned the notes.
        Map<String, String> result = new LinkedHashMap<>(); // noteId → parentId (null = unlinked)

        if (parentObject == null) {
            // Export every ContentNote, no parent link
            org.json.JSONArray all = client.query("SELECT Id FROM ContentNote").optJSONArray("records");
            if (all != null) {
                for (int i = 0; i < all.length(); i++)
                    result.put(all.getJSONObject(i).optString("Id", ""), null);
            }
            return result;
        }
        // Step 1 — get parent IDs matching filter
        String parentSoql = "SELECT Id FROM " + parentObject + (filterCondition.isEmpty() ? "" : " WHERE " + filterCondition);
        // The WHERE clause is the one runExport built, inserted as is; an empty condition selects
        // every record of the object.
        dlg.appendLog("Fetching " + parentObject + " record IDs…");
        org.json.JSONArray parentRecords = client.query(parentSoql).optJSONArray("records");
        // No parent records means an empty map, which runExport reports as "no notes found".
        if (parentRecords == null || parentRecords.length() == 0) return result;

        List<String> parentIds = new ArrayList<>();
        for (int i = 0; i < parentRecords.length(); i++) parentIds.add(parentRecords.getJSONObject(i).optString("Id", ""));

        dlg.appendLog("Found " + parentIds.size() + " parent records. Querying ContentDocumentLinks…");

        // Step 2 — link parent IDs to ContentDocument IDs
        final int BATCH = 200;
        for (int i = 0; i < parentIds.size(); i += BATCH) {
            List<String> chunk = parentIds.subList(i, Math.min(i + BATCH, parentIds.size()));
            String inClause = chunk.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));
            // The SNOTE file type keeps only notes among the linked documents, leaving out other
            // files attached to the same records.
            String linkSoql = "SELECT ContentDocumentId, LinkedEntityId FROM ContentDocumentLink "
                    + "WHERE LinkedEntityId IN (" + inClause + ") AND ContentDocument.FileType = 'SNOTE'";
            org.json.JSONArray links = client.query(linkSoql).optJSONArray("records");
            if (links == null) continue;
            for (int j = 0; j < links.length(); j++) {
                org.json.JSONObject link = links.getJSONObject(j);
                String docId = link.optString("ContentDocumentId", "");
                String entityId = link.optString("LinkedEntityId", "");
                // A note linked to several selected parents keeps the first link seen; later links
                // are ignored, so each note appears once.
                if (!docId.isBlank() && !result.containsKey(docId))
                    result.put(docId, entityId);
            }
        }
        return result;
    }

    void writeMappingCsv(Path folder, String parentObject, Map<String, String> noteToParent) throws Exception {
        // An empty map writes no file at all.
        if (noteToParent.isEmpty()) return;

        // Build parent field list
        List<FieldInfo> pFields = new ArrayList<>();
        if (parentObject != null) {
            // Parent field order: the user's picks, then every loaded field, then a fresh describe
            // without base64 fields if neither list has entries.
            List<FieldInfo> src = selectedParentFields.isEmpty() ? parentFields : selectedParentFields;
            if (!src.isEmpty()) {
                pFields.addAll(src);
            } else {
                org.json.JSONArray fieldsArr = client.describeSObject(parentObject).optJSONArray("fields");
                if (fieldsArr != null) {
                    for (int i = 0; i < fieldsArr.length(); i++) {
                        org.json.JSONObject fl = fieldsArr.getJSONObject(i);
                        if ("base64".equalsIgnoreCase(fl.optString("type", ""))) continue;
                        pFields.add(new FieldInfo(fl.optString("label", ""), fl.optString("name", ""), fl.optString("type", ""), List.of()));
                    }
                }
            }
        }

        // Build ContentNote field list (binary Content field excluded)
        List<FieldInfo> contentFields = new ArrayList<>();
        List<FieldInfo> cSrc = selectedContentNoteFields.isEmpty() ? contentNoteFields : selectedContentNoteFields;
        if (!cSrc.isEmpty()) {
            for (FieldInfo fi : cSrc) {
                // Content is dropped even if the user picked it, so the CSV never carries the note
                // body.
                if (!"base64".equalsIgnoreCase(fi.fieldType) && !"Content".equals(fi.apiName))
                    contentFields.add(fi);
            }
        } else {
            org.json.JSONArray cArr = client.describeSObject("ContentNote").optJSONArray("fields");
            if (cArr != null) {
                for (int i = 0; i < cArr.length(); i++) {
                    org.json.JSONObject fl = cArr.getJSONObject(i);
                    String t = fl.optString("type", "");
                    String n = fl.optString("name", "");
                    if ("base64".equalsIgnoreCase(t) || "Content".equals(n)) continue;
                    contentFields.add(new FieldInfo(fl.optString("label", ""), n, t, List.of()));
                }
            }
        }

        final int BATCH = 200;

        // Batch-fetch parent records — include Id + all mapped fields (deduplicated)
        LinkedHashSet<String> parentApiNames = new LinkedHashSet<>();
        // Id comes first, and the set drops a repeat. For example, picked fields Id and Name give
        // "Id, Name", not "Id, Id, Name".
        parentApiNames.add("Id");
        pFields.stream().map(fi -> fi.apiName).forEach(parentApiNames::add);
        Map<String, org.json.JSONObject> parentById = new LinkedHashMap<>();
        if (parentObject != null) {
            // Null parents from All Objects mode are filtered out, and duplicates are dropped
            // before batching.
            Set<String> parentIds = noteToParent.values().stream()
                    .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
            if (!parentIds.isEmpty()) {
                String pSelectJoin = String.join(", ", parentApiNames);
                List<String> parentIdList = new ArrayList<>(parentIds);
                for (int i = 0; i < parentIdList.size(); i += BATCH) {
                    List<String> chunk = parentIdList.subList(i, Math.min(i + BATCH, parentIdList.size()));
                    String inP = chunk.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));
                    String pSoql = "SELECT " + pSelectJoin + " FROM " + parentObject + " WHERE Id IN (" + inP + ")";
                    org.json.JSONArray pRecs = client.query(pSoql).optJSONArray("records");
                    if (pRecs != null) {
                        for (int k = 0; k < pRecs.length(); k++) {
                            org.json.JSONObject pr = pRecs.getJSONObject(k);
                            parentById.put(pr.optString("Id", ""), pr);
                        }
                    }
                }
            }
        }

        // Batch-fetch ContentNote records
        Map<String, org.json.JSONObject> noteById = new LinkedHashMap<>();
        // Id is always queried, so each returned record can be keyed by it; the Id column appears
        // in the CSV only if it is in the field list.
        LinkedHashSet<String> noteApiNames = new LinkedHashSet<>();
        noteApiNames.add("Id");
        contentFields.stream().map(fi -> fi.apiName).forEach(noteApiNames::add);
        String noteSelectJoin = String.join(", ", noteApiNames);
        List<String> noteIds = new ArrayList<>(noteToParent.keySet());
        for (int i = 0; i < noteIds.size(); i += BATCH) {
            List<String> chunk = noteIds.subList(i, Math.min(i + BATCH, noteIds.size()));
            String inC = chunk.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));
            String nSoql = "SELECT " + noteSelectJoin + " FROM ContentNote WHERE Id IN (" + inC + ")";
            org.json.JSONArray nRecs = client.query(nSoql).optJSONArray("records");
            if (nRecs != null) {
                for (int k = 0; k < nRecs.length(); k++) {
                    org.json.JSONObject nr = nRecs.getJSONObject(k);
                    noteById.put(nr.optString("Id", ""), nr);
                }
            }
        }

        // ── CSV generation ────────────────────────────────────────────────────────────
        StringBuilder sb = new StringBuilder();

        // Header: "ParentObjectName.fieldApiName" for parent fields, "ContentNote.fieldApiName" for note fields
        List<String> headers = new ArrayList<>();
        // For example, an Account parent with fields Name and Title gives the headers
        // "Account.Name,ContentNote.Title".
        if (parentObject != null)
            pFields.forEach(fi -> headers.add(parentObject + "." + fi.apiName));
        contentFields.forEach(fi -> headers.add("ContentNote." + fi.apiName));
        sb.append(headers.stream().map(this::csvEscape).collect(Collectors.joining(","))).append("\n");

        // Data rows  — one per ContentNote
        for (Map.Entry<String, String> e : noteToParent.entrySet()) {
            String noteId = e.getKey();
            String parentId = e.getValue();
            org.json.JSONObject note = noteById.get(noteId);
            // A note or parent missing from the query results gives empty cells, not a skipped
            // row.
            org.json.JSONObject pRec = parentId != null ? parentById.get(parentId) : null;

            List<String> cells = new ArrayList<>();
            if (parentObject != null) {
                for (FieldInfo fi : pFields)
                    cells.add(csvEscape(pRec != null ? pRec.optString(fi.apiName, "") : ""));
            }
            for (FieldInfo fi : contentFields)
                cells.add(csvEscape(note != null ? note.optString(fi.apiName, "") : ""));

            sb.append(String.join(",", cells)).append("\n");
        }

        // For example, mapping_Account_ContentNote.csv, or mapping_ContentNote.csv when there is
        // no parent object.
        String fileName = "mapping_" + (parentObject != null ? parentObject + "_" : "") + "ContentNote.csv";
        // Files.writeString creates the file, or truncates an existing one, and writes it as
        // UTF-8.
        Files.writeString(folder.resolve(fileName), sb.toString(), StandardCharsets.UTF_8);
    }

    private String csvEscape(String v) {
        // Values with commas, quotes or line breaks are quoted and their quotes doubled; for
        // example, say "hi" becomes "say ""hi""". Null and empty values both become an empty cell.
        if (v == null || v.isEmpty()) return "";
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r"))
            return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }

    // ── Async field loading ────────────────────────────────────────────────────────────
    private void loadParentFieldsAsync(String objectName) {
        // The button stays disabled with a loading caption until the describe returns. Old picks
        // are cleared on success, because they belonged to the previous object.
        if (parentFieldsButton == null) return;
        parentFieldsButton.setEnabled(false);
        parentFieldsButton.setText("Loading " + objectName + " fields…");
        new SwingWorker<List<FieldInfo>, Void>() {
            @Override
            protected List<FieldInfo> doInBackground() throws Exception {
                return fetchFields(objectName);
            }

            @Override
            protected void done() {
                try {
                    List<FieldInfo> loaded = get();
                    parentFields.clear();
                    parentFields.addAll(loaded);
                    selectedParentFields.clear();
                    // Enabled only if mapping is still on when loading finishes; on failure the
                    // button stays disabled with an error caption.
                    parentFieldsButton.setEnabled(mappingCheck.isSelected());
                    updateParentFieldsButtonText();
                } catch (Exception ex) {
                    parentFieldsButton.setText("Failed to load fields");
                }
            }
        }.execute();
    }

    /**
     * Runs on the calling thread, so the callers in this class invoke it from
     * SwingWorker.doInBackground. Only base64 fields are dropped, so long-text fields can still
     * appear in the mapping CSV.
     */
    List<FieldInfo> fetchFields(String objectName) throws Exception {
        org.json.JSONArray fieldsArr = client.describeSObject(objectName).optJSONArray("fields");
        List<FieldInfo> result = new ArrayList<>();
        if (fieldsArr != null) {
            for (int i = 0; i < fieldsArr.length(); i++) {
                org.json.JSONObject fl = fieldsArr.getJSONObject(i);
                String fieldType = fl.optString("type", "string").toLowerCase();
                if ("base64".equals(fieldType)) continue;
                List<String> pv = new ArrayList<>();
                org.json.JSONArray picklistArr = fl.optJSONArray("picklistValues");
                if (picklistArr != null) {
                    for (int j = 0; j < picklistArr.length(); j++) {
                        org.json.JSONObject pe = picklistArr.getJSONObject(j);
                        if (pe.optBoolean("active", true)) pv.add(pe.optString("value", ""));
                    }
                }
                result.add(new FieldInfo(fl.optString("label", ""), fl.optString("name", ""), fieldType, pv));
            }
            result.sort(Comparator.comparing(fi -> fi.label.toLowerCase()));
        }
        return result;
    }

    /**
     * For example, "Choose Account Fields (3 selected)". With no list selection, "Parent Object"
     * is used instead of a name.
     */
    void updateParentFieldsButtonText() {
        if (parentFieldsButton == null) return;
        String sel = parentList.getSelectedValue();
        String objName = sel != null ? SalesforceClient.extractApiName(sel) : "Parent Object";
        int count = selectedParentFields.size();
        parentFieldsButton.setText("Choose " + objName + " Fields" + (count > 0 ? " (" + count + " selected)" : ""));
    }

    void updateContentFieldsButtonText() {
        if (contentNoteFieldsButton == null) return;
        int count = selectedContentNoteFields.size();
        contentNoteFieldsButton.setText("Choose ContentNote Fields" + (count > 0 ? " (" + count + " selected)" : ""));
    }

    // ── Field-picker dialog ────────────────────────────────────────────────────────────
    private List<FieldInfo> showFieldPicker(String title, List<FieldInfo> allFields, List<FieldInfo> preSelected) {
        // With nothing loaded the user is told so, and null means no change to the picks.
        if (allFields.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No fields available. Select an object first.", "No Fields", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        // Application-modal, so setVisible blocks until the dialog closes, and result can be read
        // right after.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JTextField searchField = new JTextField();
        searchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        searchField.setToolTipText("Search fields…");

        DefaultListModel<FieldInfo> lm = new DefaultListModel<>();
        allFields.forEach(lm::addElement);
        JList<FieldInfo> jl = new JList<>(lm);
        jl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jl.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int i, boolean sel, boolean foc) {
                super.getListCellRendererComponent(l, value, i, sel, foc);
                setText(value instanceof FieldInfo fi ? fi.displayName() : "");
                setFont(new Font("Tahoma", Font.PLAIN, 15));
                return this;
            }
        });
        // Earlier picks are matched by API name and highlighted when the dialog opens.
        if (!preSelected.isEmpty()) {
            Set<String> preApi = preSelected.stream().map(fi -> fi.apiName).collect(Collectors.toSet());
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < lm.size(); i++)
                if (preApi.contains(lm.getElementAt(i).apiName)) idx.add(i);
            jl.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
        }

        searchField.getDocument().addDocumentListener(new DocumentListener() {
            // Each keystroke rebuilds the list model from allFields with a case-insensitive
            // substring match on displayName.
            private void filter() {
                String q = searchField.getText().trim().toLowerCase();
                lm.clear();
                allFields.stream().filter(fi -> q.isEmpty() || fi.displayName().toLowerCase().contains(q)).forEach(lm::addElement);
            }

            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });

        JScrollPane sp = new JScrollPane(jl);
        sp.setPreferredSize(new Dimension(340, 280));

        StyledButton okButton = new StyledButton("OK", StyledButton.ButtonStyle.PRIMARY);
        StyledButton cancelButton = new StyledButton("Cancel", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        JButton selAllButton = new JButton("Select All");
        JButton clrAllButton = new JButton("Clear All");
        for (JButton b : new JButton[]{selAllButton, clrAllButton}) b.setFont(new Font("Tahoma", Font.PLAIN, 13));

        // Selects every row currently in the model, which is only the filtered subset while a
        // search is active.
        selAllButton.addActionListener(e -> jl.setSelectionInterval(0, lm.size() - 1));
        clrAllButton.addActionListener(e -> jl.clearSelection());
        // A one-element array lets the OK lambda pass the picks back. It stays null when the
        // dialog is closed by Cancel or the window button.
        List<FieldInfo>[] result = new List[]{null};
        okButton.addActionListener(e -> {
            result[0] = jl.getSelectedValuesList();
            dialog.dispose();
        });
        cancelButton.addActionListener(e -> dialog.dispose());

        JPanel searchPanel = new JPanel(new BorderLayout(6, 0));
        searchPanel.setBorder(new EmptyBorder(8, 8, 4, 8));
        searchPanel.add(new JLabel("Search: "), BorderLayout.WEST);
        searchPanel.add(searchField, BorderLayout.CENTER);

        JPanel topRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        topRow.setBorder(new EmptyBorder(0, 8, 4, 8));
        topRow.add(selAllButton);
        topRow.add(clrAllButton);
        topRow.add(new JLabel(allFields.size() + " fields available"));

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 8));
        buttonRow.add(cancelButton);
        buttonRow.add(okButton);

        dialog.setLayout(new BorderLayout());
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(searchPanel, BorderLayout.NORTH);
        northPanel.add(topRow, BorderLayout.SOUTH);
        dialog.add(northPanel, BorderLayout.NORTH);
        dialog.add(sp, BorderLayout.CENTER);
        dialog.add(buttonRow, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // The result is null for cancel or close, and a possibly empty list for OK.
        return result[0];
    }

    private void updateExportButtons() {
        // Shows exactly one of the two action buttons, and enables the job name only when
        // scheduling.
        boolean sched = scheduleButton.isSelected();
        exportNowButton.setVisible(!sched);
        scheduleSaveButton.setVisible(sched);
        setEnabledRecursive(jobNamePanel, sched);
    }

    // ── UI helpers ─────────────────────────────────────────────────────────────────────
    private static JPanel createSection(String title) {
        // A white titled box with a vertical BoxLayout; the unbounded maximum size lets the
        // column's BoxLayout stretch it to full width.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#ffffff"));
        p.setBorder(new CompoundBorder(
                new TitledBorder(
                        new LineBorder(Color.decode("#dee2e6")), title,
                        TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), MUTED),
                new EmptyBorder(4, 8, 4, 8)));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    private static void setEnabledRecursive(Component c, boolean enabled) {
        // Walks the whole component tree, so nested rows, radios and spinners follow the section's
        // state; a section's isEnabled then reflects its last call here.
        c.setEnabled(enabled);
        if (c instanceof Container)
            for (Component ch : ((Container) c).getComponents())
                setEnabledRecursive(ch, enabled);
    }

    /**
     * Starts editing on one click instead of the default two.
     */
    static DefaultCellEditor createTextEditor(String initial) {
        JTextField tf = new JTextField(initial);
        tf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tf.setBorder(new EmptyBorder(2, 4, 2, 4));
        DefaultCellEditor ed = new DefaultCellEditor(tf);
        ed.setClickCountToStart(1);
        return ed;
    }

    /**
     * Returns null when the logic is valid, otherwise a message for the first problem found. The
     * numbers must lie between 1 and maxIndex, the current row count.
     */
    private static String validateFilterLogic(String logic, int maxIndex) {
        // Parentheses get spaces around them, then runs of whitespace collapse. For example, "(1
        // AND 2)OR 3" becomes the tokens ( 1 AND 2 ) OR 3.
        String normalized = logic
                .replaceAll("\\(", " ( ")
                .replaceAll("\\)", " ) ")
                .trim().replaceAll("\\s+", " ");
        String[] tokens = normalized.split(" ");
        int depth = 0;
        // expectOperand alternates between operands and operators. A number or '(' is allowed only
        // where an operand is expected, and AND, OR or ')' only after one.
        boolean expectOperand = true;
        for (String token : tokens) {
            String upper = token.toUpperCase();
            switch (upper) {
                case "(" -> {
                    if (!expectOperand) return "Unexpected '('";
                    depth++;
                }
                case ")" -> {
                    if (expectOperand) return "Unexpected ')'";
                    if (--depth < 0) return "Unmatched ')'";
                }
                case "AND", "OR" -> {
                    if (expectOperand) return "'" + upper + "' cannot appear here";
                    expectOperand = true;
                }
                default -> {
                    if (!expectOperand) return "Unexpected '" + token + "'";
                    try {
                        int n = Integer.parseInt(token);
                        // Zero, negative and too-large numbers are rejected. With 3 rows, "4"
                        // gives "Filter number 4 out of range".
                        if (n <= 0 || n > maxIndex) return "Filter number " + n + " out of range";
                    } catch (NumberFormatException e) {
                        return "Unknown token '" + token + "'";
                    }
                    expectOperand = false;
                }
            }
        }
        // A trailing operator, or an empty string, leaves an operand pending; an open parenthesis
        // leaves depth above zero.
        if (expectOperand) return "Filter logic ends unexpectedly";
        if (depth > 0) return "Unmatched '('";
        return null;
    }

    /**
     * Checks one cron field recursively. The forms are tried in order: "*" or "?", then a step
     * after "/", then a comma list, then a range with "-", then a name alias, then a plain number
     * in [min, max]. For example, "1-5/2" is split into the range "1-5" and the step 2, and each
     * part is then checked again.
     */
    private static String validateCronField(String field, int min, int max, String[] names) {
        if ("*".equals(field) || "?".equals(field)) return null;
        if (field.contains("/")) {
            String[] parts = field.split("/", 2);
            // A step after "*" needs no range check; any other left side is validated as a field
            // of its own.
            if (!"*".equals(parts[0])) {
                String err = validateCronField(parts[0], min, max, names);
                if (err != null) return err;
            }
            try {
                int step = Integer.parseInt(parts[1]);
                if (step <= 0) return "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step: " + parts[1];
            }
            return null;
        }
        if (field.contains(",")) {
            for (String part : field.split(",")) {
                String err = validateCronField(part.trim(), min, max, names);
                if (err != null) return err;
            }
            return null;
        }
        // Only the first "-" splits, and each end is checked alone; "MON-FRI" passes because both
        // ends are weekday aliases.
        if (field.contains("-")) {
            String[] parts = field.split("-", 2);
            String e1 = validateCronField(parts[0], min, max, names);
            String e2 = validateCronField(parts[1], min, max, names);
            if (e1 != null) return e1;
            if (e2 != null) return e2;
            return null;
        }
        // Aliases match case-insensitively, so "mon" and "Jan" are accepted wherever this field's
        // alias list has them.
        if (names != null) {
            for (String n : names) if (n.equalsIgnoreCase(field)) return null;
        }
        try {
            int val = Integer.parseInt(field);
            if (val < min || val > max) return "Value " + val + " out of range [" + min + ".." + max + "].";
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + field;
        }
        return null;
    }
}
