package com.selnorio.sfdc.export2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.util.CryptoUtil;

import standin.SalesforceStandIn;

class SalesforceClientTest {

    static SalesforceStandIn standIn;

    @BeforeAll
    static void start(@TempDir Path tmp) throws Exception {
        standIn = SalesforceStandIn.start(0, tmp.resolve("outbox.jsonl"));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    private static SalesforceClient client() {
        Connection c = new Connection();
        // The URL ends in a slash here, yet soapLoginFillsSettings and clientCredentials expect
        // the settings to hold standIn.url() without it after login.
        c.instanceUrl = standIn.url() + "/";
        c.clientId = "standin-app";
        return new SalesforceClient(c);
    }

    private static SalesforceClient soapLogin() throws Exception {
        SalesforceClient client = client();
        client.loginWithSoap("alice@acme.example", "alicePass1", "ALICETOKEN");
        return client;
    }

    @Test
    void soapLoginFillsSettings() throws Exception {
        Connection s = soapLogin().settings;
        assertEquals(standIn.url(), s.instanceUrl);
        assertEquals("00D000000000001AAA", s.orgId);
        assertEquals("Acme Stand-in", s.orgName);
        assertEquals("Alice Admin", s.userName);
        assertEquals("alice@acme.example", s.userEmail);
        assertTrue(!s.accessToken.isBlank());
    }

    @Test
    void wrongPasswordFailsWithServerMessage() {
        Exception e = assertThrows(Exception.class, () -> client().loginWithSoap("alice@acme.example", "nope", "ALICETOKEN"));
        assertTrue(e.getMessage().contains("INVALID_LOGIN"), e.getMessage());
    }

    @Test
    void authorizationCodeWithPkceThroughCallbackServer() throws Exception {
        // Port 18085 must be free; the callback URL below names the same port.
        OAuthCallbackServer server = new OAuthCallbackServer(18085);
        server.start();
        try {
            SalesforceClient client = client();
            String callback = "http://localhost:18085/callback";
            String verifier = SalesforceClient.generateCodeVerifier();
            // Following redirects carries the request from the authorize URL to the callback
            // server, whose page must contain "close this window".
            HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build().send(
                    HttpRequest.newBuilder(URI.create(client.buildAuthorizeUrl(callback, SalesforceClient.pkceChallenge(verifier))
                            + "&state=" + server.state)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(page.body().contains("close this window"));
            // The server's result future holds the authorization code, and the test waits at most
            // 5 seconds for it. The code is then traded with the same callback URL and the
            // verifier whose challenge was sent.
            client.exchangeCode(server.result.get(5, TimeUnit.SECONDS), callback, verifier);
            assertEquals("Acme Stand-in", client.settings.orgName);
            assertEquals("Alice Admin", client.settings.userName);
            assertEquals("alice@acme.example", client.settings.username);
            // The new token works: a query on Organization returns one record.
            assertEquals(1, client.query("SELECT Id FROM Organization").getJSONArray("records").length());
        } finally {
            server.stop();
        }
    }

    /** Through a proxy that answers 407 first, the retry carries http.proxyUser / http.proxyPassword. */
    @Test
    void proxyChallengeIsAnsweredWithTheProxyProperties() throws Exception {
        List<String> auths = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = new ServerSocket(0)) {
            // Accepts exactly two connections. The one without a Proxy-Authorization header gets a
            // 407 with a Basic challenge; the one with it gets a 200 whose 14-byte body is
            // {"records":[]}.
            Thread.ofVirtual().start(() -> {
                for (int i = 0; i < 2; i++)
                    try (Socket s = proxy.accept()) {
                        // Reads request lines up to the blank line that ends the headers and keeps
                        // the Proxy-Authorization line, or "" if there is none.
                        String auth = new BufferedReader(new InputStreamReader(s.getInputStream())).lines().takeWhile(l -> !l.isEmpty())
                                .filter(l -> l.startsWith("Proxy-Authorization:")).findFirst().orElse("");
                        auths.add(auth);
                        s.getOutputStream().write((auth.isEmpty()
                                ? "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\n\r\n"
                                : "HTTP/1.1 200 OK\r\nContent-Length: 14\r\n\r\n{\"records\":[]}").getBytes());
                    } catch (Exception e) {
                        // Any socket error ends the proxy thread.
                        return;
                    }
            });
            // These JVM-wide properties route the client's plain-HTTP request through the local
            // proxy and supply the credentials for the 407 answer.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            System.setProperty("http.proxyUser", "bob");
            System.setProperty("http.proxyPassword", "s3cret");
            try {
                SalesforceClient client = new SalesforceClient(new Connection());
                // The proxy answers the query itself, whatever the org address.
                client.settings.instanceUrl = "http://org.example";
                client.settings.accessToken = "token";
                assertEquals(0, client.query("SELECT Id FROM Case").getJSONArray("records").length());
            } finally {
                // Cleared in finally so that later tests do not go through the proxy.
                for (String p : new String[] {"Host", "Port", "User", "Password"})
                    System.clearProperty("http.proxy" + p);
            }
        }
        // The first request has no header; the retry sends Basic with the Base64 of "bob:s3cret".
        assertEquals(List.of("", "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("bob:s3cret".getBytes())), auths);
    }

    @Test
    void clientCredentials() throws Exception {
        SalesforceClient client = client();
        // The client secret goes into the settings, encrypted by CryptoUtil.encrypt, before
        // loginClientCredentials runs.
        client.settings.encClientSecret = CryptoUtil.encrypt("standin-secret", "");
        client.loginClientCredentials();
        assertEquals(standIn.url(), client.settings.instanceUrl);
        assertEquals("00D000000000001AAA", client.settings.orgId);
        assertEquals("alice@acme.example", client.settings.userEmail);
        assertEquals("alice@acme.example", client.settings.username);
    }

    @Test
    void queryFollowsEveryPage() throws Exception {
        // the stand-in answers 5 rows per page; the data set has 12 cases
        JSONArray cases = soapLogin().query("SELECT Id FROM Case").getJSONArray("records");
        assertEquals(12, cases.length());
        // Counting distinct Ids as well shows that no record was returned twice across pages.
        assertEquals(12, cases.toList().stream().map(r -> ((java.util.Map<?, ?>) r).get("Id")).distinct().count());
    }

    @Test
    void downloadStreamsBytesAndCountsThem() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] written = {0};
        // The callback's last value is kept in the array and must equal the file length.
        soapLogin().downloadFile("/services/data/v62.0/sobjects/ContentVersion/068000000000002AAA/VersionData", out, b -> written[0] = b);
        byte[] expected = Files.readAllBytes(Path.of("stubs/data/blobs/contract-v2.txt"));
        assertArrayEquals(expected, out.toByteArray());
        assertEquals(expected.length, written[0]);
    }
}
