/*
 * Picks an editor and renderer for each column of the Bulk Download filter table, reading the
 * rows, the field list and the shared field editor from the owning ExportPanel on every call.
 * Column 1 offers only fields not chosen in another row, column 2 lists the operators for the
 * row's field type, column 3 builds a value editor suited to that type, and column 4 reuses the
 * supplied remove editor; other columns fall back to JTable defaults. Picking an operator moves
 * editing straight on to the value cell of the same row.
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
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.selnorio.sfdc.export.ui.ExportPanel.FilterField;
import com.selnorio.sfdc.export.ui.ExportPanel.FilterRow;
import com.selnorio.sfdc.export.ui.ExportPanel.FilterTableModel;
import com.selnorio.sfdc.export.ui.ExportPanel.RemoveButtonEditor;

/**
 * Filter table of the Bulk Download panel: field picker, operators of the
 * field's type, a value editor by type and the remove column.
 */
final class BulkFilterTable extends JTable {
    /**
     * Shared remove-button editor handed back for column 4 on every request.
     */
    private RemoveButtonEditor removeEditor;
    /**
     * Custom renderers used only for column 1 (fields) and column 4 (remove); other columns use
     * JTable's defaults.
     */
    private TableCellRenderer fieldRenderer;
    private TableCellRenderer removeRenderer;
    /**
     * Owning panel whose filterModel, fieldModel and fieldEditor are read each time an editor is
     * requested.
     */
    private ExportPanel panel;

    BulkFilterTable(ExportPanel panel, FilterTableModel tm, RemoveButtonEditor removeEditor,
            TableCellRenderer fieldRenderer, TableCellRenderer removeRenderer) {
        super(tm);
        this.panel = panel;
        this.removeEditor = removeEditor;
        this.fieldRenderer = fieldRenderer;
        this.removeRenderer = removeRenderer;
    }

    // ── Editors ───────────────────────────────────────────────────────────
    @Override
    public TableCellEditor getCellEditor(int row, int col) {
        if (col == 1) {
            // Field column — offer only fields not already chosen in other rows
            FilterTableModel ftm = panel.filterModel;
            // Collects the API names picked in every other row; skipping the edited row keeps its
            // own field in the list. Example: rows Name, Status and an empty row; editing row 0
            // hides Status but still offers Name.
            Set<String> used = new HashSet<>();
            for (int r = 0; r < ftm.rows.size(); r++)
                if (r != row && ftm.rows.get(r).field != null)
                    used.add(ftm.rows.get(r).field.apiName);
            List<FilterField> items = new ArrayList<>();
            for (int i = 0; i < panel.fieldModel.getSize(); i++) {
                FilterField f = panel.fieldModel.getElementAt(i);
                if (!used.contains(f.apiName))
                    items.add(f);
            }
            // One field editor instance is refilled with the filtered list and told the row's
            // current field before being returned.
            panel.fieldEditor.setItems(items, ftm.rowAt(row).field);
            return panel.fieldEditor;
        }
        if (col == 2) { // Operator combo
            FilterRow fr = panel.filterModel.rowAt(row);
            // A row with no field yet gets the operators for "string".
            String fieldType = fr.field != null ? fr.field.type : "string";
            List<String> ops = FilterField.operatorsFor(fieldType);
            JComboBox<String> combo = new JComboBox<>(ops.toArray(new String[0]));
            combo.setFont(new Font("Tahoma", Font.PLAIN, 15));
            DefaultCellEditor editor = new DefaultCellEditor(combo);
            // One-element array so the anonymous listener can change the flag; it is cleared each
            // time the popup opens and set when the popup is cancelled.
            boolean[] cancelled = { false };
            combo.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    cancelled[0] = false;
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    cancelled[0] = true;
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // A cancelled popup, for example by Escape, leaves the operator cell in
                    // editing and skips the jump to the value column.
                    if (cancelled[0])
                        return;
                    // After an operator is picked, move editing on to the value column
                    SwingUtilities.invokeLater(() -> {
                        // Deferred to a later event so the combo's selection is committed first;
                        // stopCellEditing saves the operator, then editCellAt opens the value
                        // editor of this row and its component gets focus.
                        editor.stopCellEditing();
                        if (editCellAt(row, 3)) {
                            Component ec = getEditorComponent();
                            if (ec != null)
                                ec.requestFocusInWindow();
                        }
                    });
                }
            });
            return editor;
        }
        if (col == 3) { // Value column — type-aware editor, fresh each time
            FilterRow fr = panel.filterModel.rowAt(row);
            if (fr.field != null) {
                // Booleans and picklists get a fresh combo of allowed values, multi-select
                // picklists the panel's ValuesEditor, and any other type a text editor seeded with
                // the row's current value.
                switch (fr.field.type) {
                    case "boolean":
                        JComboBox<String> bc = new JComboBox<>(new String[] { "true", "false" });
                        bc.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(bc);
                    case "picklist":
                        JComboBox<String> pc = new JComboBox<>(fr.field.picklistValues.toArray(new String[0]));
                        pc.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(pc);
                    case "multipicklist":
                        return new ExportPanel.ValuesEditor(fr.field.picklistValues, panel);
                    default:
                        return ExportPanel.createTextCellEditor(fr.value);
                }
            }
            // With no field chosen the value cell is a blank text editor.
            return ExportPanel.createTextCellEditor("");
        }
        if (col == 4)
            return removeEditor;
        return super.getCellEditor(row, col);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int col) {
        if (col == 1)
            return fieldRenderer;
        if (col == 4)
            return removeRenderer;
        return super.getCellRenderer(row, col);
    }
}
