package com.selnorio.sfdc.model;

import java.security.GeneralSecurityException;
import java.time.Instant;

import com.selnorio.sfdc.util.CryptoUtil;
import org.json.JSONObject;

/**
 * All fields are public and mutable, with no validation.
 */
public final class Connection {

    /**
     * How a saved Salesforce connection authenticates.
     * <p>
     * Fields prefixed {@code enc} hold encrypted values, see
     * {@link #encPassword}, {@link #encSecurityToken},
     * {@link #encClientSecret}.
     */

    public enum AuthType {
        /** Username + password + security token. */
        USERNAME_PASSWORD,
        /** OAuth 2.0 Authorization Code flow. */
        OAUTH_CODE,
        /** OAuth 2.0 Client Credentials flow. */
        CLIENT_CREDENTIALS
    }

    public String id;
    public String label;
    public String instanceUrl;
    public String username;
    public String encPassword;
    public String encSecurityToken;
    public String clientId;
    public String encClientSecret;
    public AuthType authType;
    public String accessToken;
    public String orgId;
    public String orgName;
    public String userName;
    public String userEmail;
    public boolean sandbox;
    public Instant lastConnected;

    /**
     * Deserialises a {@link org.json.JSONObject} into a {@link Connection},
     * tolerating missing fields via defaults.
     * <p>
     * Encrypted fields are read as-is (cipher text).
     *
     * @param o source {@link org.json.JSONObject}
     * @return populated {@link Connection}, never null
     */
    public static Connection fromJson(JSONObject o) {
        // Every string field read here defaults to "" rather than null. accessToken is never read
        // from JSON, so it stays null, and lastConnected is null when absent.
        Connection c = new Connection();
        c.id = o.optString("id", "");
        c.label = o.optString("label", "");
        c.instanceUrl = o.optString("instanceUrl", "");
        c.username = o.optString("username", "");
        c.encPassword = o.optString("enc_password", "");
        c.encSecurityToken = o.optString("enc_security_token", "");
        c.clientId = o.optString("client_id", "");
        c.encClientSecret = o.optString("enc_client_secret", "");
        // A missing auth_type, or any name that valueOf rejects (it is case-sensitive, so
        // "oauth_code" is rejected), falls back to OAUTH_CODE.
        String authTypeName = o.optString("auth_type", AuthType.OAUTH_CODE.name());
        try {
            c.authType = AuthType.valueOf(authTypeName);
        } catch (IllegalArgumentException ex) {
            c.authType = AuthType.OAUTH_CODE;
        }
        c.orgId = o.optString("org_id", "");
        c.orgName = o.optString("org_name", "");
        c.userName = o.optString("user_name", "");
        c.userEmail = o.optString("user_email", "");
        c.sandbox = o.optBoolean("is_sandbox", false);
        String lastConnectedText = o.optString("last_connected", "");
        // Empty means never connected. Text that is not ISO-8601 throws DateTimeParseException out
        // of fromJson.
        c.lastConnected = lastConnectedText.isEmpty() ? null : Instant.parse(lastConnectedText);
        return c;
    }

    /**
     * Returns the decrypted client secret, or an empty string if none is stored.
     *
     * @throws GeneralSecurityException if decryption fails
     */
    public final String decryptClientSecret() throws GeneralSecurityException {
        // A null or empty secret returns "" without calling decrypt.
        return encClientSecret == null || encClientSecret.isEmpty()
                ? ""
                : CryptoUtil.decrypt(encClientSecret, "");
    }

    /**
     * Returns the label, falling back to org name then instance URL.
     *
     * @return best available display string
     */
    @Override
    public final String toString() {
        // A label made only of whitespace is skipped. The result is null if instanceUrl is null,
        // which fromJson never produces.
        if (label != null && !label.isBlank())
            return label;
        if (orgName != null && !orgName.isBlank())
            return orgName;
        return instanceUrl;
    }

}
