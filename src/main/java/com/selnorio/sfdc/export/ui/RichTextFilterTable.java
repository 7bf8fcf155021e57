/*
 * A JTable for the rich-text filter rows that picks a cell editor per column from the current row.
 * Column 1 gets the shared field picker, offering only fields not used by other rows. Column 2
 * gets an operator combo for the field's type, column 3 a value editor for that type, and column 4
 * the remove-button editor. Editors for columns 2 and 3 are built again on each edit request, so
 * they follow the row's current field. Only columns 1 and 4 get custom renderers; all others fall
 * back to JTable's defaults.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.selnorio.sfdc.export.ui.RichTextExportPanel.FieldOption;
import com.selnorio.sfdc.export.ui.RichTextExportPanel.FilterRow;
import com.selnorio.sfdc.export.ui.RichTextExportPanel.FilterTableModel;
import com.selnorio.sfdc.export.ui.RichTextExportPanel.RemoveButtonEditor;

final class RichTextFilterTable extends JTable {
    private RemoveButtonEditor removeEditor;
    private TableCellRenderer fieldRenderer;
    private TableCellRenderer removeRenderer;
    private RichTextExportPanel panel;

    RichTextFilterTable(RichTextExportPanel panel, FilterTableModel tm, RemoveButtonEditor removeEditor,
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
            Set<String> used = new HashSet<>();
            // Rows other than the edited one are collected, so the row's own field stays
            // selectable. With rows on Name and Status and row 1 being edited, only Name is
            // excluded.
            for (int r = 0; r < ftm.rows.size(); r++)
                if (r != row && ftm.rows.get(r).field != null)
                    used.add(ftm.rows.get(r).field.apiName);
            List<FieldOption> items = new ArrayList<>();
            for (int i = 0; i < panel.fieldOptionsModel.getSize(); i++) {
                FieldOption f = panel.fieldOptionsModel.getElementAt(i);
                if (!used.contains(f.apiName))
                    items.add(f);
            }
            // Hands the filtered choices and the row's current field, possibly null, to the shared
            // picker before it is returned.
            panel.pickerEditor.setChoices(items, panel.filterModel.rowAt(row).field);
            return panel.pickerEditor;
        }
        if (col == 2) { // Operator combo
            FilterRow fr = panel.filterModel.rowAt(row);
            // A row with no field yet gets the "string" operators.
            String fieldType = fr.field != null ? fr.field.fieldType : "string";
            List<String> ops = FieldOption.operatorsFor(fieldType);
            JComboBox<String> combo = new JComboBox<>(ops.toArray(new String[0]));
            combo.setFont(new Font("Tahoma", Font.PLAIN, 15));
            DefaultCellEditor de = new DefaultCellEditor(combo);
            // One click opens the combo instead of the default double click.
            de.setClickCountToStart(1);
            return de;
        }
        if (col == 3) { // Value column — type-aware editor, fresh each time
            FilterRow fr = panel.filterModel.rowAt(row);
            if (fr.field != null) {
                switch (fr.field.fieldType) {
                    case "boolean":
                        // Boolean values are offered as the strings "true" and "false".
                        JComboBox<String> bc = new JComboBox<>(new String[] { "true", "false" });
                        bc.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(bc);
                    case "picklist":
                        // The dropdown lists only the active picklist values collected by the
                        // filter field loader.
                        JComboBox<String> pc = new JComboBox<>(fr.field.picklistValues.toArray(new String[0]));
                        pc.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(pc);
                    default:
                        // Any other type gets a text editor seeded with the row's current value.
                        return RichTextExportPanel.createCellEditor(fr.value);
                }
            }
            // Without a chosen field the value editor starts empty.
            return RichTextExportPanel.createCellEditor("");
        }
        if (col == 4)
            return removeEditor;
        // Column 0 and any other column use JTable's default editor.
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
