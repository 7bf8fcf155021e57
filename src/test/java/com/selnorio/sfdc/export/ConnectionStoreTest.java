/*
 * Tests ConnectionStore against a temporary home folder set through sfdc.exporter.home before each
 * test and cleared after it. It covers three paths: a saved connection round-trips through an
 * encrypted .conn file and can be deleted; a plaintext file is re-encrypted on listing while an
 * unreadable one is renamed aside; and saving is refused when the installation key cannot be read
 * from app.json, although files under the built-in key still load.
 */
package com.selnorio.sfdc.export;

import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.util.CryptoUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionStoreTest {

    @TempDir Path home;

    @BeforeEach void useTempHome() { System.setProperty("sfdc.exporter.home", home.toString()); }
    @AfterEach  void clearHome()   { System.clearProperty("sfdc.exporter.home"); }

    @Test
    void savedConnectionIsEncryptedOnDiskListedBackAndDeleted() throws Exception {
        // The store is created after @BeforeEach has set the home property, so its connections
        // folder lands in the temporary directory.
        ConnectionStore store = new ConnectionStore();
        Connection c = new Connection();
        c.label = "Acme prod";
        c.instanceUrl = "https://acme.example";
        c.username = "alice@acme.example";
        // The password is already ciphertext before saving, so the assertion below checks that
        // neither the plaintext nor this inner ciphertext shows in the file.
        c.encPassword = CryptoUtil.encrypt("alicePass1", "");
        c.encClientSecret = CryptoUtil.encrypt("standin-secret", "");
        c.authType = Connection.AuthType.USERNAME_PASSWORD;
        c.lastConnected = Instant.parse("2025-01-02T03:04:05Z");
        // c.id is never set here; the file name read below is taken from it after save.
        store.save(c);

        String onDisk = Files.readString(home.resolve("connections").resolve(c.id + ".conn"));
        assertFalse(onDisk.contains("alice@acme.example") || onDisk.contains("alicePass1") || onDisk.contains(c.encPassword));

        List<Connection> listed = store.listConnections();
        assertEquals(1, listed.size());
        Connection back = listed.get(0);
        // Comparing two lists gives a single failure message showing every field at once.
        assertEquals(List.of(c.id, c.label, c.instanceUrl, c.username, c.encPassword, c.authType, c.lastConnected),
                List.of(back.id, back.label, back.instanceUrl, back.username, back.encPassword, back.authType, back.lastConnected));
        // The client secret is checked through decryptClientSecret, so it must survive the save
        // and load round trip.
        assertEquals("standin-secret", back.decryptClientSecret());

        assertTrue(store.deleteConnection(c.id));
        assertTrue(store.listConnections().isEmpty());
    }

    @Test
    void plaintextFileIsReencryptedAndUnreadableFileIsMovedAside() throws Exception {
        ConnectionStore store = new ConnectionStore();
        Path dir = home.resolve("connections");
        // Raw JSON with no encryption, next to a Base64 text that does not decrypt.
        Files.writeString(dir.resolve("plain.conn"), "{\"id\":\"plain\",\"label\":\"Plain org\",\"username\":\"bob@acme.example\"}");
        Files.writeString(dir.resolve("broken.conn"), "bm90IGEgY2lwaGVydGV4dCBhdCBhbGwgLSBqdXN0IGdhcmJhZ2U=");

        List<Connection> listed = store.listConnections();
        // Only the readable file is listed; the broken one is skipped instead of failing the whole
        // listing.
        assertEquals(List.of("Plain org"), listed.stream().map(x -> x.label).toList());

        String rewritten = Files.readString(dir.resolve("plain.conn"));
        // Listing rewrote the plain file, so it no longer starts as a JSON object and no longer
        // exposes the username.
        assertFalse(rewritten.trim().startsWith("{") || rewritten.contains("bob@acme.example"));
        assertFalse(Files.exists(dir.resolve("broken.conn")));
        // The unreadable file is kept under a .corrupt suffix rather than deleted.
        assertTrue(Files.exists(dir.resolve("broken.conn.corrupt")));
        // the re-encrypted file now takes the normal decryption path
        assertEquals("bob@acme.example", store.listConnections().get(0).username);
    }

    /** Without this installation's key (app.json unreadable) nothing is saved under the built-in key; files saved under it still open. */
    @Test
    void noConnectionIsSavedUnderTheBuiltInKey() throws Exception {
        // An older file is written under the built-in key, and app.json is made invalid so the
        // installation's own key cannot be read.
        ConnectionStore store = new ConnectionStore();
        Path dir = home.resolve("connections");
        Files.writeString(dir.resolve("old.conn"), CryptoUtil.encrypt("{\"id\":\"old\",\"label\":\"Old org\"}", "SFDC_DEFAULT_KEY_V1"));
        Files.writeString(home.resolve("app.json"), "not json");

        Connection c = new Connection();
        c.label = "New org";
        // Save must throw IllegalStateException and write nothing, while listing still opens the
        // file encrypted under the built-in key.
        assertThrows(IllegalStateException.class, () -> store.save(c));
        assertFalse(Files.exists(dir.resolve(c.id + ".conn")));
        assertEquals(List.of("Old org"), store.listConnections().stream().map(x -> x.label).toList());
    }
}
