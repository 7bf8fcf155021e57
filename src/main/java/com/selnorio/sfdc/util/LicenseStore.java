/*
 * Holds licence data and app settings as two JSON objects, loaded once from license.json and
 * app.json in the app home directory. A daily download counter in downloads.json is read and
 * written afresh on every count. getInstance hands out one shared store and builds a new one when
 * the home directory changes. Setters change the in-memory object first and then rewrite the whole
 * file through FileUtils.writeTextAtomic. Getters read with defaults, so a missing file or key
 * behaves as an unactivated free licence with the default limits.
 */
package com.selnorio.sfdc.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.prefs.Preferences;

import org.json.JSONObject;

/**
 * Licence and application settings kept in the app home directory:
 *   license.json   — subscription, activation and licence limits
 *   app.json       — logging, history and notification settings
 *   downloads.json — today's download count
 */
public final class LicenseStore {

    /**
     * Replaced rather than updated when the home directory moves, so callers still holding the old
     * instance keep its old data.
     */
    private static LicenseStore instance;

    private final Path homeDir;

    /** Licence data (license.json). */
    public final JSONObject licenseConfig;
    /** Application settings (app.json). */
    public final JSONObject settings;
    /** Per-user application preferences, e.g. "upgrade_url". */
    public final Preferences appConfig = Preferences.userNodeForPackage(LicenseStore.class);

    /**
     * Both files are read only here, so later changes to them on disk are not seen by this
     * instance. A file that cannot be read fails the whole store.
     */
    private LicenseStore(Path homeDir) throws IOException {
        this.homeDir       = homeDir;
        this.licenseConfig = load("license.json");
        this.settings      = load("app.json");
    }

    /** Returns the store of the current app home directory. */
    public static synchronized LicenseStore getInstance() throws IOException {
        // Asked on every call, so changing sfdc.exporter.home between calls switches to a store
        // for the new folder.
        Path home = FileUtils.getAppHomeDir();
        // One instance per app home; the home moves only when sfdc.exporter.home changes.
        if (instance == null || !instance.homeDir.equals(home)) {
            instance = new LicenseStore(home);
        }
        return instance;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public final void save(String fileName, JSONObject json) throws IOException {
        // Writes the whole object, indented by two spaces, in place of the file each time.
        FileUtils.writeTextAtomic(homeDir.resolve(fileName), json.toString(2));
    }

    private JSONObject load(String fileName) throws IOException {
        Path file = homeDir.resolve(fileName);
        // A missing file gives an empty object, so every getter falls back to its default. A file
        // that is not valid JSON throws JSONException out of the constructor.
        return Files.exists(file) ? new JSONObject(FileUtils.readText(file)) : new JSONObject();
    }

    private void saveLicense() throws IOException {
        try {
            save("license.json", licenseConfig);
        } catch (IOException e) {
            // Adds the file path to the message and keeps the original exception as the cause.
            throw new IOException("Could not write license file " + homeDir.resolve("license.json")
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * Used by the public setters that declare no checked exception.
     */
    private void saveLicenseUnchecked() {
        try {
            saveLicense();
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    // ── Licence ───────────────────────────────────────────────────────────────

    public final synchronized void storeLicense(String subId, String actId, String licenseType,
                                                int maxInstallations, long fileDownloadLimit, String validUntil) {
        // Null arguments are stored as empty strings, so the getters then return "" rather than
        // their defaults. For example, after a null licenseType, getLicenseType gives "" and not
        // "free".
        licenseConfig.put("subscription_id",     (Object) (subId != null ? subId : ""));
        licenseConfig.put("activation_id",       (Object) (actId != null ? actId : ""));
        licenseConfig.put("license_type",        (Object) (licenseType != null ? licenseType : ""));
        licenseConfig.put("max_installations",   maxInstallations);
        licenseConfig.put("file_download_limit", fileDownloadLimit);
        licenseConfig.put("valid_until",         (Object) (validUntil != null ? validUntil : ""));
        saveLicenseUnchecked();
    }

    public final synchronized void setSubscriptionId(String subscriptionId) throws IOException {
        licenseConfig.put("subscription_id", (Object) (subscriptionId != null ? subscriptionId : ""));
        saveLicense();
    }

    public final synchronized void setLastValidatedEpoch(long epochMillis) throws IOException {
        licenseConfig.put("last_validated_epoch", epochMillis);
        saveLicense();
    }

    /** Forgets the activation on this machine; the licence is then no longer activated. */
    public final synchronized void clearActivation() {
        // With the key gone, getActivationId falls back to "" and isActivated turns false. The
        // other licence fields stay as they were.
        licenseConfig.remove("activation_id");
        saveLicenseUnchecked();
    }

    public final String getActivationId()     { return licenseConfig.optString("activation_id", ""); }
    public final String getSubscriptionId()   { return licenseConfig.optString("subscription_id", ""); }
    /**
     * Defaults for a missing key: licence type "free", one installation and 500 downloads a day.
     */
    public final String getLicenseType()      { return licenseConfig.optString("license_type", "free"); }
    public final int getMaxInstallations()    { return licenseConfig.optInt("max_installations", 1); }
    public final long getFileDownloadLimit()  { return licenseConfig.optLong("file_download_limit", 500L); }
    public final String getValidUntil()       { return licenseConfig.optString("valid_until", ""); }

    /** True only once an activation id from the licence server is stored. */
    public final boolean isActivated()        { return !getActivationId().isBlank(); }

    public final boolean hasLicenseFile()     { return Files.exists(homeDir.resolve("license.json")); }

    // ── Daily download quota ──────────────────────────────────────────────────

    /**
     * Counts one download against today's quota.
     *
     * @throws IOException "Daily download limit …" once limit downloads were counted today,
     *                     or if the count cannot be written
     */
    public final synchronized void recordDailyDownload(long limit) throws IOException {
        // Reloaded on every call and never cached, so the count survives restarts and is shared
        // with any other store on the same home directory.
        JSONObject counter = load("downloads.json");
        String today = LocalDate.now().toString();
        // A stored date other than today resets the count. With an older date, count 500 and limit
        // 500, counting starts at 0 and 1 is saved. With today's date and count 500 the call
        // throws and nothing is written. LocalDate.now uses the default time zone, so the day
        // turns at local midnight.
        long count = today.equals(counter.optString("date", "")) ? counter.optLong("count", 0L) : 0L;
        // A limit of 0 or less rejects every download.
        if (count >= limit) {
            throw new IOException("Daily download limit of " + limit
                    + " files reached. Upgrade your plan or try again tomorrow.");
        }
        counter.put("date", (Object) today);
        counter.put("count", count + 1);
        save("downloads.json", counter);
    }

    // ── Settings (app.json) ───────────────────────────────────────────────────

    public final boolean isLoggingEnabled()         { return settings.optBoolean("logging_enabled", false); }
    public final boolean isHistoryDeletionAllowed() { return settings.optBoolean("allow_history_deletion", false); }
    public final boolean isNotifyOnFailure()        { return settings.optBoolean("notif_on_failure", false); }
    public final String getNotifToEmails()          { return settings.optString("notif_to_emails", ""); }
    public final String getNotifCcEmails()          { return settings.optString("notif_cc_emails", ""); }
    public final String getNotifSubject()           { return settings.optString("notif_subject", ""); }
    public final String getNotifBody()              { return settings.optString("notif_body", ""); }

    /** Returns this installation's key for connection files, created on first use. */
    public final synchronized String getEncryptionKey() throws IOException {
        // The key is made once per installation: 32 random bytes, Base64-encoded to 44 characters,
        // saved to app.json before it is returned. If the write fails, the key is already set in
        // memory, so the next call returns it without saving again.
        String key = settings.optString("encryption_key", "");
        if (key.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.getEncoder().encodeToString(bytes);
            settings.put("encryption_key", (Object) key);
            save("app.json", settings);
        }
        return key;
    }
}
