/*
 * Because the three sender fields are blanked before senderDescription() is called, the label text
 * is rebuilt after the reset.
 */
package com.selnorio.sfdc.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Clears the selected sender, resets its label and clears the list selection. */
final class ClearListener extends MouseAdapter {
    private SettingsDialog owner;

    ClearListener(SettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
        owner.senderId = "";
        owner.senderName = "";
        owner.senderEmail = "";
        owner.senderLabel.setText(owner.senderDescription());
        owner.senderLabel.setForeground(Color.decode("#6c757d"));
        owner.userList.clearSelection();
    }
}
