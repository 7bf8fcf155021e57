package com.selnorio.sfdc.model;

import java.security.GeneralSecurityException;
import java.time.Instant;

import com.selnorio.sfdc.util.CryptoUtil;
import org.b.c;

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

    public java.lang.String id;
    public java.lang.String label;
    public java.lang.String instanceUrl;
    public java.lang.String username;
    public java.lang.String encPassword;
    public java.lang.String encSecurityToken;
    public java.lang.String clientId;
    public java.lang.String encClientSecret;
    public AuthType authType;
    public java.lang.String accessToken;
    public java.lang.String orgId;
    public java.lang.String orgName;
    public java.lang.String userName;
    public java.lang.String userEmail;
    public boolean sandbox;
    public Instant lastConnected;

    /**
     * Deserialises a {@link org.b.c} into a {@link Connection},
     * tolerating missing fields via defaults.
     * <p>
     * Encrypted fields are read as-is (cipher text).
     *
     * @param o source {@link org.b.c}
     * @return populated {@link Connection}, never null
     */
    public static Connection fromJson(c o) {
        Connection c = new Connection();
        c.id = o.a("id", "");
        c.label = o.a("label", "");
        c.instanceUrl = o.a("instanceUrl", "");
        c.username = o.a("username", "");
        c.encPassword = o.a("enc_password", "");
        c.encSecurityToken = o.a("enc_security_token", "");
        c.clientId = o.a("client_id", "");
        c.encClientSecret = o.a("enc_client_secret", "");
        String at = o.a("auth_type", AuthType.OAUTH_CODE.name());
        try {
            c.authType = AuthType.valueOf(at);
        } catch (IllegalArgumentException ex) {
            c.authType = AuthType.OAUTH_CODE;
        }
        c.orgId = o.a("org_id", "");
        c.orgName = o.a("org_name", "");
        c.userName = o.a("user_name", "");
        c.userEmail = o.a("user_email", "");
        c.sandbox = o.a("is_sandbox", false);
        String lc = o.a("last_connected", "");
        c.lastConnected = lc.isEmpty() ? null : Instant.parse(lc);
        return c;
    }

    /**
     * Returns the decrypted client secret, or an empty string if none is stored.
     *
     * @throws GeneralSecurityException if decryption fails
     */
    public final java.lang.String decryptClientSecret() throws GeneralSecurityException {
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
    public final java.lang.String toString() {
        if (label != null && !label.isBlank())
            return label;
        if (orgName != null)
            return orgName;
        return instanceUrl;
    }

}
