/*
 * Filter table that picks each cell editor from the state of the filter panel it belongs to. The
 * field column offers only fields unused by other rows, the operator column the operators for the
 * row's field type, and the value column an editor matching that type. Choosing an operator
 * commits it and moves editing to the value cell of the same row. Other columns use the JTable
 * defaults.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.FieldInfo;
import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.FilterRow;
import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.FilterTableModel;
import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.FilterPanelState;
import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.PicklistEditor;
import com.selnorio.sfdc.export.ui.NotesExcelExportPanel.RemoveRowEditor;

final class NotesExcelFilterTable extends JTable {
    final FilterPanelState panelState;
    private RemoveRowEditor removeEditor;
    private TableCellRenderer fieldRenderer;
    private TableCellRenderer removeRenderer;
    private NotesExcelExportPanel panel;

    NotesExcelFilterTable(NotesExcelExportPanel panel, FilterTableModel model, FilterPanelState panelState, RemoveRowEditor removeEditor,
            TableCellRenderer fieldRenderer, TableCellRenderer removeRenderer) {
        super(model);
        this.panel = panel;
        this.panelState = panelState;
        this.removeEditor = removeEditor;
        this.fieldRenderer = fieldRenderer;
        this.removeRenderer = removeRenderer;
    }

    // ── Per-column cell editors ───────────────────────────────────────────
    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        if (column == 1) {
            // Field column — offer only fields not already chosen in other rows
            FilterTableModel ftm = panelState.filterModel;
            // The edited row is skipped so its own field stays selectable; with rows using Name
            // and Status, editing row 0 gives used = {Status} and Name remains a choice.
            Set<String> usedApiNames = new HashSet<>();
            for (int r = 0; r < ftm.rows.size(); r++) {
                if (r != row && ftm.rows.get(r).field != null)
                    usedApiNames.add(ftm.rows.get(r).field.name);
            }
            List<FieldInfo> filtered = new ArrayList<>();
            for (int i = 0; i < panelState.fieldModel.getSize(); i++) {
                FieldInfo f = panelState.fieldModel.getElementAt(i);
                // Fields are matched by API name, not by object identity.
                if (!usedApiNames.contains(f.name)) {
                    filtered.add(f);
                }
            }
            // One shared field editor serves every row; setChoices reloads it with this row's
            // choices and current field before it is returned.
            panelState.fieldEditor.setChoices(filtered, panelState.filterModel.rowAt(row).field);
            return panelState.fieldEditor;
        }
        if (column == 2) {
            FilterRow fr = panelState.filterModel.rowAt(row);
            // A row with no field yet gets the operators of a string field.
            String fieldType = fr.field != null ? fr.field.type : "string";
            List<String> ops = FieldInfo.operatorsFor(fieldType);
            JComboBox<String> combo = new JComboBox<>(ops.toArray(new String[0]));
            combo.setFont(new Font("Tahoma", Font.PLAIN, 15));
            DefaultCellEditor editor = new DefaultCellEditor(combo);
            // A one-element array lets the anonymous listener change the flag, since captured
            // locals must be effectively final.
            boolean[] cancelled = { false };
            combo.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // Reset on each opening so a cancel from an earlier popup does not block the
                    // next pick.
                    cancelled[0] = false;
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    cancelled[0] = true;
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // A cancelled popup leaves the operator cell in edit and does not jump to the
                    // value column.
                    if (cancelled[0])
                        return;
                    // On the next EDT cycle, commit the operator and move on
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        // Stop combo editing via the editor reference
                        editor.stopCellEditing();
                        // Open the Value editor and focus it
                        if (panelState.filterTable != null) {
                            // editCellAt returns false when the value cell can't be edited, and
                            // focus is then left alone.
                            if (panelState.filterTable.editCellAt(row, 3)) {
                                Component ec = panelState.filterTable.getEditorComponent();
                                if (ec != null)
                                    ec.requestFocusInWindow();
                            }
                        }
                    });
                }
            });
            return editor;
        }
        if (column == 3) {
            FilterRow fr = panelState.filterModel.rowAt(row);
            // Value editor depends on the field type
            if (fr.field != null) {
                switch (fr.field.type) {
                    case "picklist":
                        // Only the field's picklist values are offered, with no blank entry.
                        JComboBox<String> pickCombo = new JComboBox<>(fr.field.picklistValues.toArray(new String[0]));
                        pickCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(pickCombo);
                    case "multipicklist":
                        return new PicklistEditor(fr.field.picklistValues, panel);
                    case "boolean":
                        JComboBox<String> boolCombo = new JComboBox<>(new String[] { "true", "false" });
                        boolCombo.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(boolCombo);
                    default:
                        // Other types get a text editor seeded with the row's current value.
                        return NotesExcelExportPanel.createTextCellEditor(fr.value);
                }
            }
            // With no field chosen, the value editor starts empty regardless of the row's stored
            // value.
            return NotesExcelExportPanel.createTextCellEditor("");
        }
        // The same remove-row editor instance serves every row.
        if (column == 4)
            return removeEditor;
        return super.getCellEditor(row, column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Only the field and remove columns have custom renderers; the rest use JTable's defaults
        // by column class.
        if (column == 1)
            return fieldRenderer;
        if (column == 4)
            return removeRenderer;
        return super.getCellRenderer(row, column);
    }
}
