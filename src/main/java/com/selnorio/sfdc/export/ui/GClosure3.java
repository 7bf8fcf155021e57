package com.selnorio.sfdc.export.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Shows the cron help on click. */
final class GClosure3 extends MouseAdapter {

    private NotesExportPanel owner;

    GClosure3(NotesExportPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.showCronHelp();
    }
}
