/*
 * Runs subscription activation for the setup dialog off the event thread, then reports the outcome
 * back on it in done(). On success it shows the activation ID, marks the owning dialog activated
 * and disposes it after a one-shot 1200 ms timer. On failure it shows the deepest cause's message
 * and re-enables Continue so the user can retry.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.model.PackageInfo;

import javax.swing.SwingWorker;
import javax.swing.Timer;

final class ActivationWorker extends SwingWorker<PackageInfo, Void> {

    private String subscriptionId;
    private SetupDialog owner;

    ActivationWorker(SetupDialog owner, String subscriptionId) {
        this.owner = owner;
        this.subscriptionId = subscriptionId;
    }

    @Override
    protected PackageInfo doInBackground() throws Exception {
        return owner.licenseManager.activate(subscriptionId);
    }

    @Override
    protected void done() {
        try {
            get();
            // The get() call above only rethrows a background failure; its PackageInfo result is
            // not used, and the ID shown is read from the store instead.
            String activationId = owner.store.getActivationId();
            owner.setStatus(true, "Activated! Your Activation ID is: " + (activationId != null ? activationId : "N/A"));
            owner.activated = true;
            Timer t = new Timer(1200, ev -> owner.dialog.dispose());
            t.setRepeats(false);
            t.start();
        } catch (Exception ex) {
            owner.setStatus(false, SetupDialog.rootMessage(ex));
            owner.continueButton.setEnabled(true);
        }
    }
}
