/*
 * Shared record of one request round. Callers count completions and failures, store the JSON
 * result and URL hash through handleSuccess, and finally call notifyFinished. notifyFinished logs
 * the counts, sets finished and wakes every thread waiting on this object.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

// The outcome of one JSON request over a set of URLs: counts, the result, and a wake-up for waiters.
class RequestTask {
    static final String TAG = RequestTask.class.getSimpleName();

    JSONObject result;
    String urlsHash;
    boolean finished;
    private int completions;
    private int failures;

    synchronized void recordCompletion() {
        completions++;
    }

    synchronized void recordFailure() {
        failures++;
    }

    synchronized void handleSuccess(JSONObject json, HttpURLConnection connection, String urlsHash) {
        this.result = json;
        this.urlsHash = urlsHash;
    }

    void handleFailure(HttpURLConnection connection) {
        Logger.warning(TAG, "Request failed: " + connection.getURL());
    }

    void handleCancel() {
        Logger.debug(TAG, "Request cancelled");
    }

    void handleError() {
        Logger.warning(TAG, "Request could not be made");
    }

    /**
     * notifyAll wakes only threads already waiting, so waiters must wait on this object inside a
     * synchronized block and recheck finished.
     */
    synchronized void notifyFinished() {
        Logger.debug(TAG, completions + " requests completed, " + failures + " failed");
        finished = true;
        notifyAll();
    }
}
