/*
 * Builds the Export From Records tab. The left column lets the user choose an object, search and
 * tick records, and set file type, naming and the output folder. The right column holds
 * child-object selection, run-now versus schedule choice, schedule builder or cron input, job name
 * and the action buttons. Object names load once in a background worker into objectNames and
 * objectLabels, which feed the filtering popup on objectField; choosing one sets selectedObject,
 * which search, child loading and startDownload read through SalesforceClient.extractApiName.
 * startDownload turns every widget's state into a JobConfig, then either saves it with the
 * JobScheduler or runs it at once through ExportJobRunner on a SwingWorker while an
 * ExportProgressDialog shows progress and a JobRun is written to history.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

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
 * Export From Records tab.
 *
 * <p>Search records of a Salesforce object, check the ones to export, then
 * either download their files immediately or save a scheduled job via
 * {@link JobScheduler}.</p>
 */
public final class RecordExportPanel extends JPanel {

    // ── Infrastructure refs ──────────────────────────────────────
    final SalesforceClient   client;            final ExportJobRunner runner;
    /**
     * connectionId is copied into every JobConfig that startDownload builds. client, runner and
     * scheduler are package-private, so package classes that receive this panel, such as
     * RecordChildObjectLoader, can reach them.
     */
    final JobScheduler scheduler; private final String connectionId;

    // ── Action buttons ───────────────────────────────────────────
    /** Button that saves a scheduled job. */
    private StyledButton scheduleJobButton;
    /** Button visible in immediate-run mode. */
    private StyledButton downloadButton;

    // ── Salesforce Object field ──────────────────────────────────
    private JTextField   objectField;
    /**
     * Holds the full entry picked from the popup (an element of objectNames), not a bare API name.
     * It stays null until the first pick, and every consumer passes it through
     * SalesforceClient.extractApiName before use.
     */
    private String       selectedObject = null;
    /**
     * Replaced as a whole when the background load finishes, not appended to. It is empty until
     * then, so the popup lists nothing before the load completes or after it fails.
     */
    List<String> objectNames    = new ArrayList<>();
    /**
     * Maps each extracted API name to the full list entry. RecordChildObjectLoader uses it both to
     * reject child objects it does not know and as the checkbox text.
     */
    final Map<String, String> objectLabels = new HashMap<>();
    /** When true, programmatic setText calls do not trigger the popup. */
    boolean       suppressEvents = false;

    // ── Record Search ────────────────────────────────────────────
    private JTextField   recordSearchField;  StyledButton searchButton;
    /**
     * Package-private together with searchButton, recordTableModel and recordTable, so other
     * classes in the package that are handed this panel, such as the search worker, can reach
     * them.
     */
    JLabel statusLabel;
    RecordTableModel recordTableModel;
    JTable        recordTable;

    // ── Output Directory ─────────────────────────────────────────
    public final List<Consumer<String>> folderListeners = new ArrayList<>();
    /**
     * Not editable, so its text changes only through the Browse… chooser or the default assigned
     * in the constructor.
     */
    private FormFields.HintTextField outputDirField;
    private JCheckBox    includeChildrenCheck;
    private JCheckBox    selectAllCheck;
    private JPanel       childOptionsPanel;

    // ── Child Records ────────────────────────────────────────────
    JPanel childListPanel;
    /**
     * Insertion-ordered map from child API name to its checkbox. It keeps every loaded child even
     * while filterChildren hides some, and is emptied only by loadChildren.
     */
    final Map<String, JCheckBox> childBoxes = new LinkedHashMap<>();

    // ── File naming / grouping ────────────────────────────────────
    private JRadioButton bothTypeRadio;     private JRadioButton filesTypeRadio;
    private JRadioButton attachmentsTypeRadio;
    private JRadioButton originalNameRadio; private JRadioButton recordIdNameRadio;
    private JCheckBox    groupByRecordCheck;
    /**
     * Copied into JobConfig.incrementalMode. For immediate runs it also triggers restoring
     * lastRunAt from saved history.
     */
    private JCheckBox    incrementalCheck;

    // ── Group folder mode ─────────────────────────────────────────
    private JPanel       folderOptionsPanel;
    private JRadioButton nameFolderRadio;   private JRadioButton idFolderRadio;

    // ── Schedule options ──────────────────────────────────────────
    private JRadioButton runNowRadio;       private JRadioButton scheduleRadio;

    // ── Schedule Via ──────────────────────────────────────────────
    private JRadioButton builderRadio;      private JRadioButton cronRadio;
    /**
     * scheduleViaPanel is enabled only while Schedule Export is selected. Inside it, exactly one
     * of builderPanel and cronPanel is visible, switched by the Builder and Cron radios.
     */
    private JPanel       scheduleViaPanel; private JPanel builderPanel; private JPanel cronPanel;

    // ── Builder fields ────────────────────────────────────────────
    private JComboBox<String> frequencyCombo;
    private JSpinner   hourSpinner;     private JSpinner   minuteSpinner;
    private JSpinner   startDateSpinner;
    /**
     * Index 0 is Monday through index 6 Sunday. startDownload stores index + 1, so Monday is saved
     * as 1 and Sunday as 7.
     */
    private JPanel     weekdayPanel;    private JCheckBox[] weekdayChecks;
    private JPanel     dayOfMonthPanel; private JSpinner   dayOfMonthSpinner;

    // ── Cron fields ───────────────────────────────────────────────
    private JTextField  cronField; private JLabel cronStatusLabel;

    // ── Job Name ──────────────────────────────────────────────────
    private JPanel     jobNamePanel;
    private JTextField jobNameField;

    // ── Child search ──────────────────────────────────────────────
    JTextField      childSearchField;

    // ────────────────────────────────────────────────────────────
    //  Constructor
    // ────────────────────────────────────────────────────────────

    public RecordExportPanel(SalesforceClient client, ExportJobRunner runner,
                        JobScheduler scheduler, String connectionId) {
        this.client       = client;
        this.runner       = runner;
        this.scheduler    = scheduler;
        this.connectionId = connectionId;

        // The whole form is built eagerly here. The only network work started by the constructor
        // is the object-list SwingWorker at its end.
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── Left column panel (grows to fill) ────────────────────
        JPanel leftColumn = new RecordLeftColumn(this, new BorderLayout(0, 8));
        leftColumn.setOpaque(false);

        // Stacks the left-hand sections top to bottom. Each child sets LEFT_ALIGNMENT so BoxLayout
        // lines them up on the left edge instead of centring them.
        JPanel leftStack = new JPanel();
        leftStack.setLayout(new BoxLayout(leftStack, BoxLayout.Y_AXIS));
        leftStack.setOpaque(false);

        // ── Salesforce Object ─────────────────────────────────────
        JPanel objectSection = createSection("Salesforce Object");
        // Draws a hint over the field while it is empty and unfocused. The hint is painted only,
        // never set as text, so getText stays empty and the popup filter sees no query.
        objectField = new JTextField() {
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g = (Graphics2D) graphics.create();
                    g.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString("-- Click here to select an object --", getInsets().left + 4,
                            (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g.dispose();
                }
            }
        };
        objectField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        objectField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        objectField.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Rebuilt on every showPopup call, so objectList indices always refer to the current
        // filtered view; that is why selections are read back through listModel.
        DefaultListModel<String> listModel = new DefaultListModel<>();
        JList<String> objectList = new JList<>(listModel);
        objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectList.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JScrollPane listScroll = new JScrollPane(objectList);
        listScroll.setBorder(null);

        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(new LineBorder(Color.decode("#dee2e6")));
        // A non-focusable popup leaves keyboard focus in objectField, so typing keeps filtering
        // and the arrow, Enter and Escape keys reach the field's key listener.
        popup.setFocusable(false);
        popup.add(listScroll);

        // Filters objectNames by a case-insensitive substring of the trimmed text; empty text
        // lists every name. For example, "  Acc " becomes "acc" and keeps every name containing
        // "acc" in any case.
        Runnable showPopup = () -> {
            String query = objectField.getText().trim().toLowerCase();
            listModel.clear();
            objectNames.stream()
                    .filter(objectName -> query.isEmpty()
                            || objectName.toLowerCase().contains(query))
                    .forEach(listModel::addElement);
            // The list model is refreshed even when the field is off screen, but the popup is
            // shown only when the field is showing. JPopupMenu.show needs the invoker's on-screen
            // location and fails otherwise.
            if (!objectField.isShowing()) return;
            // The list takes the field's current width and a fixed 220-pixel height whatever the
            // number of entries, and drops just below the field.
            listScroll.setPreferredSize(new Dimension(objectField.getWidth(), 220));
            popup.show(objectField, 0, objectField.getHeight());
        };

        objectField.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) { showPopup.run(); }
        });
        // invokeLater runs the refresh after the document event has finished dispatching.
        // suppressEvents lets selectObject set the text without reopening the popup.
        objectField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate (DocumentEvent documentEvent) { if (!suppressEvents) SwingUtilities.invokeLater(showPopup); }
            public void removeUpdate (DocumentEvent documentEvent) { if (!suppressEvents) SwingUtilities.invokeLater(showPopup); }
            // Attribute-only changes do not alter the text, so they do not affect filtering.
            public void changedUpdate(DocumentEvent documentEvent) {}
        });
        objectField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                // Opens the popup if it is hidden, then moves the highlight down one row. With
                // nothing selected (index -1), the first branch picks row 0 when the list has
                // entries; at the last row the highlight stays put.
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (!popup.isVisible()) showPopup.run();
                    int selectedIndex = objectList.getSelectedIndex();
                    if (selectedIndex + 1 < listModel.getSize()) {
                        objectList.setSelectedIndex(selectedIndex + 1);
                        objectList.ensureIndexIsVisible(selectedIndex + 1);
                    } else if (objectList.getSelectedIndex() < 0 && !listModel.isEmpty()) {
                        objectList.setSelectedIndex(0);
                        objectList.ensureIndexIsVisible(0);
                    }
                } else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    // Moves the highlight up one row and stops at the first row; with no selection
                    // (-1) nothing happens.
                    int selectedIndex = objectList.getSelectedIndex();
                    if (selectedIndex - 1 >= 0) {
                        objectList.setSelectedIndex(selectedIndex - 1);
                        objectList.ensureIndexIsVisible(selectedIndex - 1);
                    }
                } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Takes the highlighted entry, or the first filtered entry when none is
                    // highlighted, so typing a unique fragment and pressing Enter selects it. An
                    // empty filtered list selects nothing.
                    String selectedName = objectList.getSelectedIndex() >= 0
                            ? objectList.getSelectedValue()
                            : (listModel.isEmpty() ? null : listModel.getElementAt(0));
                    if (selectedName != null) selectObject(selectedName, popup);
                } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape only hides the popup; the typed text and selectedObject are
                    // unchanged.
                    popup.setVisible(false);
                }
            }
        });
        // locationToIndex returns the nearest row, or -1 for an empty list, so a click below the
        // last row picks the last entry.
        objectList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                int clickedIndex = objectList.locationToIndex(event.getPoint());
                if (clickedIndex >= 0)
                    selectObject(listModel.getElementAt(clickedIndex), popup);
            }
        });

        objectSection.add(objectField);
        leftStack.add(objectSection);
        leftStack.add(Box.createVerticalStrut(6));

        // ── Search Records by Name ────────────────────────────────
        JPanel searchSection = createSection("Search Records by Name");
        recordSearchField = new JTextField();
        recordSearchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // The hint appears only where the installed look-and-feel reads this client property;
        // otherwise the field shows no placeholder.
        recordSearchField.putClientProperty("JTextField.placeholderText", "Enter name to search\u2026");
        // Enter in the search field runs the same search as the Search button.
        recordSearchField.addActionListener(event -> searchRecords());

        searchButton = new StyledButton("Search", StyledButton.ButtonStyle.PRIMARY);
        searchButton.setPreferredSize(new Dimension(80, 30));
        searchButton.addActionListener(event -> searchRecords());

        JPanel searchRow = new JPanel(new BorderLayout(6, 0));
        searchRow.setOpaque(false);
        searchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        searchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        searchRow.add(recordSearchField, BorderLayout.CENTER);
        searchRow.add(searchButton,      BorderLayout.EAST);

        statusLabel = new JLabel("Select an object, then search by name.");
        statusLabel.setFont(new Font("Tahoma", Font.ITALIC, 13));
        statusLabel.setForeground(Color.decode("#6c757d"));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The rows live in recordTableModel.rows and the JTable is only a view of them.
        // startDownload reads ticks from the model's selected flags, not from the JTable's row
        // selection.
        recordTableModel = new RecordTableModel();
        recordTable = new JTable(recordTableModel);
        recordTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        recordTable.setRowHeight(21);
        recordTable.setGridColor(Color.decode("#dee2e6"));
        recordTable.setShowHorizontalLines(true);
        recordTable.setShowVerticalLines(false);
        recordTable.setBackground(Color.WHITE);
        recordTable.setIntercellSpacing(new Dimension(0, 1));
        recordTable.setFillsViewportHeight(true);

        JTableHeader tableHeader = recordTable.getTableHeader();
        tableHeader.setFont(new Font("Tahoma", Font.BOLD, 15));
        tableHeader.setBackground(Color.decode("#f8f9fa"));
        tableHeader.setReorderingAllowed(false);
        tableHeader.setPreferredSize(new Dimension(0, 26));

        // Column 0 is the Boolean tick column, capped at 30 px. Column 1 holds the Id, drawn as an
        // underlined link by RecordCellRenderer.
        recordTable.getColumnModel().getColumn(0).setPreferredWidth(30);
        recordTable.getColumnModel().getColumn(0).setMaxWidth(30);
        recordTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        recordTable.getColumnModel().getColumn(2).setPreferredWidth(160);
        recordTable.getColumnModel().getColumn(3).setPreferredWidth(140);
        recordTable.getColumnModel().getColumn(1).setCellRenderer(new RecordCellRenderer());

        // A click in the Id column of any row opens that record in the browser. Clicks elsewhere,
        // including the tick column, are left to the table's own editing.
        recordTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                int clickedColumn = recordTable.columnAtPoint(event.getPoint());
                int clickedRow    = recordTable.rowAtPoint(event.getPoint());
                if (clickedColumn == 1 && clickedRow >= 0) {
                    // Reads from the model using the view's row index. That is correct only while
                    // the table has no row sorter or filter, which none of this code installs.
                    String recordId = (String) recordTableModel.getValueAt(clickedRow, 1);
                    openRecord(recordId);
                }
            }
            public void mouseMoved(MouseEvent event) {
                int column = recordTable.columnAtPoint(event.getPoint());
                recordTable.setCursor(column == 1
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
        });
        // Shows a hand cursor while the pointer is over the Id column, to mark it as clickable,
        // and the default cursor elsewhere.
        recordTable.addMouseMotionListener(new MouseAdapter() {
            public void mouseMoved(MouseEvent event) {
                int column = recordTable.columnAtPoint(event.getPoint());
                recordTable.setCursor(column == 1
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
        });

        recordTable.getColumnModel().getColumn(0).setHeaderValue("\u25a1");

        JScrollPane tableScroll = new JScrollPane(recordTable);
        tableScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        tableScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        // BoxLayout respects the maximum size, so the table area stays 160 px tall instead of
        // stretching to fill the left column.
        tableScroll.setPreferredSize(new Dimension(0, 160));
        tableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));

        searchSection.add(searchRow);
        searchSection.add(Box.createVerticalStrut(2));
        searchSection.add(statusLabel);
        searchSection.add(Box.createVerticalStrut(2));
        searchSection.add(tableScroll);
        leftStack.add(searchSection);
        leftStack.add(Box.createVerticalStrut(6));

        // ── File Type ─────────────────────────────────────────────
        JPanel fileTypeSection = createSection("File Type");
        // Exactly one file type is selected at a time through fileTypeGroup. startDownload maps
        // Both to FILES_AND_ATTACHMENTS, Files to FILES and Attachments to ATTACHMENTS.
        bothTypeRadio        = createRadio("Both (Files & Attachments)", true);
        filesTypeRadio       = createRadio("Files (ContentDocument)",    false);
        attachmentsTypeRadio = createRadio("Attachments",                false);

        ButtonGroup fileTypeGroup = new ButtonGroup();
        JPanel fileTypeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        fileTypeRow.setOpaque(false);
        fileTypeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JRadioButton radioButton : new JRadioButton[]{
                bothTypeRadio, filesTypeRadio, attachmentsTypeRadio}) {
            fileTypeGroup.add(radioButton);
            fileTypeRow.add(radioButton);
        }
        fileTypeSection.add(fileTypeRow);
        leftStack.add(fileTypeSection);
        leftStack.add(Box.createVerticalStrut(4));

        // ── File Naming ───────────────────────────────────────────
        JPanel fileNamingSection = createSection("File Naming");
        originalNameRadio = createRadio("Original name", true);
        recordIdNameRadio = createRadio("Record ID",     false);

        ButtonGroup fileNamingGroup = new ButtonGroup();
        JPanel fileNamingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        fileNamingRow.setOpaque(false);
        fileNamingRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JRadioButton radioButton : new JRadioButton[]{originalNameRadio, recordIdNameRadio}) {
            fileNamingGroup.add(radioButton);
            fileNamingRow.add(radioButton);
        }
        fileNamingSection.add(fileNamingRow);
        leftStack.add(fileNamingSection);
        leftStack.add(Box.createVerticalStrut(4));

        // ── Output Directory ──────────────────────────────────────
        JPanel outputDirSection = createSection("Output Directory");

        outputDirField = FormFields.createTextField("Select output folder\u2026");
        outputDirField.setEditable(false);
        // Defaults to an exports folder under the app home directory, which need not exist yet. An
        // immediate run calls createDirectories, which also creates missing parent folders.
        outputDirField.setText(FileUtils.getAppHomeDir().resolve("exports").toString());

        StyledButton browseButton = new StyledButton("Browse\u2026", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        browseButton.setPreferredSize(new Dimension(90, 34));
        browseButton.addActionListener(event -> {
            // The chooser opens at the current path and returns folders only. Cancelling leaves
            // the field and the listeners untouched.
            JFileChooser fileChooser = new JFileChooser(outputDirField.getText());
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                String selectedPath = fileChooser.getSelectedFile().getAbsolutePath();
                outputDirField.setText(selectedPath);
                // Listeners are notified only after the field has been updated, so any listener
                // that reads the field sees the new path.
                folderListeners.forEach(folderListener -> folderListener.accept(selectedPath));
            }
        });

        JPanel outputRow = new JPanel(new BorderLayout(6, 0));
        outputRow.setOpaque(false);
        outputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        outputRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        outputRow.add(outputDirField, BorderLayout.CENTER);
        outputRow.add(browseButton,   BorderLayout.EAST);
        outputDirSection.add(outputRow);

        groupByRecordCheck = new JCheckBox("Group files by record", true);
        groupByRecordCheck.setOpaque(false);
        groupByRecordCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        nameFolderRadio = createRadio("Place files inside record Name folder", true);
        idFolderRadio   = createRadio("Place files inside record ID folder",   false);
        ButtonGroup folderModeGroup = new ButtonGroup();
        folderModeGroup.add(nameFolderRadio);
        folderModeGroup.add(idFolderRadio);

        folderOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        folderOptionsPanel.setOpaque(false);
        folderOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        folderOptionsPanel.add(nameFolderRadio);
        folderOptionsPanel.add(idFolderRadio);
        // Sets the initial enabled state to match the checkbox, ticked at start, before the
        // listener below keeps the two in step.
        setEnabledRecursive(folderOptionsPanel, groupByRecordCheck.isSelected());

        // The name/ID folder radios keep their choice while disabled; startDownload still stores
        // groupFolderMode even when grouping is off.
        groupByRecordCheck.addActionListener(event ->
                setEnabledRecursive(folderOptionsPanel, groupByRecordCheck.isSelected()));

        incrementalCheck = new JCheckBox("Incremental (only new since last run)");
        incrementalCheck.setOpaque(false);
        incrementalCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));

        outputDirSection.add(groupByRecordCheck);
        outputDirSection.add(folderOptionsPanel);
        outputDirSection.add(incrementalCheck);
        leftStack.add(outputDirSection);

        leftColumn.add(leftStack, BorderLayout.CENTER);

        // ── Right column panel ───────────────────────────────────
        JPanel rightColumn = new JPanel() {
            public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
            public Dimension getMinimumSize() { return new Dimension(0, 0); }
        };
        rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
        rightColumn.setOpaque(false);

        // ── Child Records ─────────────────────────────────────────
        JPanel childSection = createSection("Child Records");
        includeChildrenCheck = new JCheckBox("Export files from child records");
        includeChildrenCheck.setOpaque(false);
        includeChildrenCheck.setFont(new Font("Tahoma", Font.PLAIN, 15));
        includeChildrenCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
        childSection.add(includeChildrenCheck);

        childOptionsPanel = new JPanel();
        childOptionsPanel.setLayout(new BoxLayout(childOptionsPanel, BoxLayout.Y_AXIS));
        childOptionsPanel.setOpaque(false);
        childOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        selectAllCheck = new JCheckBox("Select All");
        selectAllCheck.setOpaque(false);
        selectAllCheck.setFont(new Font("Tahoma", Font.BOLD, 15));
        selectAllCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectAllCheck.addActionListener(event -> {
            boolean shouldSelectAll = selectAllCheck.isSelected();
            // Only checkboxes currently in childListPanel change, so while a search filter is
            // active the hidden children keep their ticks.
            Arrays.stream(childListPanel.getComponents())
                    .filter(component -> component instanceof JCheckBox)
                    .map(component -> (JCheckBox) component)
                    .forEach(childCheckBox -> childCheckBox.setSelected(shouldSelectAll));
        });

        childListPanel = new JPanel();
        // Two columns with as many rows as needed. The placeholder label below occupies the first
        // cell until children load.
        childListPanel.setLayout(new GridLayout(0, 2, 6, 2));
        childListPanel.setBackground(Color.WHITE);

        JScrollPane childScroll = new JScrollPane(childListPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        childScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        childScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        childScroll.getViewport().setBackground(Color.WHITE);
        childScroll.getVerticalScrollBar().setUnitIncrement(40);
        childScroll.getHorizontalScrollBar().setUnitIncrement(40);
        childScroll.setPreferredSize(new Dimension(0, 160));
        childScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));

        JLabel childPlaceholder = new JLabel("Select an object above to see related child objects.");
        childPlaceholder.setFont(new Font("Tahoma", Font.ITALIC, 13));
        childPlaceholder.setForeground(Color.decode("#6c757d"));
        childPlaceholder.setAlignmentX(Component.LEFT_ALIGNMENT);
        childListPanel.add(childPlaceholder);

        childSearchField = new JTextField();
        childSearchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        childSearchField.putClientProperty("JTextField.placeholderText", "Search Child Objects");
        // Filtering runs on every keystroke and rebuilds childListPanel from childBoxes; clearing
        // the text shows all children again.
        childSearchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate (DocumentEvent documentEvent) { filterChildren(childSearchField.getText()); }
            public void removeUpdate (DocumentEvent documentEvent) { filterChildren(childSearchField.getText()); }
            public void changedUpdate(DocumentEvent documentEvent) {}
        });

        JPanel childSearchRow = new JPanel(new BorderLayout(8, 0));
        childSearchRow.setOpaque(false);
        childSearchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        childSearchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        childSearchRow.add(selectAllCheck,     BorderLayout.WEST);
        childSearchRow.add(childSearchField,   BorderLayout.CENTER);

        childOptionsPanel.add(Box.createVerticalStrut(2));
        childOptionsPanel.add(childSearchRow);
        childOptionsPanel.add(Box.createVerticalStrut(2));
        childOptionsPanel.add(childScroll);
        childSection.add(childOptionsPanel);

        // The child options start disabled because includeChildrenCheck starts unticked.
        setEnabledRecursive(childOptionsPanel, false);
        // Ticking reloads the children of the current object every time, which resets earlier
        // ticks and the search text. Unticking only disables the panel and keeps the loaded boxes
        // and their ticks.
        includeChildrenCheck.addActionListener(event -> {
            boolean shouldInclude = includeChildrenCheck.isSelected();
            setEnabledRecursive(childOptionsPanel, shouldInclude);
            if (shouldInclude) {
                // The result is checked for null or blank before loading, so nothing loads while
                // no usable object name is available.
                String selectedApiName = SalesforceClient.extractApiName(selectedObject);
                if (selectedApiName != null && !selectedApiName.isBlank())
                    loadChildren(selectedApiName);
            }
            childSection.revalidate();
            childSection.repaint();
        });

        rightColumn.add(childSection);
        rightColumn.add(Box.createVerticalStrut(6));

        // ── Export Schedule ───────────────────────────────────────
        JPanel scheduleSection = createSection("Export Schedule");
        runNowRadio   = createRadio("Run immediately",   true);
        scheduleRadio = createRadio("Schedule Export",   false);

        ButtonGroup scheduleGroup = new ButtonGroup();
        scheduleGroup.add(runNowRadio);
        scheduleGroup.add(scheduleRadio);

        JPanel scheduleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        scheduleRow.setOpaque(false);
        scheduleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        scheduleRow.add(runNowRadio);
        scheduleRow.add(scheduleRadio);
        scheduleSection.add(scheduleRow);

        builderRadio = createRadio("Schedule Builder", true);
        cronRadio    = createRadio("Cron Expression",  false);

        ButtonGroup scheduleViaGroup = new ButtonGroup();
        scheduleViaGroup.add(builderRadio);
        scheduleViaGroup.add(cronRadio);

        scheduleViaPanel = createSection("Schedule Via");
        JPanel scheduleViaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        scheduleViaRow.setOpaque(false);
        scheduleViaRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        scheduleViaRow.add(builderRadio);
        scheduleViaRow.add(cronRadio);
        scheduleViaPanel.add(scheduleViaRow);

        // ── Builder panel ─────────────────────────────────────────
        builderPanel = new JPanel();
        builderPanel.setLayout(new BoxLayout(builderPanel, BoxLayout.Y_AXIS));
        builderPanel.setOpaque(false);
        builderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        builderPanel.setBorder(new EmptyBorder(2, 0, 0, 0));

        // These exact strings are matched by the visibility listener and by the switch in
        // startDownload. Renaming one means changing both places; unmatched text falls back to
        // ONE_TIME there.
        frequencyCombo = new JComboBox<>(new String[]{
                "One-time","Daily","Weekly","Bi-weekly","Monthly","Yearly"
        });
        frequencyCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        frequencyCombo.setPreferredSize(new Dimension(130, 26));
        frequencyCombo.setMaximumSize(new Dimension(130, 26));

        // Ranges are 0–23 and 0–59, with a default of 8:00. startDownload formats them with
        // %02d:%02d, so hour 8 and minute 5 become "08:05".
        hourSpinner   = new JSpinner(new SpinnerNumberModel(8,  0, 23, 1));
        minuteSpinner = new JSpinner(new SpinnerNumberModel(0,  0, 59, 1));
        for (JSpinner spinner : new JSpinner[]{hourSpinner, minuteSpinner}) {
            spinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
            spinner.setPreferredSize(new Dimension(52, 26));
            spinner.setMaximumSize(new Dimension(52, 26));
            ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        }

        JLabel atLabel    = new JLabel("at");                 atLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JLabel colonLabel = new JLabel(":");                  colonLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel timeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        timeRow.setOpaque(false);
        timeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        timeRow.add(frequencyCombo);
        timeRow.add(atLabel);
        timeRow.add(hourSpinner);
        timeRow.add(colonLabel);
        timeRow.add(minuteSpinner);
        builderPanel.add(timeRow);

        // SpinnerDateModel starts at the current date and time. The editor shows only yyyy-MM-dd,
        // but the stored Date keeps the time of day and becomes scheduledAt unchanged.
        startDateSpinner = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(startDateSpinner, "yyyy-MM-dd");
        startDateSpinner.setEditor(dateEditor);
        startDateSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        startDateSpinner.setPreferredSize(new Dimension(150, 26));
        startDateSpinner.setMaximumSize(new Dimension(150, 26));

        JLabel startLabel = new JLabel("Start:");
        startLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startDateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startDateRow.setOpaque(false);
        startDateRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        startDateRow.add(startLabel);
        startDateRow.add(startDateSpinner);
        builderPanel.add(startDateRow);

        final String[] dayLabels = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
        weekdayChecks = new JCheckBox[7];
        weekdayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        weekdayPanel.setOpaque(false);
        weekdayPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel daysLabel = new JLabel("Days:");
        daysLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        weekdayPanel.add(daysLabel);
        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            // Monday to Friday start ticked (dayIndex < 5); Saturday and Sunday start unticked.
            weekdayChecks[dayIndex] = new JCheckBox(dayLabels[dayIndex], dayIndex < 5);
            weekdayChecks[dayIndex].setOpaque(false);
            weekdayChecks[dayIndex].setFont(new Font("Tahoma", Font.PLAIN, 13));
            weekdayPanel.add(weekdayChecks[dayIndex]);
        }
        // Hidden until Weekly or Bi-weekly is chosen in the frequency combo.
        weekdayPanel.setVisible(false);
        builderPanel.add(weekdayPanel);

        // Accepts 1–31 for every month; the value is saved only for Monthly schedules.
        dayOfMonthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        dayOfMonthSpinner.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthSpinner.setPreferredSize(new Dimension(60, 32));
        dayOfMonthSpinner.setMaximumSize(new Dimension(60, 32));
        JLabel dayOfMonthLabel = new JLabel("Day of month:");
        dayOfMonthLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        dayOfMonthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dayOfMonthPanel.setOpaque(false);
        dayOfMonthPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        dayOfMonthPanel.add(dayOfMonthLabel);
        dayOfMonthPanel.add(dayOfMonthSpinner);
        dayOfMonthPanel.setVisible(false);
        builderPanel.add(dayOfMonthPanel);

        // Only toggles visibility; hidden panels keep their values. startDownload reads weekdays
        // only for WEEKLY or BIWEEKLY and the day of month only for MONTHLY.
        frequencyCombo.addActionListener(event -> {
            String selectedFrequency = (String) frequencyCombo.getSelectedItem();
            weekdayPanel.setVisible("Weekly".equals(selectedFrequency)    || "Bi-weekly".equals(selectedFrequency));
            dayOfMonthPanel.setVisible("Monthly".equals(selectedFrequency));
        });

        scheduleViaPanel.add(builderPanel);

        // ── Cron panel ────────────────────────────────────────────
        cronPanel = new JPanel();
        cronPanel.setLayout(new BoxLayout(cronPanel, BoxLayout.Y_AXIS));
        cronPanel.setOpaque(false);
        cronPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
        // Hidden at start because builderRadio is the default choice.
        cronPanel.setVisible(false);

        // The default passes validateCron: minute 0, hour 8, any day and month, and a weekday
        // range whose ends MON and FRI are accepted through the names table.
        cronField = new JTextField("0 8 * * MON-FRI");
        cronField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cronField.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronFormat = new JLabel("Format:  minute  hour  day  month  weekday");
        cronFormat.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronFormat.setForeground(Color.decode("#6c757d"));
        cronFormat.setAlignmentX(Component.LEFT_ALIGNMENT);

        cronStatusLabel = new JLabel(" ");
        cronStatusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton validateCronButton = new StyledButton("Validate", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        validateCronButton.setPreferredSize(new Dimension(90, 30));
        validateCronButton.addActionListener(event -> {
            // An empty result means valid; any other text is the error shown after the cross mark.
            // The label is opaque only in the error state, so its background shows only then.
            String validationResult = validateCron(cronField.getText().trim());
            if (validationResult.isEmpty()) {
                cronStatusLabel.setOpaque(false);
                cronStatusLabel.setForeground(Color.decode("#28a745"));
                cronStatusLabel.setText("\u2713 Valid");
            } else {
                cronStatusLabel.setOpaque(true);
                cronStatusLabel.setBackground(Color.decode("#d93025"));
                cronStatusLabel.setForeground(Color.WHITE);
                cronStatusLabel.setText("\u2717 " + validationResult);
            }
        });

        // The HTML anchor only styles the text as a link; the mouse listener below opens the help
        // dialog.
        JLabel cronHelpLink = new JLabel("<html><a href='#'>Need Help?</a></html>");
        cronHelpLink.setFont(new Font("Tahoma", Font.PLAIN, 13));
        cronHelpLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cronHelpLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                JLabel helpContent = new JLabel(
                        "<html><body style='font-family:Segoe UI;font-size:12px;width:460px'>"
                        + "<h3>5-field cron: minute  hour  day  month  weekday</h3>"
                        + "<p>Examples: <code>0 8 * * *</code> (daily 8 AM) &nbsp; "
                        + "<code>30 17 * * MON-FRI</code> (weekdays 5:30 PM) &nbsp; "
                        + "<code>0 9 1 * *</code> (1st of month 9 AM)</p>"
                        + "<p>Special chars: <b>*</b> any &nbsp; <b>/</b> step &nbsp; "
                        + "<b>-</b> range &nbsp; <b>,</b> list</p></body></html>");
                helpContent.setBorder(new EmptyBorder(8, 8, 8, 8));
                // The help dialog is centred on the window that holds this panel.
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(RecordExportPanel.this),
                        helpContent, "Cron Help", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        JPanel cronStatusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronStatusRow.setOpaque(false);
        cronStatusRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronStatusRow.add(cronHelpLink);
        cronStatusRow.add(validateCronButton);
        cronStatusRow.add(cronStatusLabel);

        cronPanel.add(cronField);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronFormat);
        cronPanel.add(Box.createVerticalStrut(4));
        cronPanel.add(cronStatusRow);
        scheduleViaPanel.add(cronPanel);

        // Radio toggle for builder / cron visibility
        builderRadio.addActionListener(event -> {
            builderPanel.setVisible(true);
            cronPanel.setVisible(false);
        });
        cronRadio.addActionListener(event -> {
            builderPanel.setVisible(false);
            cronPanel.setVisible(true);
        });
        // Changing mode enables or disables the whole Schedule Via block, then swaps the visible
        // action button and the Job Name enabled state.
        scheduleRadio.addActionListener(event -> {
            setEnabledRecursive(scheduleViaPanel, true);
            refreshActionButtons();
        });
        runNowRadio.addActionListener(event -> {
            setEnabledRecursive(scheduleViaPanel, false);
            refreshActionButtons();
        });
        // Starts disabled because Run immediately is the default.
        setEnabledRecursive(scheduleViaPanel, false);

        rightColumn.add(scheduleSection);
        rightColumn.add(Box.createVerticalStrut(6));
        rightColumn.add(scheduleViaPanel);
        rightColumn.add(Box.createVerticalStrut(6));

        // ── Job Name ──────────────────────────────────────────────
        jobNamePanel = createSection("Job Name");
        // Caps the section's height; createSection otherwise allows unlimited height, which
        // BoxLayout would let the section grow into.
        jobNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));

        jobNameField = new JTextField() {
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g = (Graphics2D) graphics.create();
                    g.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString("Job name (required)", getInsets().left + 4,
                            (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g.dispose();
                }
            }
        };
        jobNameField.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jobNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jobNameField.setAlignmentX(Component.LEFT_ALIGNMENT);
        jobNamePanel.add(jobNameField);
        // Starts disabled; refreshActionButtons enables it only in Schedule Export mode.
        setEnabledRecursive(jobNamePanel, false);
        rightColumn.add(jobNamePanel);
        rightColumn.add(Box.createVerticalStrut(6));

        // ── Action buttons ────────────────────────────────────────
        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        actionRow.setOpaque(false);
        actionRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        downloadButton      = new StyledButton("Download Files",    StyledButton.ButtonStyle.PRIMARY);
        scheduleJobButton   = new StyledButton("Schedule Export",   StyledButton.ButtonStyle.OUTLINE_PRIMARY);

        downloadButton   .setPreferredSize(new Dimension(160, 40));
        scheduleJobButton.setPreferredSize(new Dimension(170, 40));
        downloadButton   .addActionListener(buttonEvent -> startDownload());
        // Both buttons call startDownload. It chooses between saving a job and running now from
        // scheduleRadio, not from which button was pressed.
        scheduleJobButton.addActionListener(buttonEvent -> startDownload());

        // Schedule button stays hidden until Schedule Export is selected
        scheduleJobButton.setVisible(false);

        actionRow.add(scheduleJobButton);
        actionRow.add(downloadButton);
        rightColumn.add(actionRow);

        // ── Two-column layout ─────────────────────────────────────
        JPanel splitRow = new JPanel(new GridBagLayout());
        splitRow.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill      = GridBagConstraints.BOTH;
        constraints.gridy     = 0;
        constraints.weighty   = 1.0;

        // Spare width is split 40/60 between the columns. fill BOTH with weighty 1 lets both
        // columns take the full row height.
        constraints.weightx   = 0.40;
        constraints.gridx     = 0;
        constraints.insets    = new Insets(0, 0, 0, 6);
        splitRow.add(leftColumn, constraints);

        constraints.weightx   = 0.60;
        constraints.gridx     = 1;
        constraints.insets    = new Insets(0, 6, 0, 0);
        splitRow.add(rightColumn, constraints);

        // The whole two-column form scrolls as one unit when the tab is smaller than its content.
        JScrollPane outerScroll = new JScrollPane(splitRow,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        outerScroll.setOpaque(false);
        outerScroll.getViewport().setOpaque(false);
        outerScroll.setBorder(null);
        outerScroll.getHorizontalScrollBar().setUnitIncrement(20);

        add(outerScroll, BorderLayout.CENTER);

        // ── Load SF objects in background ─────────────────────────
        new SwingWorker<List<String>, Void>() {
            // The object list is fetched once per panel. On failure objectNames stays empty, so
            // the popup remains empty until the panel is rebuilt.
            @Override protected List<String> doInBackground() throws Exception {
                return client.listSObjects();
            }
            @Override protected void done() {
                try {
                    // done() runs on the event thread, the same thread that runs the popup filter,
                    // so swapping objectNames here cannot overlap a filter pass.
                    objectNames = get();
                    objectLabels.clear();
                    for (String sObject : objectNames) {
                        String objectApiName = SalesforceClient.extractApiName(sObject);
                        // Keyed by the extracted API name with the full entry as value; if two
                        // entries give the same API name, the later one wins.
                        objectLabels.put(objectApiName, sObject);
                    }
                } catch (Exception ex) {
                    // rootMessage produces the text for the dialog from the exception (see
                    // FileUtils).
                    JOptionPane.showMessageDialog(RecordExportPanel.this, "Could not load objects:\n" + FileUtils.rootMessage(ex),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    // ────────────────────────────────────────────────────────────
    //  Child object loading
    // ────────────────────────────────────────────────────────────

    private void loadChildren(String sObjectApiName) {
        // Order matters. childBoxes is emptied first because RecordChildObjectLoader only adds to
        // it, and clearing childSearchField fires filterChildren, which then leaves childListPanel
        // empty before the loading label is added.
        childBoxes.clear();
        childListPanel.removeAll();
        // The new list starts with nothing ticked, so Select All is reset to match.
        selectAllCheck.setSelected(false);
        if (childSearchField != null) childSearchField.setText("");

        JLabel loadingLabel = new JLabel("Loading child relationships\u2026");
        loadingLabel.setFont(new Font("Tahoma", Font.ITALIC, 13));
        loadingLabel.setForeground(Color.decode("#6c757d"));
        loadingLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        childListPanel.add(loadingLabel);
        childListPanel.revalidate();
        childListPanel.repaint();

        // The worker later replaces the loading label with checkboxes or a message on the event
        // thread.
        new RecordChildObjectLoader(this, sObjectApiName).execute();
    }

    /** Ticks "Select All" when every listed child checkbox is selected. */
    final void syncSelectAllCheck() {
        // Considers only the boxes currently shown in childListPanel, so with a filter active it
        // reflects the visible subset. A panel with no checkboxes, or only a label, unticks Select
        // All.
        List<JCheckBox> checkBoxes = Arrays.stream(childListPanel.getComponents())
                .filter(component -> component instanceof JCheckBox)
                .map(component -> (JCheckBox) component)
                .collect(Collectors.toList());
        boolean allSelected = !checkBoxes.isEmpty()
                && checkBoxes.stream().allMatch(AbstractButton::isSelected);
        selectAllCheck.setSelected(allSelected);
    }

    // ────────────────────────────────────────────────────────────
    //  Child search filter
    // ────────────────────────────────────────────────────────────

    final void filterChildren(String filterText) {
        // A null filter is treated as empty. Matches are case-insensitive substrings of the
        // checkbox text (the label), not the API name; for example " opp" matches a box labelled
        // "Opportunity".
        String lowerCaseFilter = filterText == null ? "" : filterText.trim().toLowerCase();
        // Rebuilds the grid from childBoxes instead of hiding components, so GridLayout shows no
        // gaps where filtered boxes were.
        childListPanel.removeAll();
        for (JCheckBox childCheckBox : childBoxes.values()) {
            if (lowerCaseFilter.isEmpty()
                    || childCheckBox.getText().toLowerCase().contains(lowerCaseFilter))
                childListPanel.add(childCheckBox);
        }
        childListPanel.revalidate();
        childListPanel.repaint();
    }

    // ────────────────────────────────────────────────────────────
    //  Button visibility helper
    // ────────────────────────────────────────────────────────────

    /**
     * Shows the download or the schedule button and enables the Job Name
     * field depending on whether Schedule Export is selected.
     */
    private void refreshActionButtons() {
        // The null checks let this run even if some of these fields have not been assigned yet.
        boolean isScheduleMode = scheduleRadio != null && scheduleRadio.isSelected();

        if (downloadButton    != null) downloadButton   .setVisible(!isScheduleMode);
        if (scheduleJobButton != null) scheduleJobButton.setVisible(isScheduleMode);

        // Job Name: only enabled in Schedule Export mode
        if (jobNamePanel != null)
            setEnabledRecursive(jobNamePanel, isScheduleMode);
    }

    // ────────────────────────────────────────────────────────────
    //  Record Search
    // ────────────────────────────────────────────────────────────

    private void searchRecords() {
        // The extracted name is checked for null or blank, so searching before any object is
        // chosen shows a warning and starts no worker.
        String sObjectApiName = SalesforceClient.extractApiName(selectedObject);
        if (sObjectApiName == null || sObjectApiName.isBlank()) {
            JOptionPane.showMessageDialog(this,
                    "Please select a Salesforce object first.",
                    "No Object Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An empty term is passed to the worker unchanged.
        String searchTerm = recordSearchField.getText().trim();
        // The table is cleared and Search disabled before the worker starts; nothing in this
        // method re-enables the button.
        searchButton.setEnabled(false);
        statusLabel.setText("Searching\u2026");
        recordTableModel.rows.clear();
        recordTableModel.fireTableDataChanged();
        new RecordSearchWorker(this, sObjectApiName, searchTerm).execute();
    }

    // ────────────────────────────────────────────────────────────
    //  Open record in browser
    // ────────────────────────────────────────────────────────────

    final boolean hasNameField(String sObjectApiName) {
        // Makes a synchronous describe request, so a call on the event thread stalls the UI for
        // the round trip. Any failure, or a missing fields array, counts as having no Name field.
        try {
            org.json.JSONArray fields = client.describeSObject(sObjectApiName).optJSONArray("fields");
            if (fields == null) return false;
            for (int i = 0; i < fields.length(); i++) {
                if ("Name".equals(fields.getJSONObject(i).optString("name", ""))) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    final void openRecord(String recordId) {
        try {
            // Builds the link as the instance URL, a slash and the record id. A blank instance URL
            // does nothing; a malformed URI or a desktop without browse support shows an error
            // dialog.
            String instanceUrl = client.settings.instanceUrl;
            if (instanceUrl == null || instanceUrl.isBlank()) return;
            URI recordUri = new URI(instanceUrl + "/" + recordId);
            Desktop.getDesktop().browse(recordUri);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not open browser: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Download / Schedule / Save
    // ────────────────────────────────────────────────────────────

    private void startDownload() {
        // Validation runs in this order: object, at least one ticked row, output folder, then in
        // schedule mode the job name's presence and uniqueness. The first failure shows a dialog
        // and returns before any JobConfig is built.
        String sObjectApiName = SalesforceClient.extractApiName(selectedObject);
        String outputDir = outputDirField.getText().trim();

        if (sObjectApiName == null || sObjectApiName.isBlank()) {
            JOptionPane.showMessageDialog(this, "Please select a Salesforce object.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // ── Gather checked record IDs ─────────────────────────────
        List<String> selectedRecordIds = recordTableModel.rows.stream()
                .filter(row -> row.selected)
                .map(row -> row.id)
                .collect(Collectors.toList());

        if (selectedRecordIds.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Please search for records and check at least one to download.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // ── Validate output directory ─────────────────────────────
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Computed once here and used both for the job-name checks and for choosing between saving
        // a job and running now further down.
        boolean isSchedule = scheduleRadio != null && scheduleRadio.isSelected();
        String jobNameText = null;

        // ── Job name validation (Schedule Export only) ────────────
        if (isSchedule) {
            jobNameText = jobNameField != null ? jobNameField.getText().trim() : "";
            if (jobNameText.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Job Name is required before saving a scheduled job.",
                        "Job Name Required", JOptionPane.WARNING_MESSAGE);
                if (jobNameField != null) jobNameField.requestFocusInWindow();
                return;
            }
            // Duplicate name check
            final String finalJobName = jobNameText;
            // Compares against every saved job ignoring case, so "Nightly" clashes with an
            // existing "nightly".
            boolean duplicate = scheduler.listJobs().stream()
                    .anyMatch(j -> finalJobName.equalsIgnoreCase(j.jobName));
            if (duplicate) {
                JOptionPane.showMessageDialog(this,
                        "A job named \"" + jobNameText + "\" already exists.\nPlease choose a different name.",
                        "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                if (jobNameField != null) { jobNameField.requestFocusInWindow(); jobNameField.selectAll(); }
                return;
            }
        }

        // ── Build JobConfig ───────────────────────────────────────
        JobConfig config = new JobConfig();
        // A fresh random id is used for every call, including each run-now invocation.
        config.jobId        = UUID.randomUUID().toString();
        config.connectionId = connectionId;
        config.jobType      = JobConfig.JobType.RECORD_DOWNLOAD;
        config.outputDirectory = outputDir;
        config.recordIds       = selectedRecordIds;
        config.sobjectNames    = List.of(sObjectApiName);
        // Run-now configs get a generated name from the current minute in yyyy-MM-dd HH:mm form;
        // scheduled configs always have the validated name.
        config.jobName         = jobNameText != null && !jobNameText.isEmpty()
                ? jobNameText
                : "Record Download " + LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));

        // ── Child records — only collected when the option is ticked ──
        boolean includeChildren = includeChildrenCheck.isSelected();
        // includeChildren is stored even when no child list is set; in that case childObjectNames
        // keeps whatever JobConfig initialises it to.
        config.includeChildren = includeChildren;

        if (includeChildren) {
            // Collect selected child objects
            List<String> selectedChildren = childBoxes.entrySet().stream()
                    .filter(entry -> entry.getValue().isSelected())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            // Children are validated only when included. Returning here discards the partly built
            // config, so nothing is saved or run.
            if (selectedChildren.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "\"Include files from child records\" is checked but no child objects are selected.\n"
                        + "Please select at least one child object, or uncheck the option.",
                        "No Child Objects Selected", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Only ticked boxes are taken, including those hidden by the child search filter, in
            // the sorted insertion order of childBoxes.
            config.childObjectNames = selectedChildren != null ? selectedChildren : new ArrayList<>();
        }

        // ── Naming / grouping ─────────────────────────────────────
        config.namingMode      = recordIdNameRadio.isSelected()
                ? JobConfig.NamingMode.RECORD_ID : JobConfig.NamingMode.ORIGINAL;
        config.groupByRecord   = groupByRecordCheck.isSelected();
        // The folder mode is recorded even when grouping is unticked; BY_NAME is the fallback.
        config.groupFolderMode = (idFolderRadio != null && idFolderRadio.isSelected())
                ? JobConfig.GroupFolderMode.BY_ID : JobConfig.GroupFolderMode.BY_NAME;
        config.incrementalMode = incrementalCheck.isSelected();

        JobConfig.FileType resolvedFileType = JobConfig.FileType.FILES_AND_ATTACHMENTS;
        // Both types is the default; this chain overrides it only when Files or Attachments is
        // selected.
        if      (filesTypeRadio      .isSelected()) resolvedFileType = JobConfig.FileType.FILES;
        else if (attachmentsTypeRadio.isSelected()) resolvedFileType = JobConfig.FileType.ATTACHMENTS;
        config.fileType = resolvedFileType;

        // ── Save schedule / run now ───────────────────────────────
        if (isSchedule) {
            // The cron text is validated again here because pressing Validate is optional. Cron
            // jobs store scheduleType ONE_TIME together with scheduleMode CRON.
            if (cronRadio.isSelected()) {
                String cronValue = cronField.getText().trim();
                String validationError = validateCron(cronValue);
                if (!validationError.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Invalid cron expression:\n" + validationError,
                            "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                config.scheduleMode  = JobConfig.ScheduleMode.CRON;
                config.cronExpression = cronValue;
                config.scheduleType  = JobConfig.ScheduleType.ONE_TIME;
            } else {
                config.scheduleMode = JobConfig.ScheduleMode.BUILDER;
                JobConfig.ScheduleType builderType;
                // "One-time" and any unmatched text fall to default and become ONE_TIME.
                switch ((String) frequencyCombo.getSelectedItem()) {
                    case "Daily"     -> builderType = JobConfig.ScheduleType.DAILY;
                    case "Weekly"    -> builderType = JobConfig.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> builderType = JobConfig.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> builderType = JobConfig.ScheduleType.MONTHLY;
                    case "Yearly"    -> builderType = JobConfig.ScheduleType.YEARLY;
                    default          -> builderType = JobConfig.ScheduleType.ONE_TIME;
                }
                config.scheduleType = builderType;
                int hour   = (Integer) hourSpinner  .getValue();
                int minute = (Integer) minuteSpinner.getValue();
                // Zero-padded 24-hour time, for example hour 17 and minute 30 become "17:30".
                config.setScheduleTime(String.format("%02d:%02d", hour, minute));
                // The spinner's Date, including its time-of-day part, becomes an Instant; the hour
                // and minute chosen above are stored separately.
                config.scheduledAt = ((Date) startDateSpinner.getValue()).toInstant();

                if (config.scheduleType == JobConfig.ScheduleType.WEEKLY
                        || config.scheduleType == JobConfig.ScheduleType.BIWEEKLY) {
                    List<Integer> selectedDays = new ArrayList<>();
                    for (int dayIndex = 0; dayIndex < 7; dayIndex++)
                        if (weekdayChecks[dayIndex].isSelected()) selectedDays.add(dayIndex + 1);
                    config.scheduleDaysOfWeek = selectedDays;
                }
                // Save day-of-month for MONTHLY schedules
                if (config.scheduleType == JobConfig.ScheduleType.MONTHLY) {
                    // Values 29–31 are stored as chosen, whatever month the schedule later meets.
                    config.setScheduleDayOfMonth((Integer) dayOfMonthSpinner.getValue());
                }
            }

            try {
                // On success only the job name is cleared, so the same settings can be saved again
                // under a new name. Either way the method returns after the save attempt without
                // running anything.
                scheduler.saveJob(config);
                JOptionPane.showMessageDialog(this,
                        "Job \"" + config.jobName + "\" saved successfully!",
                        "Saved", JOptionPane.INFORMATION_MESSAGE);
                jobNameField.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save job: " + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        // ── Run immediately ───────────────────────────────────────
        config.scheduleType = JobConfig.ScheduleType.IMMEDIATE;

        // Create a timestamped output folder for this manual run
        try {
            // Each manual run writes into a subfolder named Manual_Export_ followed by a
            // yyyyMMdd_HHmmss stamp. createDirectories also creates the chosen output folder if it
            // is missing.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            Path manualDir = Path.of(outputDir)
                    .resolve("Manual_Export_" + timestamp);
            Files.createDirectories(manualDir);
            config.outputDirectory = manualDir.toString();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not create output folder:\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Restore last run time from persisted job history
        if (config.incrementalMode && config.lastRunAt == null) {
            // The lookup uses the fixed type name "From Records", the same jobTypeName the worker
            // below records. An incremental manual run therefore resumes from the last successful
            // run saved under that name; with none, lastRunAt stays null.
            Instant lastRunInstant = scheduler.getLastSuccessTime("From Records");
            if (lastRunInstant != null)
                config.lastRunAt = lastRunInstant;
        }

        // The window ancestor is cast to Frame, so this panel must sit inside a Frame such as a
        // JFrame when a run starts.
        ExportProgressDialog progressDialog = new ExportProgressDialog(
                (Frame) SwingUtilities.getWindowAncestor(this),
                "Downloading from " + selectedRecordIds.size() + " Records",
                config.fileType);

        // includeChildren is tested first, so childObjectNames is only read after the branch above
        // assigned it.
        if (config.includeChildren && !config.childObjectNames.isEmpty()) {
            List<String> childNames = config.childObjectNames;
            if (childNames != null && !childNames.isEmpty()) {
                for (String childName : childNames) {
                    JPanel childRow = new JPanel(new BorderLayout(8, 0));
                    childRow.setOpaque(false);
                    childRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
                    childRow.setAlignmentX(Component.LEFT_ALIGNMENT);

                    JLabel childNameLabel = new JLabel(childName);
                    childNameLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    childNameLabel.setForeground(Color.decode("#212529"));

                    JLabel childStatusLabel = new JLabel("Waiting");
                    childStatusLabel.setFont(new Font("Tahoma", Font.BOLD, 13));
                    childStatusLabel.setForeground(Color.decode("#6c757d"));
                    // Each status label is registered by child API name, the same key
                    // statusListener passes on from each event's objectName.
                    progressDialog.childLabels.put(childName, childStatusLabel);

                    childRow.add(childNameLabel, BorderLayout.CENTER);
                    childRow.add(childStatusLabel, BorderLayout.EAST);
                    progressDialog.childObjectsPanel.add(childRow);
                    progressDialog.childObjectsPanel.add(Box.createVerticalStrut(3));
                }
                // The child panel is made visible only when at least one child row was added.
                progressDialog.childObjectsPanel.setVisible(true);
            }
        }

        // Cancel in the dialog calls the shared runner's cancel method.
        progressDialog.cancelTask = runner::cancel;
        progressDialog.setOutputFolder(config.outputDirectory);
        // Set on the shared runner before the run and cleared in the worker's finally block.
        // RUNNING marks the child as running, COMPLETED passes false to setChildStatus, and every
        // other status passes true.
        runner.statusListener = childProgress -> {
            if (childProgress.status() == ExportJobRunner.ProgressEvent.ExportStatus.RUNNING)
                progressDialog.markRunning(childProgress.objectName());
            else if (childProgress.status() == ExportJobRunner.ProgressEvent.ExportStatus.COMPLETED)
                progressDialog.setChildStatus(childProgress.objectName(), false);
            else
                progressDialog.setChildStatus(childProgress.objectName(), true);
        };

        // Run export in background thread; don't block UI
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            // Runs the export off the event thread; progress events from runner.execute go
            // straight to the dialog.
            @Override protected Void doInBackground() throws Exception {
                JobRun run = new JobRun();
                run.jobName     = config.jobName;
                run.jobTypeName = "From Records";
                run.source      = "MANUAL";
                run.outputDirectory = config.outputDirectory != null ? config.outputDirectory : "";
                run.startedAt = Instant.now();
                run.status    = JobRun.RunStatus.RUNNING;
                try {
                    runner.execute(config, run, progressEvent ->
                            progressDialog.updateProgress(progressEvent));
                    run.finishedAt = Instant.now();
                    // PARTIAL when the runner counted any error, SUCCESS otherwise.
                    run.status     = run.errorCount > 0
                            ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
                } catch (Exception ex) {
                    run.finishedAt  = Instant.now();
                    run.status      = JobRun.RunStatus.EXCEPTION;
                    run.errorMessage = ex.getMessage();
                    // Rethrown so that get() in done() sees the failure and calls fail on the
                    // dialog.
                    throw ex;
                } finally {
                    runner.statusListener = null;
                    // Covers a Throwable that is not an Exception, which skips both branches
                    // above, so no history entry is saved as still RUNNING.
                    if (run.status == JobRun.RunStatus.RUNNING) {
                        run.status     = JobRun.RunStatus.EXCEPTION;
                        run.finishedAt = Instant.now();
                    }
                    // A history save failure is reported through invokeLater because this code
                    // runs on the worker thread, not the event thread.
                    try { scheduler.saveHistory(run); } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(RecordExportPanel.this,
                                "Could not save the run to Job History:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                    }
                }
                // Reached only when execute returned normally; after an exception the rethrow
                // skips this line and done() reports the failure instead.
                progressDialog.finish(run.successCount, run.errorCount, run.bytesTransferred);
                return null;
            }
            @Override protected void done() {
                // get() rethrows the background exception wrapped in an ExecutionException, and
                // rootMessage turns it into the dialog's failure text.
                try { get(); } catch (Exception ex) {
                    progressDialog.fail(FileUtils.rootMessage(ex));
                }
            }
        };
        progressDialog.setVisible(true);
        worker.execute();
    }

    // ────────────────────────────────────────────────────────────
    //  Object selection
    // ────────────────────────────────────────────────────────────

    final void selectObject(String sObjectName, JPopupMenu popup) {
        // suppressEvents brackets the programmatic setText so the document listener does not
        // reopen the popup, which is then hidden explicitly.
        suppressEvents = true;
        objectField.setText(sObjectName);
        suppressEvents = false;
        popup.setVisible(false);
        // Stores the full entry. The record table is not cleared here, so results for the previous
        // object remain until the next search.
        selectedObject = sObjectName;
        // Children reload only when the option is already ticked; otherwise they load when the box
        // is ticked later.
        if (includeChildrenCheck != null && includeChildrenCheck.isSelected()) {
            String sObjectApiName = SalesforceClient.extractApiName(sObjectName);
            if (sObjectApiName != null && !sObjectApiName.isBlank())
                loadChildren(sObjectApiName);
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Recursive enable/disable helper
    // ────────────────────────────────────────────────────────────

    private static void setEnabledRecursive(Component component, boolean enabled) {
        // In Swing, setEnabled on a container does not change its children, so every descendant is
        // set explicitly in a depth-first walk.
        component.setEnabled(enabled);
        if (component instanceof Container container)
            for (Component child : container.getComponents())
                setEnabledRecursive(child, enabled);
    }

    // ────────────────────────────────────────────────────────────
    //  Cron validation
    // ────────────────────────────────────────────────────────────

    private static String validateCron(String cron) {
        // Returns the empty string for a valid expression and an error message otherwise; callers
        // test isEmpty, not null.
        if (cron == null || cron.isBlank())
            return "Expression is empty.";
        // Runs of whitespace separate fields, so "0  8 * * *" with two spaces still has five
        // fields.
        String[] parts = cron.trim().split("\\s+");
        if (parts.length != 5)
            return "Expected 5 fields, got " + parts.length + ".";
        // Weekday accepts 0–7, so both 0 and 7 pass. Day of month is checked only against 1–31,
        // without regard to the month.
        int[][] ranges = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[]  names  = {"minute","hour","day","month","weekday"};
        // Month and weekday also accept three-letter names in any case; minute, hour and day
        // accept numbers only.
        String[][] known = {
                null, null, null,
                {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
                {"SUN","MON","TUE","WED","THU","FRI","SAT"}
        };
        // Fields are checked left to right and the first failing field is reported by name.
        for (int fieldIndex = 0; fieldIndex < 5; fieldIndex++) {
            String fieldError = validateCronField(parts[fieldIndex],
                    ranges[fieldIndex][0], ranges[fieldIndex][1], known[fieldIndex]);
            if (fieldError != null)
                return "Field '" + names[fieldIndex] + "': " + fieldError;
        }
        return "";
    }

    /**
     * Checks a field recursively: a step "/" is handled first, then a list ",", then a range "-",
     * then a single name or number. For example "1-5/2" splits into base "1-5" (both ends in
     * range) and step 2, so it passes; "0,30" checks 0 and 30 separately.
     */
    private static String validateCronField(String expr, int min, int max, String[] known) {
        if ("*".equals(expr) || "?".equals(expr)) return null;
        // The base before the slash is validated unless it is "*"; the step only has to parse as a
        // positive integer.
        if (expr.contains("/")) {
            String[] slashParts = expr.split("/", 2);
            if (!"*".equals(slashParts[0])) {
                String baseError = validateCronField(slashParts[0], min, max, known);
                if (baseError != null) return baseError;
            }
            try {
                int step = Integer.parseInt(slashParts[1]);
                return step > 0 ? null : "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step: " + slashParts[1];
            }
        }
        // Each list element is checked on its own, so "1-3,5" becomes the range "1-3" and the
        // value "5".
        if (expr.contains(",")) {
            for (String part : expr.split(",")) {
                String partError = validateCronField(part.trim(), min, max, known);
                if (partError != null) return partError;
            }
            return null;
        }
        // Both range ends go through the same checks, so MON-FRI passes through the names table
        // and 1-5 through the numeric range. A leading minus, as in "-1", splits into an empty
        // left end, which is reported as unrecognised.
        if (expr.contains("-")) {
            String[] rangeParts = expr.split("-", 2);
            String lowerError = validateCronField(rangeParts[0], min, max, known);
            String upperError = validateCronField(rangeParts[1], min, max, known);
            return lowerError != null ? lowerError : upperError;
        }
        // Names are matched before trying a number, so "mon" passes for weekday while "13" fails
        // the month range.
        if (known != null)
            for (String knownValue : known)
                if (knownValue.equalsIgnoreCase(expr)) return null;
        try {
            // Values that do not parse as integers, including ones too large for int, are reported
            // as unrecognised.
            int value = Integer.parseInt(expr);
            return (value >= min && value <= max) ? null
                    : "Value " + value + " out of [" + min + ".." + max + "].";
        } catch (NumberFormatException ex) {
            return "Unrecognised: " + expr;
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Section / widget factories
    // ────────────────────────────────────────────────────────────

    private static JPanel createSection(String title) {
        // Each section is a white panel with a vertical BoxLayout inside a titled line border plus
        // 4/8 px padding. Its maximum size is unbounded, so callers that need a fixed height, such
        // as Job Name, set one themselves.
        JPanel section = new JPanel();
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setBackground(Color.decode("#ffffff"));
        section.setBorder(new CompoundBorder(
                new TitledBorder(new LineBorder(Color.decode("#dee2e6")), title,
                        TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        section.setAlignmentX(Component.LEFT_ALIGNMENT);
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return section;
    }

    private static JRadioButton createRadio(String label, boolean selected) {
        // Builds a transparent radio in the shared font, left-aligned for BoxLayout parents.
        // Grouping is left to the caller's ButtonGroup.
        JRadioButton radio = new JRadioButton(label, selected);
        radio.setOpaque(false);
        radio.setFont(new Font("Tahoma", Font.PLAIN, 15));
        radio.setAlignmentX(Component.LEFT_ALIGNMENT);
        return radio;
    }

    // ════════════════════════════════════════════════════════════
    //  RecordRow  — row model for the record search result table
    // ════════════════════════════════════════════════════════════

    static final class RecordRow {
        /**
         * id, name and createdDate are fixed at construction; selected is the only mutable field
         * and is toggled through the table's tick column.
         */
        final String id; final String name; final String createdDate;
        boolean selected = false;
        RecordRow(String id, String name, String createdDate) {
            this.id = id; this.name = name; this.createdDate = createdDate;
        }
    }

    // ════════════════════════════════════════════════════════════
    //  RecordCellRenderer
    // ════════════════════════════════════════════════════════════

    static final class RecordCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Calling super first keeps the default selection and focus handling; the text,
            // foreground and background are then overridden.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Wraps the value in HTML underline tags; a null value renders as an empty underlined
            // cell.
            setText("<html><u>" + (value != null ? value.toString() : "") + "</u></html>");
            setForeground(Color.decode("#1565c0"));
            // Unselected cells are forced to white instead of any alternating row colour from the
            // look-and-feel.
            setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);
            return this;
        }
    }

    // ════════════════════════════════════════════════════════════
    //  RecordTableModel
    // ════════════════════════════════════════════════════════════

    static final class RecordTableModel extends AbstractTableModel {
        /**
         * The first header is empty because column 0 holds the tick boxes; the panel later
         * replaces that header value.
         */
        private static final String[] columnNames = {"", "Id", "Name", "Created Date"};
        final List<RecordRow> rows = new ArrayList<>();

        public int    getRowCount()           { return rows.size(); }
        public int    getColumnCount()        { return columnNames.length; }
        public String getColumnName(int col)  { return columnNames[col]; }
        /**
         * Only the tick column is editable; Id, Name and Created Date are read-only.
         */
        public boolean isCellEditable(int row, int col) { return col == 0; }
        /**
         * Returning Boolean for column 0 makes JTable use its built-in checkbox renderer and
         * editor there.
         */
        public Class<?> getColumnClass(int col) { return col == 0 ? Boolean.class : String.class; }

        public Object getValueAt(int row, int col) {
            RecordRow record = rows.get(row);
            return switch (col) {
                case 0  -> record.selected;
                case 1  -> record.id;
                case 2  -> record.name;
                case 3  -> record.createdDate;
                default -> "";
            };
        }

        public void setValueAt(Object value, int row, int col) {
            if (col == 0) {
                // Boolean.TRUE.equals treats null or any non-Boolean value as unticked. The update
                // event repaints only this cell.
                rows.get(row).selected = Boolean.TRUE.equals(value);
                fireTableCellUpdated(row, col);
            }
        }
    }
}
