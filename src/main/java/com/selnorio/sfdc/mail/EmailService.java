package com.selnorio.sfdc.mail;

import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.util.LicenseStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends failure alerts through the org itself: Salesforce's emailSimple action,
 * as the Salesforce user picked in Settings › Notifications.
 */
public class EmailService {

    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20)).authenticator(SalesforceClient.PROXY_AUTH).build();

    private final SalesforceClient client;

    public EmailService(SalesforceClient client) {
        this.client = client;
    }

    /**
     * Sends a plain-text message. emailSimple has no cc, so cc addresses join the recipients.
     *
     * @param to      comma-separated recipients
     * @param cc      comma-separated cc recipients, or null
     * @param subject subject line
     * @param body    plain-text body
     */
    public final void sendEmailSimple(String to, String cc, String subject, String body) throws Exception {
        String sender = LicenseStore.getInstance().settings.optString("notif_sf_user_email", "");
        JSONObject input = new JSONObject()
                .put("emailAddresses", cc == null || cc.isBlank() ? to : to + "," + cc)
                .put("emailSubject", subject)
                .put("emailBody", body);
        if (!sender.isBlank()) input.put("senderType", "OrgWideEmailAddress").put("senderAddress", sender);
        String payload = new JSONObject().put("inputs", new JSONArray().put(input)).toString();

        HttpRequest req = HttpRequest.newBuilder(URI.create(client.settings.instanceUrl
                        + "/services/data/v62.0/actions/standard/emailSimple"))
                .header("Authorization", "Bearer " + client.settings.accessToken)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("emailSimple failed (HTTP " + resp.statusCode() + "): " + resp.body());
        }
    }
}
