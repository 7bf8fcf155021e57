package com.selnorio.sfdc.export.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * DocumentListener for the Object Search field, calling
 * refreshObjectList() on every insert or removal.
 */
final class NotesObjectSearchListener implements DocumentListener {

    private NotesExportPanel owner;

    NotesObjectSearchListener(NotesExportPanel owner) {
        this.owner = owner;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        owner.refreshObjectList();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        owner.refreshObjectList();
    }

    // changedUpdate is fired for attribute changes only, not text - no-op
    @Override
    public void changedUpdate(DocumentEvent e) {}
}
