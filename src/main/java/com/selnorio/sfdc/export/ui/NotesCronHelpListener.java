/*
 * Mouse listener that calls showCronHelp on its NotesExportPanel each time the component it is
 * attached to is clicked.
 */
package com.selnorio.sfdc.export.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Shows the cron help on click. */
final class NotesCronHelpListener extends MouseAdapter {

    private NotesExportPanel panel;

    NotesCronHelpListener(NotesExportPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        panel.showCronHelp();
    }
}
