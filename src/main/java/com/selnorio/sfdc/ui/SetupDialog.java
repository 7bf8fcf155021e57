/*
 * Builds and shows a modal first-run dialog that either activates an existing subscription or
 * registers a new account, and returns whether setup counts as done. show() lays out the panels
 * and wires the radio buttons, which swap between a subscription-ID panel and a registration form,
 * and the Continue handler, which validates input and starts ActivationWorker or
 * RegistrationWorker. The workers share state through package-private fields: they call setStatus,
 * set activated or offline, re-enable continueButton and dispose the dialog. Because
 * setVisible(true) on a modal dialog blocks until disposal, show() reads activated only after the
 * dialog has closed.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.export.LicenseManager;
import com.selnorio.sfdc.ui.controls.StatusIcons;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.LicenseStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Modal product setup dialog.
 * Two modes: "I already have a Subscription ID" or "I am using this for the first time".
 * Blocks until the dialog is closed.
 */
public final class SetupDialog {

    private final Frame parentFrame;
    final LicenseManager licenseManager;
    final LicenseStore store;
    /**
     * Created anew on each show() call; disposing it, whether from a worker, Close or the title
     * bar, is what ends the modal wait.
     */
    JDialog dialog;
    private JRadioButton existingRadio, newRadio;

    // Existing subscriber fields
    private JTextField subscriptionField;

    // New subscriber fields
    private JTextField companyField, emailField, contactField, websiteField;

    // Shared status bar
    private JLabel statusIcon;
    private JLabel statusLabel;

    // Continue button reference (for setEnabled during async ops)
    StyledButton continueButton;

    /**
     * Set only by a successful activation or registration, or by a Continue click in offline mode;
     * show() returns it.
     */
    boolean activated = false;
    /**
     * Set by RegistrationWorker after a failed registration; once true, Continue skips all
     * validation.
     */
    boolean offline = false;

    public SetupDialog(Frame parentFrame, LicenseManager licenseManager, LicenseStore store) {
        this.parentFrame = parentFrame;
        this.licenseManager = licenseManager;
        this.store = store;
    }

    /** Shows the dialog and blocks until closed. Returns true if activated or continued offline. */
    public boolean show() {
        dialog = new JDialog(parentFrame, "Product Setup", true);
        // Closing from the title bar disposes the dialog and leaves activated as it is, so show()
        // returns false unless setup already succeeded.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(560, 560);
        dialog.setLocationRelativeTo(parentFrame);
        dialog.setResizable(false);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Color.decode("#f8f9fa"));

        // Header
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(16, 24, 16, 24));
        JLabel title = new JLabel("Welcome to SFDC File Exporter (Bulk Download Salesforce Files)");
        title.setFont(new Font("Tahoma", Font.BOLD, 15));
        title.setForeground(Color.WHITE);
        JLabel sub = new JLabel("One-time setup - takes only a few seconds");
        sub.setFont(new Font("Tahoma", Font.PLAIN, 13));
        sub.setForeground(Color.decode("#90a4ae"));
        JPanel titleBox = new JPanel(new GridLayout(2, 1, 0, 3));
        titleBox.setOpaque(false);
        titleBox.add(title); titleBox.add(sub);
        header.add(titleBox, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        // Body
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Color.decode("#f8f9fa"));
        body.setBorder(new EmptyBorder(24, 28, 16, 28));

        JLabel intro = new JLabel("<html><div style='width:480px;color:#212529'>Please choose how you would like to get started:</div></html>");
        intro.setFont(new Font("Tahoma", Font.PLAIN, 15));
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(intro);
        body.add(Box.createVerticalStrut(20));

        existingRadio = createRadio(
            "<html><b>I already have a Subscription ID</b> "
            + "<span style='color:#6c757d;font-size:12pt'>- I purchased or used this app before</span></html>");
        newRadio = createRadio(
            "<html><b>I am using this for the first time</b> "
            + "<span style='color:#6c757d;font-size:12pt'>- Create a free account for me</span></html>");

        ButtonGroup bg = new ButtonGroup();
        bg.add(existingRadio); bg.add(newRadio);
        // The first-time path is the default, which is why existingPanel starts hidden and
        // newPanel visible.
        newRadio.setSelected(true);
        body.add(existingRadio);
        body.add(Box.createVerticalStrut(6));
        body.add(newRadio);
        body.add(Box.createVerticalStrut(20));

        // Subscription ID panel
        JPanel existingPanel = new JPanel();
        existingPanel.setLayout(new BoxLayout(existingPanel, BoxLayout.Y_AXIS));
        existingPanel.setOpaque(false);
        existingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel subLbl = new JLabel("Enter your 10-digit Subscription ID:");
        subLbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        subLbl.setForeground(Color.decode("#6c757d"));
        subLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        subscriptionField = new JTextField();
        subscriptionField.setFont(new Font("Monospaced", Font.PLAIN, 16));
        subscriptionField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height keeps BoxLayout from stretching the field vertically while still
        // letting it fill the width.
        subscriptionField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        // A client property for look-and-feels that read it; where the installed one does not, no
        // hint text appears.
        subscriptionField.putClientProperty("JTextField.placeholderText", "e.g. 1234567890");
        JLabel subHint = new JLabel("<html><div style='color:#6c757d'>The Subscription ID links multiple installations to one account. "
            + "The server will verify that this subscription allows another installation.</div></html>");
        subHint.setFont(new Font("Tahoma", Font.PLAIN, 12));
        subHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        existingPanel.add(subLbl);
        existingPanel.add(Box.createVerticalStrut(4));
        existingPanel.add(subscriptionField);
        existingPanel.add(Box.createVerticalStrut(6));
        existingPanel.add(subHint);
        // Stays hidden until the existing-subscription radio is chosen.
        existingPanel.setVisible(false);
        body.add(existingPanel);

        // New subscriber form
        JPanel newPanel = new JPanel(new GridBagLayout());
        newPanel.setOpaque(false);
        newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // One constraints object is reused for every row: addRow overwrites gridx, gridy and
        // weightx each time, while insets, fill and anchor carry over.
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 0, 4, 8);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST;

        companyField = createField("Your company or full name");
        emailField = createField("name@example.com");
        contactField = createField("Optional");
        websiteField = createField("https://example.com  (optional)");

        addRow(newPanel, g, 0, "Company Name *", companyField);
        addRow(newPanel, g, 1, "Email *", emailField);
        addRow(newPanel, g, 2, "Contact Name *", contactField);
        addRow(newPanel, g, 3, "Website", websiteField);
        newPanel.setVisible(true);
        body.add(Box.createVerticalStrut(6));
        body.add(newPanel);

        // Status bar
        statusIcon = new JLabel();
        statusIcon.setPreferredSize(new Dimension(16, 16));
        // A single space gives the label a text height before any status is set.
        statusLabel = new JLabel(" ");
        statusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        statusRow.setOpaque(false);
        statusRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        statusRow.add(statusIcon);
        statusRow.add(statusLabel);
        body.add(Box.createVerticalStrut(10));
        body.add(statusRow);
        // Glue absorbs spare height so the content stays packed at the top.
        body.add(Box.createVerticalGlue());
        root.add(body, BorderLayout.CENTER);

        // Footer
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        footer.setBackground(Color.decode("#f8f9fa"));
        footer.setBorder(new MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")));
        StyledButton closeBtn = new StyledButton("Close", StyledButton.ButtonStyle.SECONDARY);
        closeBtn.addActionListener(e -> dialog.dispose());
        continueButton = new StyledButton("Continue", StyledButton.ButtonStyle.PRIMARY);
        footer.add(closeBtn);
        footer.add(continueButton);
        root.add(footer, BorderLayout.SOUTH);

        // Toggle panels
        existingRadio.addActionListener(e -> { existingPanel.setVisible(true); newPanel.setVisible(false); });
        newRadio.addActionListener(e -> { existingPanel.setVisible(false); newPanel.setVisible(true); });

        // Continue button: validate and activate
        continueButton.addActionListener(e -> {
            // Offline mode short-circuits validation, and the click counts as completed setup.
            if (offline) { activated = true; dialog.dispose(); return; }

            if (existingRadio.isSelected()) {
                // Subscription ID path
                String subId = subscriptionField.getText().trim();
                // Checked after trimming: for example " 0123456789 " passes, while "12345-67890"
                // or a nine-digit ID is rejected.
                if (!subId.matches("\\d{10}")) {
                    setStatus(false, "Subscription ID must be exactly 10 digits.");
                    return;
                }
                try {
                    // The ID is saved before the server is contacted, and ActivationWorker does
                    // not remove it, so it stays stored even if activation then fails.
                    store.setSubscriptionId(subId);
                } catch (IOException ex) {
                    setStatus(false, "Could not save subscription ID: " + ex.getMessage());
                    return;
                }

                // Disabling stops a second worker from starting; both workers re-enable the button
                // only on failure.
                continueButton.setEnabled(false);
                setStatus(null, "Validating Subscription ID and activating this installation...");

                new ActivationWorker(this, subId).execute();
            } else {
                // New subscriber path
                String company = companyField.getText().trim();
                String email = emailField.getText().trim();
                String contact = contactField.getText().trim();
                String website = websiteField.getText().trim();

                if (company.isEmpty()) { setStatus(false, "Company Name is required."); companyField.requestFocus(); return; }
                // Only an @ is required, so "a@" passes; the website may be empty and is passed on
                // as typed.
                if (email.isEmpty() || !email.contains("@")) { setStatus(false, "A valid Email address is required."); emailField.requestFocus(); return; }
                if (contact.isEmpty()) { setStatus(false, "Contact Name is required."); contactField.requestFocus(); return; }

                continueButton.setEnabled(false);
                setStatus(null, "Creating your account and activating this installation...");

                new RegistrationWorker(this, company, email, contact, website).execute();
            }
        });

        dialog.setContentPane(root);
        dialog.setVisible(true);
        // Reached only after disposal; true after a worker success or an offline Continue, false
        // after Close or the title bar otherwise.
        return activated;
    }

    /**
     * null shows a neutral in-progress message, true a success banner with a check icon and false
     * an error banner with a cross icon, which is why a boxed Boolean is used. The message is
     * wrapped in html tags, so callers can pass markup fragments. Workers call this from done(),
     * which runs on the event thread.
     */
    final void setStatus(Boolean success, String message) {
        if (success == null) {
            statusIcon.setIcon(null);
            // The neutral state removes the opaque banner, border and icon left by an earlier
            // success or error.
            statusLabel.setOpaque(false);
            statusLabel.setBackground(null);
            statusLabel.setBorder(null);
            statusLabel.setForeground(Color.decode("#6c757d"));
            statusLabel.setText("<html>" + message + "</html>");
        } else if (success) {
            statusIcon.setIcon(StatusIcons.checkIcon());
            statusLabel.setOpaque(true);
            statusLabel.setBackground(Color.decode("#1e8e3e"));
            statusLabel.setForeground(Color.WHITE);
            statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            statusLabel.setText("<html>" + message + "</html>");
        } else {
            statusIcon.setIcon(StatusIcons.crossIcon());
            statusLabel.setOpaque(true);
            statusLabel.setBackground(Color.decode("#d93025"));
            statusLabel.setForeground(Color.WHITE);
            statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            statusLabel.setText("<html>" + message + "</html>");
        }
    }

    private static JRadioButton createRadio(String html) {
        JRadioButton rb = new JRadioButton("<html>" + html + "</html>");
        rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        rb.setOpaque(false);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        return rb;
    }

    /** Returns the deepest cause's message, or its class name if it has none. */
    static String rootMessage(Throwable ex) {
        // Follows getCause() until it is null: an ExecutionException wrapping an IOException with
        // message "timeout" yields "timeout", while a cause with no message yields its simple
        // class name.
        Throwable cur = ex;
        while (cur.getCause() != null) cur = cur.getCause();
        String msg = cur.getMessage();
        return msg != null ? msg : cur.getClass().getSimpleName();
    }

    static String orNA(String value) {
        // Null, empty and whitespace-only values all count as missing; for example "  " becomes
        // "N/A".
        return value == null || value.isBlank() ? "N/A" : value;
    }

    private static JTextField createField(String placeholder) {
        JTextField f = new JTextField();
        f.setFont(new Font("Tahoma", Font.PLAIN, 15));
        f.putClientProperty("JTextField.placeholderText", placeholder);
        return f;
    }

    private static void addRow(JPanel panel, GridBagConstraints g, int row, String label, JTextField field) {
        // Mutates the shared constraints: the label column takes no extra width (weightx 0), while
        // the field column takes all of it (weightx 1.0).
        g.gridx = 0; g.gridy = row; g.weightx = 0;
        JLabel lbl = new JLabel(label);
        lbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        panel.add(lbl, g);
        g.gridx = 1; g.weightx = 1.0;
        panel.add(field, g);
    }
}
