package com.selnorio.sfdc.export.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer for field combo-box items - shows the field's display name, or a
 * "- select field -" placeholder for anything else.
 */
final class NotesFieldRenderer extends DefaultListCellRenderer {

    private NotesExportPanel panel;

    NotesFieldRenderer(NotesExportPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // The super call sets selection colours and font first; only the text is replaced
        // afterwards.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Anything that is not a FieldInfo, including null when nothing is selected, shows the
        // placeholder.
        setText(value instanceof NotesExportPanel.FieldInfo fi
                ? fi.displayName() : "- select field -");
        return this;
    }
}
