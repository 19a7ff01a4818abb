/*
 * Thin facade over EventDispatcher2. Each method forwards to one inherited operation under a
 * caller-facing name, so queuing, storage and upload logic live in the superclass.
 * recordTestStates makes two calls and uploadRecords builds its request inline; the rest are
 * single calls.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

// The persistent event log that is uploaded with the results.
class EventTracker extends EventDispatcher2 {
    EventTracker(DataStore store, ConfigStore settings, Telemetry telemetry, PendingCounter pending, SerialExecutor executor) {
        super(store, settings, telemetry, pending, executor);
    }

    /**
     * The ATTRIBUTE_CHANGE request is handed to the superclass before the id batch.
     */
    void recordTestStates(Set<Long> testIds, List<TimestampTriple> entries) {
        sendRequest(new SessionBuilder(AttributeKinds.ATTRIBUTE_CHANGE), Encoder.STANDARD);
        sendIdBatch(testIds, entries);
    }

    void recordMetadataUpdate(int protocolVersion, Set<Long> testIds, List<TimestampTriple> entries) {
        sendBatch(protocolVersion, testIds, entries);
    }

    void recordEnrollment(TimestampTriple entry) {
        sendItem(entry);
    }

    void recordEvent(String name, ExperimentType type, Map<String, Object> params) {
        sendTrackEvent(name, type, params);
    }

    void recordCustomEvent(String name, Map<String, Object> params) {
        sendEventWithProperties(name, params);
    }

    void storeRecords(List<Experiment> records) {
        sendList(records);
    }

    void uploadRecords(List<Experiment> records) {
        // Goes out with the PRIORITY encoder, unlike storeRecords, which passes the records to
        // sendList.
        sendRequest(BindingRecord.builder().experiments(records), Encoder.PRIORITY);
    }

    void setEnabledEventTypes(Set<ExperimentType> types) {
        handleEvents(types);
    }

    /**
     * True when the superclass reports events still pending.
     */
    boolean needsResubmit() {
        return hasPendingEvents();
    }

    // Holds new events until the enabled event types are known.
    void onEventTypesUnavailable() {
        stop();
    }

    void setUserId(String userId) {
        setUserKey(userId);
    }

    void shutdown() {
        flush();
    }

    void pause() {
        suspend();
    }

    List<JSONObject> getPendingEvents() {
        return loadPendingEvents();
    }

    void onEventsSent(List<JSONObject> events, HttpURLConnection connection) {
        handleResponse(events, connection);
    }
}
