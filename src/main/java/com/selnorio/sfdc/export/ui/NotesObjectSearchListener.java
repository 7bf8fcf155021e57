package com.selnorio.sfdc.export.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * DocumentListener for the Object Search field, calling
 * refreshObjectList() on every insert or removal.
 */
final class NotesObjectSearchListener implements DocumentListener {

    private NotesExportPanel panel;

    NotesObjectSearchListener(NotesExportPanel panel) {
        this.panel = panel;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Runs on every keystroke. A setText over non-empty text fires a removal and then an
        // insertion, so the list refreshes twice.
        panel.refreshObjectList();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        panel.refreshObjectList();
    }

    // changedUpdate is fired for attribute changes only, not text - no-op
    @Override
    public void changedUpdate(DocumentEvent e) {}
}
