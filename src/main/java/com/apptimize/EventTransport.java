/*
 * connect and disconnect set a wanted flag that reconnect and handleFailure check. Every method
 * touching the request or the failure count synchronizes on the instance, so a retry firing after
 * disconnect finds wanted false and does nothing. onError drops the request and schedules the next
 * attempt on a single-thread scheduler; onMessage resets the failure count and hands parsed JSON
 * to the listener.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// The live connection to the preview server. The token goes in the headers, JSON goes both ways,
// and while the connection is wanted a failed one is retried after a growing delay.
class EventTransport implements HttpRequest.Listener {
    private final String token;
    private final RequestFactory factory;
    private final TransportListener listener;
    private final String serverUrl = ServerUrls.getDefault();
    private final ScheduledExecutorService retries = Executors.newSingleThreadScheduledExecutor();
    private HttpRequest request;
    private boolean wanted;
    private int failures;

    EventTransport(String token, RequestFactory factory, TransportListener listener, ApptimizeConfig config) {
        this.token = token;
        this.factory = factory;
        this.listener = listener;
    }

    synchronized void connect() {
        wanted = true;
        reconnect();
    }

    synchronized void disconnect() {
        wanted = false;
        drop();
    }

    synchronized boolean isConnected() {
        return request != null;
    }

    synchronized void send(JSONObject message) {
        if (request != null) {
            // Messages sent while no request exists are dropped, not queued.
            request.send(message.toString());
        }
    }

    String getServerUrl() {
        return serverUrl;
    }

    synchronized void handleFailure() {
        drop();
        if (wanted) {
            // The delay doubles per consecutive failure: 1, 2, 4, 8, 16 and 32 seconds, then 60
            // seconds from the seventh failure on, since 1000 << 6 = 64000 exceeds the 60000 cap.
            retries.schedule(this::reconnect, Math.min(60000L, 1000L << Math.min(failures++, 6)), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Creates a request only when wanted and none exists, so connect while connected, or a retry
     * after disconnect, does nothing.
     */
    private synchronized void reconnect() {
        if (wanted && request == null) {
            request = factory.createRequest(URI.create(serverUrl), new HttpHeaders().add("Authorization", "Bearer " + token),
                    Collections.<Pair<String, String>>emptyList());
            request.connect(this);
        }
    }

    /**
     * Callers hold the lock; nulling the field makes isConnected false and lets reconnect create a
     * new request.
     */
    private void drop() {
        if (request != null) {
            request.close();
            request = null;
        }
    }

    @Override
    public void onMessage(String message) {
        synchronized (this) {
            // Any message counts as a working connection, so the next failure starts again at the
            // 1-second delay.
            failures = 0;
        }
        try {
            // Parsed and handed on outside the lock; an unparseable message is logged and skipped
            // without counting as a failure.
            listener.onMessage(new JSONObject(message));
        } catch (JSONException e) {
            Logger.warningWithThrowable(EventReporter.logTag, "Unreadable message from the server", e);
        }
    }

    @Override
    public void onError(Exception e) {
        Logger.warningWithThrowable(EventReporter.logTag, "Connection to the server failed", e);
        handleFailure();
    }
}
