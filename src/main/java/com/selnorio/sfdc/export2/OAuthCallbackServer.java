package com.selnorio.sfdc.export2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Local HTTP server that receives the OAuth redirect on 127.0.0.1:port (any path).
 * {@link #result} completes with the authorization code, or exceptionally on
 * {@code error=...}, of a redirect that carries {@link #state}; the server stops itself once either has come.
 */
public class OAuthCallbackServer {

    /**
     * Finishes only once: complete() and completeExceptionally() on a done future change nothing,
     * so later redirects are ignored.
     */
    public final CompletableFuture<String> result = new CompletableFuture<>();
    /** Random value the authorize URL sends as {@code state}; a redirect without it is not ours. */
    public final String state = SalesforceClient.generateCodeVerifier();

    private final int port;
    private HttpServer server;

    public OAuthCallbackServer(int port) {
        this.port = port;
    }

    public final synchronized void start() throws IOException {
        // Bound to the loopback address only, so other hosts can't reach the callback. A backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public final synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/favicon.ico")) {
            // -1 sends the 404 with no body; the favicon request never touches the result.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String p : query.split("&")) {
                // Split on the first '=' only, because values may contain '='. A key with no '='
                // maps to "". Decoding comes after splitting, so an encoded '&' or '=' inside a
                // value survives.
                String[] kv = p.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        String title = "Waiting for authorization";
        // A request without the matching state still gets the page but leaves the result
        // untouched.
        boolean ours = state.equals(params.get("state")); // the answer to this login's authorize request
        if (ours && params.containsKey("code")) {
            result.complete(params.get("code"));
            title = "Authorization complete";
        } else if (ours && params.containsKey("error")) {
            result.completeExceptionally(new IOException(params.get("error") + ": " + params.getOrDefault("error_description", "")));
            title = "Authorization failed";
        }
        byte[] page = ("<html><body style=\"font-family:Tahoma,sans-serif;color:#212529\"><h3>" + title
                + "</h3><p style=\"color:#6c757d\">You may close this window and return to SFDC File Exporter.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // The content length is the UTF-8 byte count, not the character count.
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(page);
        }
        if (result.isDone())
            new Thread(this::stop, "oauth-callback-stop").start();
    }
}
