/*
 * Saves a subscription ID and activates it in the background from the settings dialog, then either
 * restarts the application or reports the failure. The ID is stored before activation is
 * attempted. A failure whose message starts with the license-file write prefix leaves the stored
 * activation alone; any other failure clears it. Both failure paths re-enable the button passed
 * in.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.Main;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.LicenseStore;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

final class LicenseActivationWorker extends SwingWorker<Void, Void> {

    private LicenseStore store;
    private String subscriptionId;
    private StyledButton button;
    private SettingsDialog owner;

    LicenseActivationWorker(SettingsDialog owner, LicenseStore store,
                            String subscriptionId, StyledButton button) {
        this.owner = owner;
        this.store = store;
        this.subscriptionId = subscriptionId;
        this.button = button;
    }

    @Override
    protected Void doInBackground() throws Exception {
        // A null store skips saving; with a null license manager nothing is activated, get() still
        // succeeds and done() takes the success path.
        if (store != null) store.setSubscriptionId(subscriptionId);
        if (owner.licenseManager != null) {
            // doInBackground runs off the event thread, so the status update is handed to it
            // through invokeLater.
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
            String id = store != null ? store.getActivationId() : "N/A";
            owner.subscriptionIdField.setText("");
            owner.setStatus(true, "Activated! ID: " + id + ". Restarting app...");
            Timer t = new Timer(1500, ev -> {
                owner.dialog.dispose();
                Main.restart();
            });
            t.setRepeats(false);
            t.start();
        } catch (Exception ex) {
            // get() wraps background exceptions in ExecutionException, so the cause carries the
            // real message; the fallback covers exceptions with no cause, such as an interruption.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            String msg = cause.getMessage();
            if (msg != null && msg.startsWith("Could not write license file")) {
                // The license file could not be written; keep the existing activation.
                owner.setStatus(false, "Subscription could not be updated: " + msg);
            } else {
                if (store != null) store.clearActivation();
                owner.setStatus(false, "Activation failed: " + msg);
            }
            button.setEnabled(true);
        }
    }
}
