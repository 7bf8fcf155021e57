/*
 * Sends JSON POST requests to a fixed API base and returns the parsed JSON reply. One HttpClient
 * built in the constructor serves every call. postJson appends the path to the base, sends the
 * request, parses the body, then turns HTTP status 400 and above, or a reply whose status field
 * says error or fail, into a RuntimeException carrying the server's message.
 */
package com.selnorio.sfdc.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.selnorio.sfdc.export2.SalesforceClient;

public class SfdcClient {

    private static final Logger LOG = Logger.getLogger(SfdcClient.class.getName());
    private final String BASE_URL = "https://service.example/services/V3/api";
    private final HttpClient http;

    public SfdcClient() {
        http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .authenticator(SalesforceClient.PROXY_AUTH)
            .build();
    }

    public final JSONObject postJson(String path, JSONObject body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(BASE_URL + path))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("User-Agent", "SFDC File Exporter (Bulk Download Salesforce Files)/1.0.0")
            .timeout(Duration.ofSeconds(20))
            .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

        JSONObject json;
        try {
            // The body is parsed before the status is checked, so a JSON error body can supply the
            // message; a non-JSON body at any status, even 500, raises "Invalid JSON" with the raw
            // body instead.
            json = new JSONObject(resp.body());
        } catch (Exception ex) {
            throw new RuntimeException("Invalid JSON from API: " + resp.body());
        }

        if (resp.statusCode() >= 400) {
            String msg = json.optString("message", json.optString("error", "API error " + resp.statusCode()));
            throw new RuntimeException(msg);
        }

        String status = json.optString("status", "");
        // A 2xx reply can still fail here: a status of "ERROR" or "Fail" matches too, because the
        // comparison ignores case.
        if ("error".equalsIgnoreCase(status) || "fail".equalsIgnoreCase(status)) {
            String msg = json.optString("message", json.optString("error", "Request failed"));
            throw new RuntimeException(msg);
        }

        return json;
    }
}
