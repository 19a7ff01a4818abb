/*
 * Declares an event sink's operations: applying experiments, deferring and submitting encoded
 * events, setting the user key, lifecycle control, and handling a batch's HTTP response.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

interface EventSink {
    void applyExperiments(Set<ExperimentType> experiments);

    void deferEvents();

    void shutdown();

    void suspend();

    void resume();

    boolean isStopped();

    void setUserKey(String key);

    void submitEvent(AbstractBuilder<?, ?> builder, Encoder encoder);

    void handleResponse(List<JSONObject> batch, HttpURLConnection connection);
}
