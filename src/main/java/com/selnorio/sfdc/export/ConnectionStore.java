package com.selnorio.sfdc.export;

import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.util.CryptoUtil;
import com.selnorio.sfdc.util.FileUtils;
import com.selnorio.sfdc.util.LicenseStore;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Persists Salesforce connections as individual encrypted files named
 * <id>.conn in the "connections" directory under the app home directory.
 */
public class ConnectionStore {

    private static final Logger LOG = Logger.getLogger(ConnectionStore.class.getName());

    private final Path connectionsDir;

    public ConnectionStore() throws IOException {
        // createDirectories does nothing if the directory already exists, so building a second
        // store over the same home is harmless.
        this.connectionsDir = FileUtils.getAppHomeDir().resolve("connections");
        Files.createDirectories(connectionsDir);
    }

    // ── Encryption key ────────────────────────────────────────────────────────

    /** Returns the encryption key; if it cannot be obtained, nothing is encrypted (the default key only reads old files). */
    private static String getEncryptionKey() {
        // Any failure to read the key becomes an IllegalStateException, so save fails and the
        // plaintext re-encryption in decryptConnection fails with it.
        try {
            return LicenseStore.getInstance().getEncryptionKey();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the connection encryption key: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypt a connection file.
     *
     *   1. A plaintext JSON file is encrypted in place and returned as is.
     *   2. Otherwise decryption is tried with the current key, then with
     *      the default key.
     *   3. If both fail, CryptoUtil.decryptWithMachineKey is tried with
     *      each key; a recovered file is rewritten under the current key.
     *   4. If nothing works, the file is moved aside as <name>.corrupt
     *      and an IllegalStateException is thrown.
     */
    private static String decryptConnection(String content, Path file) throws Exception {
        // Trimming first lets the '{' check and the decryption attempts ignore surrounding
        // whitespace or a trailing newline.
        String trimmed = content.trim();

        // ── Plaintext ────────────────────────────────────────────────────
        // A leading '{' means the file holds unencrypted JSON.
        // Re-encrypt in place so subsequent reads take the normal path.
        if (trimmed.startsWith("{")) {
            // If encryption or the write fails, the exception leaves this method and the caller
            // skips the file; it stays in plaintext and is retried on the next listing.
            String encrypted = CryptoUtil.encrypt(trimmed, getEncryptionKey());
            FileUtils.writeTextAtomic(file, encrypted);
            return trimmed;
        }

        // ── Encrypted: try candidate keys in order ──────────────────────
        // 1. Current encryption key
        try {
            // A failure to read the current key is caught here as well, so decryption still goes
            // on to the default key.
            return CryptoUtil.decrypt(trimmed, getEncryptionKey());
        } catch (Exception ignored) { /* fall through */ }

        // 2. Default key
        try {
            return CryptoUtil.decrypt(trimmed, "SFDC_DEFAULT_KEY_V1");
        } catch (Exception ignored) { /* fall through */ }

        // 3. Machine-key scheme — recover and rewrite under the
        //    current key so the file takes the normal path next time.
        for (String key : new String[]{ getEncryptionKey(), "SFDC_DEFAULT_KEY_V1" }) {
            String recovered = CryptoUtil.decryptWithMachineKey(trimmed, key);
            if (recovered != null) {
                try {
                    // A failed rewrite is ignored and the recovered text is still returned; the
                    // file keeps its old form and goes through recovery again on the next read.
                    String rewritten = CryptoUtil.encrypt(recovered, getEncryptionKey());
                    FileUtils.writeTextAtomic(file, rewritten);
                } catch (Exception ignored) { /* best-effort */ }
                LOG.info("Re-encrypted connection file after MAC recovery: "
                        + file.getFileName());
                return recovered;
            }
        }

        // ── Unrecoverable ───────────────────────────────────────────────
        // Quarantine so later listings no longer pick up this file.
        try {
            // The ".corrupt" suffix takes the file out of the "*.conn" pattern used by
            // listConnections. REPLACE_EXISTING overwrites an earlier quarantined copy of the same
            // name.
            Path quarantine = file.resolveSibling(file.getFileName() + ".corrupt");
            Files.move(file, quarantine,
                    StandardCopyOption.REPLACE_EXISTING);
            LOG.warning("Quarantined unreadable connection file to: "
                    + quarantine.getFileName());
        } catch (Exception ignored) { /* quarantine is best-effort */ }

        throw new IllegalStateException("Cannot decrypt - decryption failed with all known keys");
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    public final void save(Connection conn) throws Exception {
        // A generated id is written back to conn, so after save the caller can use conn.id to find
        // or delete the file.
        if (conn.id == null || conn.id.isBlank()) {
            conn.id = UUID.randomUUID().toString();
        }
        Path file = connectionsDir.resolve(conn.id + ".conn");

        // Serialize to JSON
        JSONObject json = new JSONObject();
        json.put("id",           conn.id);
        // org.json drops a key whose value is null, so a null label, instanceUrl or username is
        // left out of the file instead of being stored as "".
        json.put("label",        conn.label);
        json.put("instanceUrl",  conn.instanceUrl);
        json.put("username",     conn.username);
        // Credentials are stored in their encrypted form
        json.put("enc_password",       conn.encPassword != null ? conn.encPassword : "");
        json.put("enc_security_token", conn.encSecurityToken != null ? conn.encSecurityToken : "");
        json.put("client_id",          conn.clientId != null ? conn.clientId : "");
        json.put("enc_client_secret",  conn.encClientSecret != null ? conn.encClientSecret : "");
        // A missing auth type is persisted as OAUTH_CODE.
        json.put("auth_type",          conn.authType != null ? conn.authType.name() : Connection.AuthType.OAUTH_CODE.name());
        json.put("org_id",             conn.orgId != null ? conn.orgId : "");
        json.put("org_name",           conn.orgName != null ? conn.orgName : "");
        json.put("user_name",          conn.userName != null ? conn.userName : "");
        json.put("user_email",         conn.userEmail != null ? conn.userEmail : "");
        json.put("is_sandbox",    conn.sandbox);
        json.put("last_connected",     conn.lastConnected != null ? conn.lastConnected.toString() : "");

        // Encrypt the whole file
        String raw = json.toString(2);
        String encrypted = CryptoUtil.encrypt(raw, getEncryptionKey());
        FileUtils.writeTextAtomic(file, encrypted);
    }

    // ── Load ──────────────────────────────────────────────────────────────────

    public final List<Connection> listConnections() {
        List<Connection> result = new ArrayList<>();
        // Directory order is unspecified; the sort below gives the returned list its order.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(connectionsDir, "*.conn")) {
            for (Path file : ds) {
                try {
                    String content  = FileUtils.readText(file);
                    String raw      = decryptConnection(content, file);
                    Connection conn = Connection.fromJson(new JSONObject(raw));
                    result.add(conn);
                } catch (Exception e) {
                    LOG.warning("Skipping corrupted connection file: " + file + " — " + e.getMessage());
                }
            }
        } catch (IOException e) {
            LOG.warning("Could not list connections directory: " + e.getMessage());
        }
        // Sort by lastConnected descending (most recent first), nulls last, then by label
        result.sort((a, b) -> {
            if (a.lastConnected != null && b.lastConnected != null)
                return b.lastConnected.compareTo(a.lastConnected);
            if (a.lastConnected != null) return -1;
            if (b.lastConnected != null) return 1;
            return Comparator.<String>nullsLast(String::compareToIgnoreCase).compare(a.label, b.label);
        });
        return result;
    }

    // ── Delete ────────────────────────────────────────────────────────────────

    public final boolean deleteConnection(String connectionId) {
        // No file is found for an unknown id, so the result is false, the same result as an I/O
        // failure.
        Path file = connectionsDir.resolve(connectionId + ".conn");
        try {
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            LOG.warning("Failed to delete connection " + connectionId + ": " + e.getMessage());
            return false;
        }
    }

}
