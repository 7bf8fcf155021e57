package com.selnorio.sfdc.export;

import com.selnorio.sfdc.client.SfdcClient;
import com.selnorio.sfdc.model.PackageInfo;
import com.selnorio.sfdc.util.CryptoUtil;
import com.selnorio.sfdc.util.LicenseStore;

import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * Handles registration, activation and validation of the license against the licensing server.
 *
 * Server endpoints:
 *   POST /subscription/register.php
 *   POST /subscription/activate.php
 *   POST /license/validate.php
 */
public class LicenseManager {

    private static final Logger LOG = Logger.getLogger(LicenseManager.class.getName());

    private final SfdcClient apiClient;
    public  final LicenseStore settings;

    public LicenseManager(LicenseStore settings) {
        this.apiClient = new SfdcClient();
        this.settings  = settings;
    }

    // ── Registration ──────────────────────────────────────────────────────────

    /**
     * Registers a new installation, stores the returned license and returns it.
     *
     * POST /subscription/register.php
     * Body: { machine_fingerprint, machine_label, product_name, company_name?, email?, contact?, website? }
     * The license is read from the "data" object of the response.
     */
    public final PackageInfo register(String companyName, String email, String contact, String website) throws Exception {
        // The same fingerprint is sent to validate, so it has to stay stable on a machine for
        // validation to match.
        String machineId    = CryptoUtil.machineFingerprint();
        String machineLabel = getHostName();

        LOG.info("Registering new installation — machine: " + machineLabel);

        org.json.JSONObject body = new org.json.JSONObject();
        body.put("machine_fingerprint", (Object) machineId);
        body.put("machine_label",       (Object) machineLabel);
        body.put("product_name",        (Object) "SFDC File Exporter (Bulk Download Salesforce Files)");
        if (companyName != null && !companyName.isBlank()) body.put("company_name", (Object) companyName);
        if (email       != null && !email.isBlank())       body.put("email",        (Object) email);
        if (contact     != null && !contact.isBlank())     body.put("contact",      (Object) contact);
        if (website     != null && !website.isBlank())     body.put("website",      (Object) website);

        org.json.JSONObject resp = apiClient.postJson("/subscription/register.php", body);
        org.json.JSONObject data = resp.optJSONObject("data");

        // If the response has no "data" object, nothing is stored and parseLicense falls back to
        // the cached license.
        saveLicenseFromResponse(data);
        settings.setLastValidatedEpoch(System.currentTimeMillis());
        PackageInfo result = parseLicense(data);
        result.published   = true;
        return result;
    }

    // ── Activation ────────────────────────────────────────────────────────────

    /**
     * Activates the given subscription on this machine.
     * Succeeds only if the server returns a 10-digit activation_id.
     *
     * POST /subscription/activate.php
     * Body: { subscription_id, machine_fingerprint, machine_label, product_name }
     */
    public final PackageInfo activate(String subscriptionId) throws Exception {
        String machineId    = CryptoUtil.machineFingerprint();
        String machineLabel = getHostName();

        LOG.info("Activating subscription " + subscriptionId + " — machine: " + machineLabel);

        org.json.JSONObject body = new org.json.JSONObject();
        body.put("subscription_id",     (Object) subscriptionId);
        body.put("machine_fingerprint", (Object) machineId);
        body.put("machine_label",       (Object) machineLabel);
        body.put("product_name",        (Object) "SFDC File Exporter (Bulk Download Salesforce Files)");

        org.json.JSONObject resp = apiClient.postJson("/subscription/activate.php", body);
        org.json.JSONObject data = resp.optJSONObject("data");

        String activationId = "";
        if (data != null) {
            activationId = data.optString("activation_id", "").trim();
        }

        // Only an activation_id of exactly ten digits counts as success. Any other value,
        // including a missing one, goes to the error path and nothing is stored.
        if (!activationId.isEmpty() && activationId.matches("\\d{10}")) {
            saveLicenseFromResponse(data);
            // Also persist the subscription ID for later use
            settings.licenseConfig.put("subscription_id", (Object) (subscriptionId != null ? subscriptionId : ""));
            settings.save("license.json", settings.licenseConfig);
            settings.setLastValidatedEpoch(System.currentTimeMillis());
            PackageInfo result = parseLicense(data);
            result.published   = true;
            return result;
        }

        // Activation failed — surface the most specific message available
        String msg = "";
        // Precedence: data.message, then top-level message, then top-level error, then a generic
        // text naming the subscription.
        if (data != null) msg = data.optString("message", "");
        if (msg.isEmpty()) msg = resp.optString("message", "");
        if (msg.isEmpty()) msg = resp.optString("error",   "");
        if (msg.isEmpty()) msg = "Subscription " + subscriptionId + " not found or could not be activated";

        throw new RuntimeException(msg);
    }

    // ── Validation ───────────────────────────────────────────────────────────

    /**
     * Validates current activation against server.
     * If the check fails for other reasons than a rejected license,
     * falls back to the local cache.
     *
     * POST /license/validate.php
     */
    public final PackageInfo validateLicense() {
        String activationId = settings.getActivationId();
        String machineId    = CryptoUtil.machineFingerprint();

        // No activation yet — report as inactive trial
        if (activationId == null || activationId.isBlank()) {
            PackageInfo result = new PackageInfo();
            result.published = false;
            result.trial     = true;
            return result;
        }

        try {
            org.json.JSONObject body = new org.json.JSONObject();
            body.put("activation_id",       (Object) activationId);
            body.put("machine_fingerprint", (Object) machineId);

            org.json.JSONObject resp = apiClient.postJson("/license/validate.php", body);
            org.json.JSONObject data = resp.optJSONObject("data");

            if (data != null) {
                // The response is stored before "valid" is read, so limits and expiry from a
                // negative answer are cached too.
                saveLicenseFromResponse(data);
                settings.setLastValidatedEpoch(System.currentTimeMillis());
                boolean valid = data.optBoolean("valid", false);
                PackageInfo info = parseLicense(data);
                // Valid only if the server says so and neither license is expired
                boolean expired = info.isExpired() || cachedLicense().isExpired();
                info.published = valid && !expired;
                return info;
            }

            // Response without data — treat as inactive
            PackageInfo fallback = cachedLicense();
            fallback.published = false;
            return fallback;

        } catch (Exception e) {
            LOG.warning("Fresh license check failed: " + e.getMessage());
            // Errors by which the server rejected the license
            String errLower = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            boolean isPermanentFailure =
                errLower.contains("not found")
                || errLower.contains("expired")
                || errLower.contains("not active")
                || errLower.contains("deactivated")
                || errLower.contains("fingerprint mismatch")
                || errLower.contains("subscription is not active")
                || errLower.contains("subscription has expired");

            if (isPermanentFailure) {
                // "not found" clears the stored activation; the others keep the
                // cached license, marked inactive, with the server's message
                if (errLower.contains("not found")) {
                    settings.clearActivation();
                    PackageInfo result = new PackageInfo();
                    result.published = false;
                    result.trial     = true;
                    return result;
                } else {
                    PackageInfo fallback = cachedLicense();
                    fallback.published = false;
                    // The server's message is passed back in listingUrl.
                    fallback.listingUrl = e.getMessage();
                    return fallback;
                }
            }

            // Any other error — trust the cache if validated within the last 7 days
            long lastValidatedEpoch = settings.licenseConfig.optLong("last_validated_epoch", 0L);
            boolean cacheIsFresh = (System.currentTimeMillis() - lastValidatedEpoch) < WEEK_MS;
            PackageInfo fallback = cachedLicense();
            fallback.published = cacheIsFresh && !fallback.isExpired();
            return fallback;
        }
    }

    public final PackageInfo cachedLicense() {
        return new PackageInfo(
            settings.getLicenseType(),
            settings.getMaxInstallations(),
            settings.getFileDownloadLimit(),
            settings.getValidUntil(),
            settings.isActivated()
        );
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void saveLicenseFromResponse(org.json.JSONObject data) {
        if (data == null) return;

        // If the response omits an id, keep the previously-stored one
        // so it is not blanked out.
        String newSubId  = data.optString("subscription_id", "").trim();
        String newActId  = data.optString("activation_id",   "").trim();
        String subId     = newSubId.isEmpty() ? settings.getSubscriptionId() : newSubId;
        String actId     = newActId.isEmpty() ? settings.getActivationId()   : newActId;

        settings.storeLicense(
            subId,
            actId,
            data.optString("license_type",        "free"),
            data.optInt("max_installations",   1),
            data.optLong("file_download_limit", 500L),
            data.optString("valid_until",         "")
        );
    }

    private PackageInfo parseLicense(org.json.JSONObject data) {
        if (data == null) return cachedLicense();
        return new PackageInfo(
            data.optString("license_type",        "free"),
            data.optInt("max_installations",   1),
            data.optLong("file_download_limit", 500L),
            data.optString("valid_until",         ""),
            true
        );
    }

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000; // 7 days

    private static String getHostName() {
        // The fallback label keeps register and activate working when the host name cannot be
        // resolved.
        try { return InetAddress.getLocalHost().getHostName(); }
        catch (Exception e) { return "Unknown-Host"; }
    }

}
