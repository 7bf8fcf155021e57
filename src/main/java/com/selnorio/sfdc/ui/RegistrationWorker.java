/*
 * Creates a new account in the background for the setup dialog's first-time path, then on the
 * event thread reads both IDs from the store, restarts usage tracking under the activation ID and
 * records a first-registration event. Success shows both IDs, marks the dialog activated and
 * closes it after 2500 ms. Any failure switches the dialog to offline mode, where the relabelled
 * Continue button closes it as activated without contacting the server.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.export.UsageTracker;

import javax.swing.SwingWorker;
import javax.swing.Timer;

final class RegistrationWorker extends SwingWorker<Object, Void> {

    private String companyName, email, contactName, website;
    private SetupDialog owner;

    RegistrationWorker(SetupDialog owner, String companyName, String email, String contactName, String website) {
        this.owner = owner;
        this.companyName = companyName;
        this.email = email;
        this.contactName = contactName;
        this.website = website;
    }

    @Override
    protected Object doInBackground() throws Exception {
        return owner.licenseManager.register(companyName, email, contactName, website);
    }

    @Override
    protected void done() {
        try {
            get(); // throws on failure
            String activationId = owner.store.getActivationId();
            String subscriptionId = owner.store.getSubscriptionId();
            UsageTracker.reinitialize(activationId, "1.0.0");
            UsageTracker.getInstance().track("FIRST_REGISTRATION", null,
                    subscriptionId);
            owner.setStatus(true, "<html>Registration complete! "
                    + "Subscription ID: <b>" + SetupDialog.orNA(subscriptionId) + "</b> &nbsp;|&nbsp; "
                    + "Activation ID: <b>" + SetupDialog.orNA(activationId) + "</b></html>");
            owner.activated = true;
            Timer t = new Timer(2500, ev -> owner.dialog.dispose());
            t.setRepeats(false);
            t.start();
        } catch (Exception ex) {
            owner.setStatus(false,
                "<html>Could not reach the server: " + SetupDialog.rootMessage(ex) + "<br>"
                + "You can <b>Continue Offline</b> - activation will retry on first connection.</html>");
            owner.continueButton.setText("Continue Offline");
            // This flag is what makes the dialog's Continue handler take its early return on the
            // next click.
            owner.offline = true;
            owner.continueButton.setEnabled(true);
        }
    }
}
