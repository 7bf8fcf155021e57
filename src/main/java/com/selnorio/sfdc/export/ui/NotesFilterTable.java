/*
 * Filter table for Note filters that builds a fresh cell editor per column and row from the
 * panel's filter model and field choices. The field column offers only fields unused by other
 * rows, the operator column the operators for the row's field type, and the value column an editor
 * matching that type; picking an operator commits it and opens the value cell. Columns 1 and 4
 * have their own renderers.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * JTable that returns field-specific cell editors and renderers based on which column/row is being edited or rendered.
 */
final class NotesFilterTable extends JTable {

    private NotesFieldRenderer fieldChoiceRenderer;
    private NotesExportPanel.RemoveRowEditor removeEditor;
    private TableCellRenderer fieldRenderer;
    private TableCellRenderer removeRenderer;

    final NotesExportPanel panel;

    NotesFilterTable(NotesExportPanel panel, NotesExportPanel.FilterTableModel model, NotesFieldRenderer fieldChoiceRenderer, NotesExportPanel.RemoveRowEditor removeEditor, TableCellRenderer fieldRenderer, TableCellRenderer removeRenderer) {
        super(model);
        this.panel = panel;
        this.fieldChoiceRenderer = fieldChoiceRenderer;
        this.removeEditor = removeEditor;
        this.fieldRenderer = fieldRenderer;
        this.removeRenderer = removeRenderer;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        if (column == 1) {
            // Build the list of field names already chosen in other rows
            NotesExportPanel.FilterTableModel m = panel.filterModel;
            // The edited row is skipped so its own field stays available; with rows using Title
            // and OwnerId, editing row 1 gives taken = {Title}.
            java.util.Set<String> taken = new java.util.HashSet<>();
            for (int r = 0; r < m.rows.size(); r++) {
                if (r != row && m.rows.get(r).field != null)
                    taken.add(m.rows.get(r).field.apiName);
            }
            // Only offer unchosen fields (and the currently-selected one for this row)
            java.util.List<NotesExportPanel.FieldInfo> available = new java.util.ArrayList<>();
            for (int i = 0; i < panel.fieldChoices.getSize(); i++) {
                NotesExportPanel.FieldInfo fi = panel.fieldChoices.getElementAt(i);
                // Compared by API name, so a field is left out even when its FieldInfo is a
                // different instance.
                if (!taken.contains(fi.apiName)) available.add(fi);
            }
            // A new combo is built on each call, so its choices reflect the other rows at the
            // moment editing starts.
            JComboBox<NotesExportPanel.FieldInfo> cb = new JComboBox<>(
                    available.toArray(new NotesExportPanel.FieldInfo[0]));
            cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            cb.setRenderer(fieldChoiceRenderer);
            NotesExportPanel.FieldInfo current = panel.filterModel.getRow(row).field;
            // Rows without a field open on the combo's default, the first available field.
            if (current != null) cb.setSelectedItem(current);
            return new DefaultCellEditor(cb);
        }
        if (column == 2) {
            NotesExportPanel.FilterCondition fc = panel.filterModel.getRow(row);
            java.util.List<String> ops = NotesExportPanel.FieldInfo.operatorsFor(
                    fc.field != null ? fc.field.type : "string");
            JComboBox<String> cb = new JComboBox<>(ops.toArray(new String[0]));
            cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            DefaultCellEditor editor = new DefaultCellEditor(cb);
            // Held in an array so the anonymous listener can change it.
            boolean[] popupCancelled = {false};
            cb.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // Reset on each opening so an earlier cancel does not block this pick.
                    popupCancelled[0] = false;
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    popupCancelled[0] = true;
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // After an operator is picked, move editing on to the value column
                    if (!popupCancelled[0]) {
                        // Deferred to the next event cycle, after the popup has finished closing,
                        // before the edit is committed.
                        SwingUtilities.invokeLater(() -> {
                            editor.stopCellEditing();
                            // If the value cell isn't editable, editCellAt returns false and focus
                            // stays where it is.
                            if (panel.filterTable.editCellAt(row, 3)) {
                                Component c = panel.filterTable.getEditorComponent();
                                if (c != null) c.requestFocusInWindow();
                            }
                        });
                    }
                }
            });
            return editor;
        }
        if (column == 3) {
            NotesExportPanel.FilterCondition fc = panel.filterModel.getRow(row);
            if (fc.field != null) {
                // Each case yields a new editor; unlisted types get a text editor holding the
                // row's current value.
                return switch (fc.field.type) {
                    case "boolean" -> {
                        JComboBox<String> cb = new JComboBox<>(new String[]{"true", "false"});
                        cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        yield new DefaultCellEditor(cb);
                    }
                    case "picklist" -> {
                        JComboBox<String> cb = new JComboBox<>(fc.field.picklistValues.toArray(new String[0]));
                        cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        yield new DefaultCellEditor(cb);
                    }
                    // Multi-select picklists use the panel's multi-value editor instead of a
                    // combo.
                    case "multipicklist" -> new NotesExportPanel.MultiValueEditor(fc.field.picklistValues, panel);
                    default -> NotesExportPanel.textCellEditor(fc.value);
                };
            }
            // With no field the value editor starts empty.
            return NotesExportPanel.textCellEditor("");
        }
        if (column == 4) return removeEditor;
        return super.getCellEditor(row, column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Other columns keep JTable's default renderer for their column class.
        if (column == 1) return fieldRenderer;
        if (column == 4) return removeRenderer;
        return super.getCellRenderer(row, column);
    }
}
