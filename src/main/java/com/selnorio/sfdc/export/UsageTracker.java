/*
 * Sends usage events as JSON POSTs to a fixed tracking endpoint on one background daemon thread,
 * so callers never wait for the network or see its errors. One shared instance exists: initialize
 * creates it only on the first call, reinitialize always replaces it, and getInstance returns null
 * until one of them has run. Each instance fixes its activation id, a random session id and the
 * app version, and track does nothing while the activation id is blank.
 */
package com.selnorio.sfdc.export;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.selnorio.sfdc.export2.SalesforceClient;

/**
 * Fire-and-forget usage event tracker.
 * All calls are async and silently swallow errors.
 */
public final class UsageTracker {

    private static final String TRACK_URL   = "https://analytics.example/services/V3/api/usage/track.php";
    private static final Logger LOG         = Logger.getLogger(UsageTracker.class.getName());

    /**
     * Volatile so that a thread reading this field outside the lock sees a fully built instance,
     * which the double-checked locking in initialize relies on.
     */
    private static volatile UsageTracker instance;

    private final String             activationId;
    private final String             sessionId;
    private final String             appVersion;
    private final HttpClient         httpClient;
    private final ExecutorService    executor;

    private UsageTracker(String activationId, String appVersion) {
        // A null activation id becomes an empty string, so the isBlank check in track cannot throw
        // and the tracker just stays silent.
        this.activationId = activationId != null ? activationId : "";
        // Each instance gets its own random session id, so reinitialize starts a new session.
        this.sessionId    = UUID.randomUUID().toString();
        this.appVersion   = appVersion;
        this.httpClient   = HttpClient.newBuilder()
                                .connectTimeout(Duration.ofSeconds(5))
                                .authenticator(SalesforceClient.PROXY_AUTH)
                                .build();
        // One daemon thread sends events one at a time in the order they were submitted, and it
        // does not keep the JVM alive at exit, so queued events can be lost then.
        this.executor     = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "usage-tracker");
            t.setDaemon(true);
            return t;
        });
    }

    /** Initializes the singleton if it does not exist yet. */
    public static void initialize(String activationId, String appVersion) {
        // The unlocked check skips the lock once an instance exists. The check repeated under the
        // lock stops two racing threads from both building one. Arguments passed after the first
        // call are ignored.
        if (instance == null) {
            synchronized (UsageTracker.class) {
                if (instance == null) {
                    instance = new UsageTracker(activationId, appVersion);
                }
            }
        }
    }

    /** Returns the singleton, or null if not yet initialized. */
    public static UsageTracker getInstance() {
        return instance;
    }

    /** Replaces the singleton with a new instance. */
    public static void reinitialize(String activationId, String appVersion) {
        synchronized (UsageTracker.class) {
            instance = new UsageTracker(activationId, appVersion);
        }
    }

    /**
     * Track an event asynchronously. Does nothing without an activation ID.
     *
     * @param eventType   type of the event
     * @param eventLabel  optional short context, truncated to 255 characters
     * @param eventDetail optional detail
     */
    public final void track(String eventType, String eventLabel, String eventDetail) {
        // Checked on the caller's thread, so nothing is queued without an activation id.
        if (activationId.isBlank()) return;

        executor.submit(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("activation_id", activationId);
                body.put("session_id",    sessionId);
                body.put("event_type",    eventType);
                body.put("app_version",   appVersion);
                if (eventLabel != null && !eventLabel.isBlank()) {
                    // Truncate to 255 characters
                    String label = eventLabel.length() > 255 ? eventLabel.substring(0, 255) : eventLabel;
                    body.put("event_label", label);
                }
                if (eventDetail != null && !eventDetail.isBlank()) {
                    body.put("event_detail", eventDetail);
                }

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(TRACK_URL))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(5))
                        .build();

                // The response body and status are discarded. The 5-second connect timeout and
                // 5-second request timeout limit how long one event can hold up the queue.
                httpClient.send(request, HttpResponse.BodyHandlers.discarding());

            } catch (Exception ignored) {
                // Never propagate
            }
        });
    }
}
