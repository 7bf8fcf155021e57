package com.selnorio.sfdc.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Runs the cancel action when the OAuth wait dialog is closed from its title bar. */
final class WindowCloseListener extends WindowAdapter {
    private ConnectionPanel panel;
    private Runnable onClose;

    WindowCloseListener(ConnectionPanel panel, Runnable onClose) {
        this.panel = panel;
        this.onClose = onClose;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        onClose.run();
    }
}
