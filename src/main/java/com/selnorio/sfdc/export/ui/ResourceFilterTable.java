/*
 * Builds a new cell editor for the filter table each time editing starts, based on the row's
 * current field. Column 1 offers the loaded fields that no other row uses yet. Column 2 offers the
 * operators for that field's type, and picking one moves editing to the value column. Column 3
 * chooses a value editor by field type, and column 4 returns one shared button editor. Rows are
 * read from panel.fieldModel and field choices from panel.fieldListModel, so the field combo stays
 * empty until the field list has loaded.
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

final class ResourceFilterTable extends JTable
{
    private ResourceFieldRenderer fieldRenderer;
    private ResourceExportPanel.ButtonCellEditor buttonEditor;
    private TableCellRenderer textRenderer;
    private TableCellRenderer buttonRenderer;
    final ResourceExportPanel panel;

    ResourceFilterTable(final ResourceExportPanel panel, final ResourceExportPanel.FieldTableModel fieldModel, final ResourceFieldRenderer fieldRenderer, final ResourceExportPanel.ButtonCellEditor buttonEditor, final TableCellRenderer textRenderer, final TableCellRenderer buttonRenderer)
    {
        this.panel = panel;
        this.fieldRenderer = fieldRenderer;
        this.buttonEditor = buttonEditor;
        this.textRenderer = textRenderer;
        this.buttonRenderer = buttonRenderer;
        super(fieldModel);
    }

    @Override
    public final TableCellEditor getCellEditor(final int row, final int column)
    {
        if (column == 1)
        {
            ResourceExportPanel.FieldTableModel fieldModel;
            final Set<String> usedNames = new HashSet<>();

            // Collects the API names chosen in every other row; the edited row is skipped so its
            // own field remains selectable. If rows 0 and 1 hold Name and Phone, editing row 1
            // hides only Name.
            for (int i = 0; i < (fieldModel = panel.fieldModel).rows.size(); ++i)
            {
                if (i != row && fieldModel.rows.get(i).field != null)
                {
                    usedNames.add(fieldModel.rows.get(i).field.apiName);
                }
            }

            final List<ResourceExportPanel.FieldInfo> choices = new ArrayList<>();

            for (int i = 0; i < panel.fieldListModel.getSize(); ++i)
            {
                final ResourceExportPanel.FieldInfo info = panel.fieldListModel.getElementAt(i);

                if (!usedNames.contains(info.apiName))
                {
                    choices.add(info);
                }
            }

            final JComboBox<ResourceExportPanel.FieldInfo> combo;
            (combo = new JComboBox<>(choices.toArray(new ResourceExportPanel.FieldInfo[0]))).setFont(new Font("Tahoma", Font.PLAIN, 15));
            combo.setRenderer(fieldRenderer);

            final ResourceExportPanel.FieldInfo current;
            // Preselects the row's current field so opening the editor does not change it.
            if ((current = panel.fieldModel.rowAt(row).field) != null)
            {
                combo.setSelectedItem(current);
            }

            return new DefaultCellEditor(combo);
        }
        else if (column == 2)
        {
            final ResourceExportPanel.FieldRow fieldRow;
            // A row with no field yet gets the operators for "string".
            final List<String> choices = ResourceExportPanel.FieldInfo.operatorsFor((fieldRow = panel.fieldModel.rowAt(row)).field != null ? fieldRow.field.type : "string");
            final JComboBox<String> combo;
            (combo = new JComboBox<>(choices.toArray(new String[0]))).setFont(new Font("Tahoma", Font.PLAIN, 15));
            final DefaultCellEditor editor = new DefaultCellEditor(combo);
            // A one-element array lets the anonymous listener change the flag, since captured
            // locals must be effectively final.
            final boolean[] suppressed = new boolean[]
            {
                false
            };
            // once an operator is picked, move editing on to the value column
            combo.addPopupMenuListener(new PopupMenuListener()
            {
                @Override
                public final void popupMenuWillBecomeVisible(final PopupMenuEvent event)
                {
                    // The flag is reset each time the popup opens, so an earlier cancel does not
                    // block the next pick.
                    suppressed[0] = false;
                }

                @Override
                public final void popupMenuCanceled(final PopupMenuEvent event)
                {
                    // Marks a dismissed popup so the hide handler below does not move on to the
                    // value column.
                    suppressed[0] = true;
                }

                @Override
                public final void popupMenuWillBecomeInvisible(final PopupMenuEvent event)
                {
                    if (!suppressed[0])
                    {
                        // Deferred so the combo finishes its selection first; stopCellEditing then
                        // commits the operator before the value cell is edited.
                        SwingUtilities.invokeLater(() ->
                        {
                            editor.stopCellEditing();
                            Component editorComponent;
    
                            // Focus is requested only if the value cell actually entered editing
                            // and has an editor component.
                            if (panel.fieldTable.editCellAt(row, 3) && (editorComponent = panel.fieldTable.getEditorComponent()) != null)
                            {
                                editorComponent.requestFocusInWindow();
                            }
                        });
                    }
                }
            });

            return editor;
        }
        else if (column == 3)
        {
            final ResourceExportPanel.FieldRow fieldRow;

            if ((fieldRow = panel.fieldModel.rowAt(row)).field != null)
            {
                // Boolean fields get a true/false combo, picklists their active values, and
                // multi-picklists a multi-select editor. Any other type gets a text editor
                // prefilled with the row's raw value.
                switch (fieldRow.field.type)
                {
                    case "boolean":
                        final JComboBox<String> booleanCombo;
                        (booleanCombo = new JComboBox<>(new String[]{"true", "false"})).setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(booleanCombo);
                    case "picklist":
                        final JComboBox<String> picklistCombo;
                        (picklistCombo = new JComboBox<>(fieldRow.field.picklistValues.toArray(new String[0]))).setFont(new Font("Tahoma", Font.PLAIN, 15));
                        return new DefaultCellEditor(picklistCombo);
                    case "multipicklist":
                        return new ResourceExportPanel.MultiSelectEditor(fieldRow.field.picklistValues, panel);
                    default:
                        return ResourceExportPanel.createTextEditor(fieldRow.rawValue);
                }
            }

            // With no field chosen, the value cell gets an empty text editor.
            return ResourceExportPanel.createTextEditor("");
        }
        else if (column == 4)
        {
            // The same button editor instance serves every row.
            return buttonEditor;
        }
        else
        {
            return super.getCellEditor(row, column);
        }
    }

    @Override
    public final TableCellRenderer getCellRenderer(final int row, final int column)
    {
        // Only the field and button columns get custom renderers; operator, value and any other
        // columns use the table's default renderers.
        if (column == 1)
        {
            return textRenderer;
        }
        else if (column == 4)
        {
            return buttonRenderer;
        }
        else
        {
            return super.getCellRenderer(row, column);
        }
    }

}
