/*
 * Builds and shows a modal four-tab settings window, and on Save stores its proxy, logging,
 * history-deletion and failure-email settings. Each create*Panel method builds one tab and keeps
 * its input components in fields, and the Save listener in show() later reads those same fields.
 * That listener validates proxy and notification input, writes proxy values to Preferences and to
 * the JVM proxy system properties, and writes the rest into the shared LicenseStore settings. The
 * chosen email sender lives in senderId/senderName/senderEmail, which are seeded from stored
 * settings and replaced when a user is picked from an asynchronous search. The License tab has its
 * own button and worker, so the footer Save button is hidden while that tab is selected.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.Main;
import com.selnorio.sfdc.export.LicenseManager;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.ui.controls.StatusIcons;
import com.selnorio.sfdc.ui.controls.StyledButton;
import com.selnorio.sfdc.util.LicenseStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.json.JSONObject;

/**
 * Modal settings dialog with Proxy Configuration, Miscellaneous, Notifications
 * and License tabs.
 */
public class SettingsDialog {

    /**
     * Used only to warn when notification settings cannot be saved; every other storage failure in
     * the Save listener is swallowed silently.
     */
    private static final Logger LOG = Logger.getLogger(SettingsDialog.class.getName());

    // ── instance ─────────────────────────────────────────────────────────────
    private final Window owner;
    /**
     * When this is null the dialog runs in offline mode: the Notifications tab shows a warning
     * banner, the search controls are disabled, and searchUsers returns without doing anything.
     */
    final SalesforceClient salesforce;
    final LicenseManager licenseManager;

    // Proxy config fields
    private JCheckBox proxyEnabledBox;
    /**
     * These proxy inputs are pre-filled from Preferences in createProxyPanel and read back by the
     * Save listener; they are enabled only while proxyEnabledBox is ticked.
     */
    private JTextField proxyHostField;
    private JTextField proxyPortField;
    private JTextField proxyUserField;
    private JPasswordField proxyPasswordField;

    // Misc / logging fields
    private JCheckBox loggingBox;
    private JCheckBox historyDeletionBox;
    /**
     * Holds the logging flag as it was stored when the Miscellaneous tab was built. Save compares
     * it with the checkbox and shows the "Logs tab after next login" notice only when the value
     * changed.
     */
    private boolean loggingEnabledAtOpen;

    // Notifications fields
    private JCheckBox notifyOnFailureBox;
    /**
     * Its trimmed text is the keyword passed to searchUsers; pressing Enter in it starts a search
     * just like the Search button.
     */
    private JTextField userSearchField;
    /**
     * Cleared at the start of each search and again when results arrive, so it only ever holds the
     * rows from the latest search.
     */
    DefaultListModel<UserItem> userListModel;
    /**
     * List of Salesforce users found by the last search.
     */
    JList<UserItem> userList;

    /**
     * Shows the currently selected sender or the search status.
     */
    JLabel senderLabel;

    // Currently selected sender
    String senderId = "";
    /**
     * The three sender values are seeded from the stored notif_sf_user_* settings and overwritten
     * together when a list row is selected. An empty senderId means no sender, and Save refuses to
     * store enabled notifications in that state.
     */
    String senderName = "";
    String senderEmail = "";
    /**
     * The recipient, subject and body inputs are read by Save only while notifications are
     * enabled; otherwise Save stores empty strings for all of them.
     */
    private JTextField sendToField;
    private JTextField ccField;
    private JTextField subjectField;
    private JTextArea bodyArea;

    // License tab components
    JTextField subscriptionIdField;
    /**
     * Banner on the License tab, styled by setStatus. It starts as a single space so the label
     * already has its text height before any message appears.
     */
    private JLabel statusLabel;

    // The actual dialog window
    JDialog dialog;

    /**
     * The Save listener uses this to jump to the tab that holds an invalid field (index 0 for
     * proxy, 2 for notifications), so the order of addTab calls in show() must stay fixed.
     */
    private JTabbedPane tabbedPane;
    /**
     * Hidden while the License tab is selected, because that tab saves through its own Validate &
     * Activate button.
     */
    private StyledButton saveButton;

    /**
     * Last tab selected by the user — persisted across dialog invocations so the
     * dialog re-opens on the same tab the user was working on.
     */
    private static int selectedTab = 0;

    // ─────────────────────────────────────────────────────────────────────────
    // Constructor
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * @param owner      the parent window used for centering and dialog ownership
     * @param salesforce active Salesforce client, or {@code null} when not yet logged in
     * @param licenseManager the current {@link LicenseManager} instance
     */
    public SettingsDialog(Window owner, SalesforceClient salesforce, LicenseManager licenseManager) {
        this.owner = owner;
        this.salesforce = salesforce;
        this.licenseManager = licenseManager;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Display
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Builds the dialog UI and makes it visible (blocking on APPLICATION_MODAL).
     */
    public final void show() {
        // With APPLICATION_MODAL, the setVisible(true) call at the end of this method blocks until
        // the dialog is disposed by Cancel, by a successful Save or by closing the window.
        dialog = new JDialog(owner, "Settings", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setSize(720, 680);
        dialog.setLocationRelativeTo(owner);
        dialog.setResizable(true);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Color.decode("#f8f9fa"));

        // ── header bar ──────────────────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel headerTitle = new JLabel("Settings");
        headerTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        headerTitle.setForeground(Color.WHITE);
        header.add(headerTitle, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        // ── tabbed content ──────────────────────────────────────────────────
        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tabbedPane.setBackground(Color.decode("#f8f9fa"));

        // Tab 0 - Proxy Configuration
        tabbedPane.addTab("  Proxy Configuration  ", createProxyPanel());

        // Tab 1 - Miscellaneous (logging toggle, history deletion)
        tabbedPane.addTab("  Miscellaneous  ", createMiscPanel());

        // Tab 2 - Notifications
        tabbedPane.addTab("  Notifications  ", createNotificationsPanel());

        // Tab 3 - License
        tabbedPane.addTab("  License  ", createLicensePanel());

        // Restore last selected tab before adding to root
        int licenseTabIndex = tabbedPane.getTabCount() - 1;
        // Clamps the remembered index to the last tab, e.g. a stored 5 with four tabs selects 3.
        // selectedTab is static, so it is shared by every instance of this dialog.
        tabbedPane.setSelectedIndex(Math.min(selectedTab, tabbedPane.getTabCount() - 1));

        root.add(tabbedPane, BorderLayout.CENTER);

        // ── Button footer ────────────────────────────────────────────────────
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        footer.setBackground(Color.decode("#f8f9fa"));
        footer.setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
                new EmptyBorder(0, 16, 0, 16)
        ));

        saveButton = new StyledButton("Save", StyledButton.ButtonStyle.PRIMARY);

        StyledButton cancelBtn = new StyledButton("Cancel", StyledButton.ButtonStyle.SECONDARY);
        // Disposes the dialog without writing anything, so all edits are discarded; only the
        // static selectedTab keeps the last visited tab.
        cancelBtn.addActionListener(e -> dialog.dispose());

        // Validation runs proxy checks first, then notification checks. The first failure switches
        // to the matching tab, shows a warning and returns before anything is persisted, leaving
        // the dialog open for correction.
        saveButton.addActionListener(e -> {
            // Uses the Preferences node of ConnectionPanel's package, which is the same node that
            // createProxyPanel reads the proxy values from.
            Preferences prefs = Preferences.userNodeForPackage(ConnectionPanel.class);
            boolean enabled = proxyEnabledBox.isSelected();
            String host = proxyHostField.getText().trim();
            String port = proxyPortField.getText().trim();
            String username = proxyUserField.getText().trim();
            // The password is taken exactly as typed, without trimming, unlike the other proxy
            // fields.
            String password = new String(proxyPasswordField.getPassword());

            // A host is required only while the proxy is enabled; with the proxy disabled,
            // whatever text is left in the fields is still saved.
            if (enabled && host.isEmpty()) {
                tabbedPane.setSelectedIndex(0);
                JOptionPane.showMessageDialog(dialog,
                        "Proxy Host is required when proxy is enabled.",
                        "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The port is optional. When present it must parse as an int, so "8080" passes and
            // "80a" stops the save here.
            if (enabled && !port.isEmpty()) {
                try {
                    Integer.parseInt(port);
                } catch (NumberFormatException ex) {
                    tabbedPane.setSelectedIndex(0);
                    JOptionPane.showMessageDialog(dialog,
                            "Proxy Port must be a number.",
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // Notification fields validation
            boolean notifEnabled = notifyOnFailureBox.isSelected();
            // These checks run only while the notification box is ticked. Their order is: sender
            // chosen, Send To not empty, Send To syntax, CC syntax when CC is given, and subject
            // not empty.
            if (notifEnabled) {
                if (senderId == null || senderId.isEmpty()) {
                    tabbedPane.setSelectedIndex(2);
                    // The hint depends on connectivity because user search is disabled when there
                    // is no Salesforce client.
                    String hint = salesforce == null
                            ? "Open Settings from the dashboard after logging in."
                            : "Use the search box above to find and select a user.";
                    JOptionPane.showMessageDialog(dialog,
                            "<html>Please select a Salesforce user as the email sender.<br>" + hint + "</html>",
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String to = sendToField.getText().trim();
                if (to.isEmpty()) {
                    tabbedPane.setSelectedIndex(2);
                    JOptionPane.showMessageDialog(dialog,
                            "At least one recipient email address is required in 'Send To'.",
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // validateRecipients returns null when every address passes, or otherwise a
                // message that names the first bad address.
                String invalidTo = validateRecipients(to);
                if (invalidTo != null) {
                    tabbedPane.setSelectedIndex(2);
                    JOptionPane.showMessageDialog(dialog,
                            "Invalid address in 'Send To': " + invalidTo,
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String cc = ccField.getText().trim();
                if (!cc.isEmpty()) {
                    String invalidCc = validateRecipients(cc);
                    if (invalidCc != null) {
                        tabbedPane.setSelectedIndex(2);
                        JOptionPane.showMessageDialog(dialog,
                                "Invalid address in 'CC': " + invalidCc,
                                "Validation", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                // The body is not checked. An empty body is stored as empty, and the next time the
                // tab is built it falls back to the default template text.
                if (subjectField.getText().trim().isEmpty()) {
                    tabbedPane.setSelectedIndex(2);
                    JOptionPane.showMessageDialog(dialog,
                            "Email subject is required.",
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // Persist proxy settings
            prefs.putBoolean("proxy.enabled", enabled);
            prefs.put("proxy.host", host);
            prefs.put("proxy.port", port);
            prefs.put("proxy.username", username);
            prefs.put("proxy.password", password);

            // Apply proxy system properties immediately
            if (enabled && !host.isEmpty()) {
                System.setProperty("http.proxyHost", host);
                System.setProperty("https.proxyHost", host);
                if (!port.isEmpty()) {
                    // The port and credential properties are set only when their fields are
                    // non-empty.
                    System.setProperty("http.proxyPort", port);
                    System.setProperty("https.proxyPort", port);
                }
                if (!username.isEmpty()) {
                    System.setProperty("http.proxyUser", username);
                    System.setProperty("https.proxyUser", username);
                    System.setProperty("http.proxyPassword", password);
                    System.setProperty("https.proxyPassword", password);
                }
            } else {
                // Disabling the proxy removes all eight http and https proxy properties from the
                // JVM.
                String[] proxyProps = {
                    "http.proxyHost", "https.proxyHost",
                    "http.proxyPort", "https.proxyPort",
                    "http.proxyUser", "https.proxyUser",
                    "http.proxyPassword", "https.proxyPassword"
                };
                for (String prop : proxyProps) {
                    System.clearProperty(prop);
                }
            }

            // Save logging preference
            boolean loggingNow = loggingBox.isSelected();
            // Any exception from getting or saving the store is swallowed, so Save still goes on
            // to the notification settings and closes the dialog.
            try {
                LicenseStore store = LicenseStore.getInstance();
                store.settings.put("logging_enabled", loggingNow);
                store.save("app.json", store.settings);
                boolean historyDeletionAllowed = historyDeletionBox.isSelected();
                store.settings.put("allow_history_deletion", historyDeletionAllowed);
                store.save("app.json", store.settings);
                if (loggingNow) {
                    Main.setupLogging();
                }
            } catch (Exception ex) {
                // best-effort; storage may be unavailable
            }

            // Save notification settings
            try {
                LicenseStore store = LicenseStore.getInstance();
                // When notifications are disabled, every notification value is stored as an empty
                // string, so unticking the box clears the saved sender, recipients, subject and
                // body.
                String userId = notifEnabled ? senderId : "";
                String userName = notifEnabled ? senderName : "";
                String userEmail = notifEnabled ? senderEmail : "";
                String toEmails = notifEnabled ? sendToField.getText().trim() : "";
                String ccEmails = notifEnabled ? ccField.getText().trim() : "";
                String subject = notifEnabled ? subjectField.getText().trim() : "";
                String body = notifEnabled ? bodyArea.getText().trim() : "";
                store.settings.put("notif_on_failure", notifEnabled);
                // The null guards store "" in place of a null sender value.
                store.settings.put("notif_sf_user_id", userId != null ? userId : "");
                store.settings.put("notif_sf_user_name", userName != null ? userName : "");
                store.settings.put("notif_sf_user_email", userEmail != null ? userEmail : "");
                store.settings.put("notif_to_emails", toEmails != null ? toEmails : "");
                store.settings.put("notif_cc_emails", ccEmails != null ? ccEmails : "");
                store.settings.put("notif_subject", subject != null ? subject : "");
                store.settings.put("notif_body", body != null ? body : "");
                store.save("app.json", store.settings);
            } catch (Exception ex) {
                // A failure here is only logged; the dialog still closes as if the save had
                // succeeded.
                LOG.warning("Could not save notification settings: " + ex.getMessage());
            }

            // The dialog is disposed before the notice appears, so the notice is parented to the
            // owner window rather than to the closed dialog.
            dialog.dispose();
            // Shown only when the logging flag differs from its value at open, in either
            // direction.
            if (loggingNow != loggingEnabledAtOpen) {
                JOptionPane.showMessageDialog(owner,
                        "<html>Miscellaneous settings saved.<br>The <b>Logs</b> tab will appear after your next login.</html>",
                        "Settings Saved", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        footer.add(cancelBtn);
        footer.add(saveButton);
        root.add(footer, BorderLayout.SOUTH);

        // Set initial footer visibility and wire up tab change
        boolean startOnLicenseTab = (tabbedPane.getSelectedIndex() == licenseTabIndex);
        // Visibility is set directly here because the change listener only fires on later tab
        // changes, not for the initial selection.
        saveButton.setVisible(!startOnLicenseTab);
        tabbedPane.addChangeListener(ev -> {
            // Storing the index in the static field makes the next show() reopen on this tab, even
            // if this dialog is cancelled.
            selectedTab = tabbedPane.getSelectedIndex();
            saveButton.setVisible(tabbedPane.getSelectedIndex() != licenseTabIndex);
        });

        dialog.setContentPane(root);
        dialog.setVisible(true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tab 0 – Proxy Configuration panel
    // ─────────────────────────────────────────────────────────────────────────

    private JPanel createProxyPanel() {
        // Reads from the same Preferences node the Save listener writes to; a missing key gives
        // the proxy disabled with blank fields.
        Preferences prefs = Preferences.userNodeForPackage(ConnectionPanel.class);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#f8f9fa"));
        panel.setBorder(new EmptyBorder(20, 24, 20, 24));

        proxyEnabledBox = new JCheckBox("Enable Proxy");
        proxyEnabledBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        proxyEnabledBox.setOpaque(false);
        proxyEnabledBox.setSelected(prefs.getBoolean("proxy.enabled", false));
        proxyEnabledBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        proxyHostField = createTextField(prefs.get("proxy.host", ""));
        proxyPortField = createTextField(prefs.get("proxy.port", ""));
        proxyUserField = createTextField(prefs.get("proxy.username", ""));
        // The password field is created directly, not through createTextField, so its font is set
        // on the next line.
        proxyPasswordField = new JPasswordField(prefs.get("proxy.password", ""));
        proxyPasswordField.setFont(new Font("Tahoma", Font.PLAIN, 15));

        // Enable the proxy fields only while the proxy checkbox is ticked
        Runnable updateProxyFields = () -> {
            boolean enabled = proxyEnabledBox.isSelected();
            proxyHostField.setEnabled(enabled);
            proxyPortField.setEnabled(enabled);
            proxyUserField.setEnabled(enabled);
            proxyPasswordField.setEnabled(enabled);
        };
        proxyEnabledBox.addActionListener(e -> updateProxyFields.run());

        panel.add(proxyEnabledBox);
        panel.add(Box.createVerticalStrut(12));
        addField(panel, "Proxy Host", proxyHostField);
        addField(panel, "Proxy Port", proxyPortField);
        addField(panel, "Username (optional)", proxyUserField);
        addField(panel, "Password (optional)", proxyPasswordField);
        panel.add(Box.createVerticalGlue());
        updateProxyFields.run();
        return panel;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tab 1 – Miscellaneous panel
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Builds the "Miscellaneous" tab panel containing the "Enable local logging"
     * and "Allow History Deletion" toggle checkboxes.
     */
    private JPanel createMiscPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#f8f9fa"));
        panel.setBorder(new EmptyBorder(20, 24, 20, 24));

        // loadAppSettings returns null on failure, so every later use below checks for null first.
        LicenseStore store = loadAppSettings();
        // Set to false before the try, so an exception from isLoggingEnabled leaves the checkbox
        // unticked.
        loggingEnabledAtOpen = false;
        try {
            loggingEnabledAtOpen = store != null && store.isLoggingEnabled();
        } catch (Exception ignored) {
            // best-effort
        }

        // ── Logging section ──
        loggingBox = new JCheckBox("Enable local logging");
        loggingBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        loggingBox.setOpaque(false);
        loggingBox.setSelected(loggingEnabledAtOpen);
        loggingBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel hint = new JLabel(
                "<html><div style='width:520px;color:#6c757d'>" +
                "When enabled, application activity is written to rotating log files on your local disk. "
                + "A <b>Logs</b> tab will appear on the main dashboard where you can review and clear entries. "
                + "Log files are stored in the application home directory under the <code>logs</code> folder."
                + "</div></html>"
        );
        hint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel loggingInner = new JPanel();
        loggingInner.setLayout(new BoxLayout(loggingInner, BoxLayout.Y_AXIS));
        loggingInner.setOpaque(false);
        loggingInner.add(loggingBox);
        loggingInner.add(Box.createVerticalStrut(8));
        loggingInner.add(hint);

        JPanel loggingSection = createSection("Logging");
        loggingSection.add(loggingInner, BorderLayout.CENTER);
        panel.add(loggingSection);

        panel.add(Box.createVerticalStrut(16));

        // ── History Deletion section ──
        boolean historyDeletionAllowed = store != null && store.isHistoryDeletionAllowed();
        historyDeletionBox = new JCheckBox("Allow History Deletion");
        historyDeletionBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        historyDeletionBox.setOpaque(false);
        historyDeletionBox.setSelected(historyDeletionAllowed);
        historyDeletionBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel historyHint = new JLabel(
                "<html><div style='width:520px;color:#6c757d'>" +
                "When enabled, a <b>Clear History</b> link appears on the <b>Manual Exports</b> " +
                "and <b>Scheduled Jobs</b> subtabs, letting you permanently delete all run history records. " +
                "Disable this to prevent accidental deletion of historical data." +
                "</div></html>"
        );
        historyHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        historyHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel historyInner = new JPanel();
        historyInner.setLayout(new BoxLayout(historyInner, BoxLayout.Y_AXIS));
        historyInner.setOpaque(false);
        historyInner.add(historyDeletionBox);
        historyInner.add(Box.createVerticalStrut(8));
        historyInner.add(historyHint);

        JPanel historySection = createSection("History Deletion");
        historySection.add(historyInner, BorderLayout.CENTER);
        panel.add(historySection);

        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Returns a white, bordered BorderLayout panel with the title in NORTH; callers put their
     * content in CENTER.
     */
    private static JPanel createSection(String title) {
        JPanel section = new JPanel(new BorderLayout(0, 10));
        section.setBackground(Color.WHITE);
        section.setAlignmentX(Component.LEFT_ALIGNMENT);
        section.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#dee2e6")),
                new EmptyBorder(14, 16, 16, 16)));
        JLabel label = new JLabel(title);
        label.setFont(new Font("Tahoma", Font.BOLD, 15));
        label.setForeground(Color.decode("#212529"));
        section.add(label, BorderLayout.NORTH);
        return section;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tab 2 – Notifications panel
    // ─────────────────────────────────────────────────────────────────────────

    private Component createNotificationsPanel() {
        // If the store lookup fails, store stays null and every field below starts empty or with
        // its built-in default text.
        LicenseStore store = null;
        try {
            store = LicenseStore.getInstance();
        } catch (Exception ignored) {
        }

        // Because these instance fields are reset every time the tab is built, each show() starts
        // from the stored sender and drops any earlier, unsaved selection.
        senderId = store != null ? store.settings.optString("notif_sf_user_id", "") : "";
        senderName = store != null ? store.settings.optString("notif_sf_user_name", "") : "";
        senderEmail = store != null ? store.settings.optString("notif_sf_user_email", "") : "";

        ScrollablePanel panel = new ScrollablePanel(this);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#f8f9fa"));
        panel.setBorder(new EmptyBorder(20, 24, 20, 24));

        // Enable toggle
        notifyOnFailureBox = new JCheckBox("Send email notification when a scheduled job fails");
        notifyOnFailureBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        notifyOnFailureBox.setOpaque(false);
        notifyOnFailureBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum size caps the height at 28 so the Y-axis BoxLayout cannot stretch the
        // checkbox vertically.
        notifyOnFailureBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        if (store != null) {
            notifyOnFailureBox.setSelected(store.isNotifyOnFailure());
        }
        panel.add(notifyOnFailureBox);
        panel.add(Box.createVerticalStrut(16));

        // Offline restriction banner
        if (salesforce == null) {
            Color warnColor = Color.decode("#e65100");
            JLabel warnIcon = new JLabel(new WarningIcon(this, warnColor));
            JLabel warnText = new JLabel(
                    "<html><div style='width:600px'>"
                    + "Salesforce user search requires an active connection. "
                    + "Open Settings from the main dashboard after logging in"
                    + " to search for and select a sender."
                    + "</div></html>");
            warnText.setFont(new Font("Tahoma", Font.PLAIN, 13));
            warnText.setForeground(warnColor);
            JPanel warnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            warnPanel.setOpaque(false);
            warnPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            warnPanel.add(warnIcon);
            warnPanel.add(warnText);
            panel.add(warnPanel);
            panel.add(Box.createVerticalStrut(12));
        }

        // Sender section: search field + user list + sender label
        panel.add(createHeader("Sender (Salesforce User)"));
        panel.add(Box.createVerticalStrut(5));

        userSearchField = createTextField("");
        // The placeholder text is a client property, so it appears only under a look-and-feel that
        // reads this key.
        userSearchField.putClientProperty("JTextField.placeholderText",
                "Search by name, email, username, or Salesforce ID...");
        // In offline mode the search field, the Search button and the user list below are all
        // disabled.
        boolean offline = salesforce == null;
        userSearchField.setEnabled(!offline);

        StyledButton searchBtn = new StyledButton("Search", StyledButton.ButtonStyle.OUTLINE_PRIMARY);
        searchBtn.setPreferredSize(new Dimension(100, 34));
        searchBtn.setEnabled(!offline);

        JPanel searchRow = new JPanel(new BorderLayout(8, 0));
        searchRow.setOpaque(false);
        searchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        searchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        searchRow.add(userSearchField, BorderLayout.CENTER);
        searchRow.add(searchBtn, BorderLayout.EAST);
        panel.add(searchRow);
        panel.add(Box.createVerticalStrut(6));

        userListModel = new DefaultListModel<>();
        userList = new JList<>(userListModel);
        userList.setFont(new Font("Tahoma", Font.PLAIN, 13));
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Four visible rows at a fixed 28 px each give 112 px, which fits inside the 120 px height
        // set on the scroll pane.
        userList.setVisibleRowCount(4);
        userList.setCellRenderer(new UserCellRenderer());
        userList.setFixedCellHeight(28);
        userList.setEnabled(!offline);

        JScrollPane userListScroll = new JScrollPane(userList);
        userListScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        userListScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
        // A preferred width of 0 lets the Y-axis BoxLayout take the width from the container,
        // while the height stays at 120.
        userListScroll.setPreferredSize(new Dimension(0, 120));
        userListScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        panel.add(userListScroll);
        panel.add(Box.createVerticalStrut(6));

        senderLabel = new JLabel(senderDescription());
        senderLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        senderLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The label is grey when no sender is set and green once one is chosen; the list listener
        // below uses the same green.
        senderLabel.setForeground(senderId.isEmpty()
                ? Color.decode("#6c757d") : Color.decode("#1e8e3e"));

        // "Clear" link
        JLabel clearLabel = new JLabel("<html><a href='#' style='color:#d93025'>Clear</a></html>");
        clearLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        clearLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        clearLabel.addMouseListener(new ClearListener(this));

        JPanel senderBottomRow = new JPanel(new BorderLayout(8, 0));
        senderBottomRow.setOpaque(false);
        senderBottomRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        senderBottomRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        senderBottomRow.add(senderLabel, BorderLayout.CENTER);
        senderBottomRow.add(clearLabel, BorderLayout.EAST);
        panel.add(senderBottomRow);

        panel.add(Box.createVerticalStrut(16));

        // Send To field
        sendToField = createTextField(
                store != null ? store.getNotifToEmails() : "");
        addField(panel, "Send To (comma-separated email addresses)", sendToField);

        // CC field
        ccField = createTextField(
                store != null ? store.getNotifCcEmails() : "");
        addField(panel, "CC (optional, comma-separated)", ccField);

        // Subject field
        String defaultSubject = store != null ? store.getNotifSubject() : "";
        if (defaultSubject.isEmpty()) {
            defaultSubject = "Scheduled Job Failed: {jobName}";
        }
        subjectField = createTextField(defaultSubject);
        addField(panel, "Subject", subjectField);

        // Body area
        panel.add(createHeader("Email Body"));
        panel.add(Box.createVerticalStrut(4));
        String defaultBody = store != null ? store.getNotifBody() : "";
        // isBlank means a body of only whitespace also falls back to the default; Save trims the
        // body before storing it.
        if (defaultBody.isBlank()) {
            defaultBody = "Hi Team,\n\nThe scheduled export job \"{jobName}\" failed on {dateTime}.\n\nError Details:\n{error}\n\nPlease open the SFDC File Exporter application and check the Job History tab for more details.\n\nRegards,\nSFDC File Exporter";
        }
        // Five visible rows; the column count of 0 leaves the width to the layout and the
        // surrounding scroll pane.
        bodyArea = new JTextArea(defaultBody, 5, 0);
        bodyArea.setFont(new Font("Tahoma", Font.PLAIN, 13));
        bodyArea.setLineWrap(true);
        bodyArea.setWrapStyleWord(true);
        JScrollPane bodyScroll = new JScrollPane(bodyArea);
        bodyScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        bodyScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
        bodyScroll.setPreferredSize(new Dimension(0, 160));
        bodyScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        panel.add(bodyScroll);
        panel.add(Box.createVerticalStrut(8));

        // Placeholder hint
        JLabel hint = new JLabel(
                "<html><div style='color:#6c757d'>"
                + "Available placeholders: <b>{jobName}</b>, <b>{error}</b>, <b>{dateTime}</b>"
                + "</div></html>");
        hint.setFont(new Font("Tahoma", Font.ITALIC, 12));
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        panel.add(hint);

        panel.add(Box.createVerticalGlue());

        // Wire up search
        searchBtn.addActionListener(e -> searchUsers());
        userSearchField.addActionListener(e -> searchUsers());

        // Wire up user list selection -> update senderLabel
        userList.addListSelectionListener(e -> {
            // Skips intermediate events while the selection is still changing, so the sender is
            // updated once per final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            UserItem sel = userList.getSelectedValue();
            // The selection becomes null when a new search clears the model, and then the previous
            // sender is left in place.
            if (sel != null) {
                senderId = sel.id;
                senderName = sel.name;
                senderEmail = sel.email;
                // Removes the red banner styling left over from an empty or failed search before
                // showing the chosen sender in green.
                senderLabel.setOpaque(false);
                senderLabel.setBackground(null);
                senderLabel.setBorder(null);
                senderLabel.setText(senderDescription());
                senderLabel.setForeground(Color.decode("#1e8e3e"));
            }
        });

        // Only vertical scrolling is allowed, so the content has to wrap to the viewport width;
        // the long HTML labels use fixed-width divs for that.
        JScrollPane scroll = new JScrollPane(panel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Color.decode("#f8f9fa"));
        return scroll;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tab 3 – License panel
    // ─────────────────────────────────────────────────────────────────────────

    private JPanel createLicensePanel() {
        // store may be null, and then both IDs below show their placeholder text.
        LicenseStore store = loadAppSettings();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#f8f9fa"));
        panel.setBorder(new EmptyBorder(24, 28, 24, 28));

        // ── Current installation ──
        JLabel installationTitle = new JLabel("This Installation");
        installationTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        installationTitle.setForeground(Color.decode("#212529"));
        installationTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(installationTitle);
        panel.add(Box.createVerticalStrut(12));

        // A missing or blank ID shows a placeholder in grey, and its Copy button is disabled
        // through the hasValue argument.
        String activationId = store != null ? store.getActivationId() : null;
        String subscriptionId = store != null ? store.getSubscriptionId() : null;
        panel.add(createInfoRow("Activation ID",
                activationId != null && !activationId.isBlank() ? activationId : "(not yet activated)",
                activationId != null && !activationId.isBlank()));
        panel.add(Box.createVerticalStrut(10));
        panel.add(createInfoRow("Subscription ID",
                subscriptionId != null && !subscriptionId.isBlank() ? subscriptionId : "(none)",
                subscriptionId != null && !subscriptionId.isBlank()));
        panel.add(Box.createVerticalStrut(6));

        JLabel activationHint = new JLabel(
                "<html><div style='color:#6c757d'>The <b>Activation ID</b> uniquely identifies this machine. "
                + "Use it when contacting support.</div></html>");
        activationHint.setFont(new Font("Tahoma", Font.PLAIN, 12));
        activationHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(activationHint);
        panel.add(Box.createVerticalStrut(28));

        // ── Re-activation with another subscription ──
        JLabel activateTitle = new JLabel("Activate with a Different Subscription");
        activateTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        activateTitle.setForeground(Color.decode("#212529"));
        activateTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(activateTitle);
        panel.add(Box.createVerticalStrut(6));

        JLabel activateHint = new JLabel(
                "<html><div style='color:#6c757d;width:580px'>Enter a 10-digit Subscription ID to register this "
                + "machine under a different subscription. The server will check max-installations and validity "
                + "before creating a new Activation.</div></html>");
        activateHint.setFont(new Font("Tahoma", Font.PLAIN, 12));
        activateHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(activateHint);
        panel.add(Box.createVerticalStrut(10));

        subscriptionIdField = new JTextField();
        subscriptionIdField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        subscriptionIdField.setAlignmentX(Component.LEFT_ALIGNMENT);
        subscriptionIdField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        subscriptionIdField.putClientProperty("JTextField.placeholderText", "10-digit Subscription ID");
        panel.add(subscriptionIdField);
        panel.add(Box.createVerticalStrut(10));

        StyledButton validateBtn = new StyledButton("Validate & Activate", StyledButton.ButtonStyle.PRIMARY);
        validateBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(validateBtn);
        panel.add(Box.createVerticalStrut(10));

        statusLabel = new JLabel(" ");
        statusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        panel.add(statusLabel);
        panel.add(Box.createVerticalGlue());

        validateBtn.addActionListener(e -> {
            String newSubscriptionId = subscriptionIdField.getText().trim();
            // After trimming, the ID must be exactly ten digits: "0123456789" passes, while
            // "12345" or "12345678901" shows the red error banner.
            if (!newSubscriptionId.matches("\\d{10}")) {
                setStatus(Boolean.FALSE, "Subscription ID must be exactly 10 digits.");
                return;
            }
            // The button is disabled before the background worker starts, so a second click cannot
            // launch another activation; the worker receives the button, the store and the new ID.
            validateBtn.setEnabled(false);
            // A null status gives the neutral grey styling while the activation is in progress.
            setStatus(null, "Saving subscription ID...");
            new LicenseActivationWorker(this, store, newSubscriptionId, validateBtn).execute();
        });
        return panel;
    }

    static final class UserItem {

        final String id, name, username, email;

        UserItem(String id, String name, String username, String email) {
            this.id = id;
            this.name = name;
            this.username = username;
            this.email = email;
        }

        @Override
        public final String toString() {
            return name + " (" + email + ") - " + username;
        }
    }

    /**
     * Gives a prompt when senderId is null or empty, and otherwise "name (email)" built from the
     * current sender fields.
     */
    final String senderDescription() {
        if (senderId == null || senderId.isEmpty()) {
            return "No sender selected - search and click a user above";
        }
        return senderName + " (" + senderEmail + ")";
    }

    /**
     * Updates the license status banner.
     *
     * @param ok      {@code null} = checking, {@code TRUE} = success, {@code FALSE} = error
     * @param message HTML-safe message text
     */
    final void setStatus(Boolean ok, String message) {
        if (ok == null) {
            statusLabel.setIcon(null);
            statusLabel.setOpaque(false);
            statusLabel.setBorder(null);
            statusLabel.setText("<html><font color='#6c757d'>" + message + "</font></html>");
        } else if (ok) {
            statusLabel.setIcon(StatusIcons.checkIcon());
            statusLabel.setIconTextGap(6);
            statusLabel.setOpaque(true);
            statusLabel.setBackground(Color.decode("#1e8e3e"));
            statusLabel.setForeground(Color.WHITE);
            statusLabel.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            statusLabel.setText("<html>" + message + "</html>");
        } else {
            statusLabel.setIcon(StatusIcons.crossIcon());
            statusLabel.setIconTextGap(6);
            statusLabel.setOpaque(true);
            statusLabel.setBackground(Color.decode("#d93025"));
            statusLabel.setForeground(Color.WHITE);
            statusLabel.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            statusLabel.setText("<html>" + message + "</html>");
        }
    }

    /**
     * Performs an async Salesforce user search and populates {@code userListModel}.
     */
    @SuppressWarnings("unchecked")
    private void searchUsers() {
        // An empty keyword or a missing client returns at once, leaving the list and the label as
        // they were.
        String keyword = userSearchField.getText().trim();
        if (keyword.isEmpty() || salesforce == null) {
            return;
        }

        // The old results are cleared before the worker starts, so stale rows cannot be picked
        // while the search is running.
        userListModel.clear();
        senderLabel.setOpaque(false);
        senderLabel.setBackground(null);
        senderLabel.setBorder(null);
        senderLabel.setText("Searching...");
        senderLabel.setForeground(Color.decode("#6c757d"));

        // doInBackground runs off the event thread and only turns JSON rows into UserItems; done()
        // runs on the event thread, so all Swing updates happen there.
        new SwingWorker<List<UserItem>, Void>() {
            @Override
            protected List<UserItem> doInBackground() throws Exception {
                // Each row's Id, Name, Username and Email become a UserItem, and a missing key
                // becomes "".
                List<JSONObject> rows = salesforce.searchUsers(keyword);
                List<UserItem> items = new ArrayList<>();
                for (JSONObject row : rows) {
                    items.add(new UserItem(
                            row.optString("Id", ""),
                            row.optString("Name", ""),
                            row.optString("Username", ""),
                            row.optString("Email", "")));
                }
                return items;
            }

            @Override
            protected final void done() {
                try {
                    // get() wraps any exception from the background search in an
                    // ExecutionException, which is caught below and shown as a red "Search failed"
                    // banner.
                    List<UserItem> result = get();
                    userListModel.clear();
                    // No matches leaves the list empty and shows a red banner that names the
                    // keyword.
                    if (result.isEmpty()) {
                        senderLabel.setOpaque(true);
                        senderLabel.setBackground(Color.decode("#d93025"));
                        senderLabel.setForeground(Color.WHITE);
                        senderLabel.setBorder(
                                BorderFactory.createEmptyBorder(4, 8, 4, 8));
                        senderLabel.setText("No users found for: " + keyword);
                    } else {
                        senderLabel.setOpaque(false);
                        senderLabel.setBackground(null);
                        senderLabel.setBorder(null);
                        result.forEach(userListModel::addElement);
                        // Puts the sender text back after "Searching...". An already chosen sender
                        // stays chosen even if it is not among the new rows.
                        senderLabel.setText(senderDescription());
                        senderLabel.setForeground(senderId.isEmpty()
                                ? Color.decode("#6c757d") : Color.decode("#1e8e3e"));
                    }
                } catch (Exception ex) {
                    senderLabel.setOpaque(true);
                    senderLabel.setBackground(Color.decode("#d93025"));
                    senderLabel.setForeground(Color.WHITE);
                    senderLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
                    senderLabel.setText("Search failed: " + ex.getMessage());
                }
            }
        }.execute();
    }

    // ── Static factory helpers ────────────────────────────────────────────────

    private static LicenseStore loadAppSettings() {
        // Returns null on any exception, so the tab builders can still produce panels when the
        // store is unavailable.
        try {
            return LicenseStore.getInstance();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Validates a comma- or semicolon-separated email list.
     *
     * @return null if valid, or a message naming the offending address.
     */
    private static String validateRecipients(String emails) {
        for (String part : emails.split("[,;]+")) {
            String addr = part.trim();
            if (!addr.isEmpty() && !addr.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
                return "\"" + addr + "\" does not appear to be a valid email address";
            }
        }
        return null;
    }

    /**
     * Calls the default renderer first to get its selection colours, then swaps in HTML text with
     * a bold name, the email and the username.
     */
    static final class UserCellRenderer extends DefaultListCellRenderer {
        @Override
        public final Component getListCellRendererComponent(
                JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel lbl = (JLabel) super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
            if (value instanceof UserItem u) {
                // On a selected row the email turns light blue instead of grey so it stays
                // readable against the selection background.
                String grey = isSelected ? "#aaccff" : "#6c757d";
                lbl.setText("<html><b>" + u.name + "</b>"
                        + " <span style='color:" + grey + "'>" + u.email + "</span>"
                        + " &mdash; <span style='font-size:11pt'>" + u.username + "</span></html>");
            }
            return lbl;
        }
    }

    /**
     * Every plain text field in the dialog is built here so they all share the same 15 pt font.
     */
    private static JTextField createTextField(String initial) {
        JTextField f = new JTextField(initial);
        f.setFont(new Font("Tahoma", Font.PLAIN, 15));
        return f;
    }

    /**
     * The 20 px maximum height stops the Y-axis BoxLayout from stretching the header vertically.
     */
    private static JLabel createHeader(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        lbl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        return lbl;
    }

    /**
     * Adds a label, a 3 px gap, the field and a 10 px gap. The field's maximum of unbounded width
     * and 34 px height lets BoxLayout stretch it across but not down.
     */
    private static void addField(JPanel parent, String label, JComponent field) {
        JLabel lbl = new JLabel(label);
        lbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        lbl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        parent.add(lbl);
        parent.add(Box.createVerticalStrut(3));
        parent.add(field);
        parent.add(Box.createVerticalStrut(10));
    }

    /**
     * The row has a fixed 130 px label on the west, a read-only field in the centre and a Copy
     * button on the east. hasValue decides the grey text and whether Copy is enabled.
     */
    private static JPanel createInfoRow(String labelText, String value, boolean hasValue) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        // Label
        JLabel lbl = new JLabel(labelText + ":");
        lbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setPreferredSize(new Dimension(130, 28));

        // Value field (non-editable, selectable)
        JTextField field = new JTextField(value);
        field.setEditable(false);
        field.setFont(new Font("Monospaced", Font.BOLD, 15));
        field.setForeground(hasValue ? Color.decode("#212529") : Color.decode("#6c757d"));
        field.setBackground(Color.decode("#eef1f7"));
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                BorderFactory.createEmptyBorder(2, 8, 2, 8)
        ));

        // Copy button
        JButton copyBtn = new JButton("Copy");
        copyBtn.setFont(new Font("Tahoma", Font.PLAIN, 13));
        copyBtn.setForeground(Color.decode("#1a73e8"));
        copyBtn.setBackground(Color.decode("#ffffff"));
        copyBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#1a73e8"), 1, true),
                BorderFactory.createEmptyBorder(3, 10, 3, 10)
        ));
        copyBtn.setFocusPainted(false);
        copyBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        copyBtn.setPreferredSize(new Dimension(72, 28));
        copyBtn.setEnabled(hasValue);

        copyBtn.addActionListener(e -> {
            // Copies the value given to this row; a placeholder is never copied because its button
            // is disabled.
            StringSelection sel = new StringSelection(value);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            copyBtn.setText("Copied!");
            copyBtn.setForeground(Color.decode("#1e8e3e"));
            // A one-shot 1500 ms Swing timer puts the label back on the event thread; each click
            // starts its own timer, so rapid clicks each reset the label once.
            Timer reset = new Timer(1500, ev -> {
                copyBtn.setText("Copy");
                copyBtn.setForeground(Color.decode("#1a73e8"));
            });
            reset.setRepeats(false);
            reset.start();
        });

        row.add(lbl, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        row.add(copyBtn, BorderLayout.EAST);
        return row;
    }
}
