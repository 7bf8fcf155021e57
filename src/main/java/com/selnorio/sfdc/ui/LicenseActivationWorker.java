package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.ui.controls.StyledButton;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class LicenseActivationWorker extends SwingWorker<Void, Void> {

    private com.selnorio.sfdc.util.LicenseStore service;
    private String subscriptionId;
    private StyledButton button;
    private SettingsDialog owner;

    LicenseActivationWorker(SettingsDialog owner, com.selnorio.sfdc.util.LicenseStore service,
                            String subscriptionId, StyledButton button) {
        this.owner = owner;
        this.service = service;
        this.subscriptionId = subscriptionId;
        this.button = button;
    }

    @Override
    protected Void doInBackground() throws Exception {
        if (service != null) service.setSubscriptionId(subscriptionId);
        if (owner.licenseManager != null) {
            SwingUtilities.invokeLater(() -> owner.setStatus(null,
                "Validating subscription and activating..."));
            owner.licenseManager.activate(subscriptionId);
        }
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            String id = service != null ? service.getActivationId() : "N/A";
            owner.subscriptionIdField.setText("");
            owner.setStatus(true, "Activated! ID: " + id + ". Restarting app...");
            javax.swing.Timer t = new javax.swing.Timer(1500, ev -> {
                owner.dialog.dispose();
                com.selnorio.sfdc.Main.restart();
            });
            t.setRepeats(false);
            t.start();
        } catch (Exception ex) {
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            String msg = cause.getMessage();
            if (msg != null && msg.startsWith("Could not write license file")) {
                // The license file could not be written; keep the existing activation.
                owner.setStatus(false, "Subscription could not be updated: " + msg);
            } else {
                if (service != null) service.clearActivation();
                owner.setStatus(false, "Activation failed: " + msg);
            }
            button.setEnabled(true);
        }
    }
}
