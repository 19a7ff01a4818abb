/*
 * Uploads data and fetches metadata over HttpURLConnection on the shared thread pool. Each address
 * is resolved against the options' server URL, with 15-second timeouts. schedule allows at most
 * one send run that is waiting to start, and that run calls the manager's sendPendingRequests.
 * send tries its recipients in order and, if none answers 2xx, asks for another run in a minute.
 * fetchMetadata runs one fetch at a time, reports progress through FlagProvider's refresh flags,
 * and retries every minute until it succeeds or shutdown is called. attach must come first,
 * because both paths use the manager.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Uploads results and events and fetches metadata over HTTP. Addresses are resolved
// against the server URL of the options; failures are retried later.
class RequestSender {
    static final String TAG = RequestSender.class.getSimpleName();
    static final long SEND_DELAY_MS = 2000;
    static final long RETRY_DELAY_MS = 60000;
    static final int TIMEOUT_MS = 15000;

    private final ApptimizeConfig config;
    private final String appKey;
    private volatile ExperimentManager2 manager;
    /**
     * True from the moment a send is scheduled until that run starts, so later schedule calls do
     * not queue a duplicate.
     */
    private final AtomicBoolean sendPending = new AtomicBoolean();
    private final AtomicBoolean fetching = new AtomicBoolean();
    private ScheduledFuture<?> pendingSend;
    /**
     * Once set, no new sends or fetches are scheduled, but a send run already queued still goes
     * ahead.
     */
    private volatile boolean stopped;

    RequestSender(ApptimizeConfig config, String appKey) {
        this.config = config;
        this.appKey = appKey;
    }

    void attach(ExperimentManager2 manager) {
        this.manager = manager;
    }

    void scheduleSend() {
        schedule(SEND_DELAY_MS);
    }

    void resubmit() {
        schedule(0);
    }

    void flush() {
        schedule(0);
    }

    void shutdown() {
        stopped = true;
    }

    private synchronized void schedule(long delayMs) {
        // a send now replaces a delayed one that has not started
        if (delayMs == 0 && pendingSend != null && pendingSend.cancel(false)) {
            // cancel(false) succeeds only if the delayed run has not started, so its flag is
            // released here. For example, a flush during scheduleSend's two-second wait drops the
            // wait and sends at once.
            sendPending.set(false);
        }
        // A delayed request made while another run waits is absorbed by it. For example,
        // scheduleSend during a pending 60-second retry waits for that retry.
        if (!stopped && sendPending.compareAndSet(false, true)) {
            // The scheduler only times the delay and the send runs on the thread pool. The flag is
            // cleared before sending, so work queued during a send schedules a further run.
            pendingSend = SchedulerHolder.scheduledExecutor.schedule(() -> ExecutorHolder.threadPool.execute(() -> {
                sendPending.set(false);
                TaskRunner.runSafely(TAG, manager::sendPendingRequests);
            }), delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private HttpURLConnection open(String address) throws IOException {
        // Standard relative resolution applies: "metadata/key" is appended when the server URL
        // ends in a slash, and otherwise replaces its last path segment.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(config.getOptions().getServerUrl()), address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    // Posts everything to the first recipient that accepts it; null when none did
    HttpURLConnection send(List<String> recipients, SessionRecord session, ResultsV3 results, Map settings,
                           Map<String, Object> attributes, long version, List<JSONObject> events, EventRecord state) {
        byte[] body;
        // The body is encoded once and reused for every recipient, and a null state is sent as
        // JSON null. An encoding failure returns null without trying any recipient or scheduling a
        // retry.
        try {
            body = new JSONObject()
                    .put("appKey", appKey)
                    .put("userId", manager.getUserId())
                    .put("session", session.toJson())
                    .put("results", results.toJson())
                    .put("settings", new JSONObject(settings))
                    .put("attributes", new JSONObject(attributes))
                    .put("version", version)
                    .put("events", new JSONArray(events))
                    .put("state", state == null ? JSONObject.NULL : state.toJson())
                    .toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            Logger.errorWithThrowable(TAG, "Cannot encode the upload", e);
            return null;
        }
        for (String recipient : recipients) {
            try {
                HttpURLConnection connection = open(recipient);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Any 2xx counts as accepted (for example 204 / 100 == 2). The connection is
                // returned still open for the caller.
                if (connection.getResponseCode() / 100 == 2) {
                    return connection;
                }
                Logger.warning(TAG, "Upload to " + recipient + " answered " + connection.getResponseCode());
            } catch (IOException e) {
                Logger.warningWithThrowable(TAG, "Upload to " + recipient + " failed", e);
            }
        }
        schedule(RETRY_DELAY_MS);
        return null;
    }

    // Downloads the app's metadata and hands it to the manager; retries while it fails
    void fetchMetadata() {
        if (stopped || !fetching.compareAndSet(false, true)) {
            return;
        }
        FlagProvider flags = FlagProvider.getInstance();
        flags.set(RefreshFlag.LOADING, true);
        manager.refreshWithFlags(flags.getRefreshFlags());
        ExecutorHolder.threadPool.execute(() -> {
            boolean ok = false;
            try {
                HttpURLConnection connection = open("metadata/" + appKey);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The whole body is read as one token. An empty body throws here and is caught
                    // as a failed fetch.
                    String text = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    ExperimentConfig metadata = ExperimentConfig.fromJson(new JSONObject(text), config);
                    String etag = connection.getHeaderField("ETag");
                    manager.trackEvent(metadata, connection.getURL().toString(), etag == null ? "" : etag, new NoOpCallback(manager));
                    ok = true;
                }
            } catch (Exception e) {
                Logger.warningWithThrowable(TAG, "Metadata fetch failed", e);
            }
            flags.set(RefreshFlag.LOADING, false);
            flags.set(RefreshFlag.RETRYING, !ok);
            if (ok) {
                flags.set(RefreshFlag.STALE, false);
            }
            // fetching is cleared before the retry is scheduled so the retried call passes the
            // compareAndSet. A non-200 answer also leads to this retry.
            fetching.set(false);
            manager.refreshWithFlags(flags.getRefreshFlags());
            if (!ok && !stopped) {
                SchedulerHolder.scheduledExecutor.schedule(this::fetchMetadata, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        });
    }
}
