/*
 * Keeps one test's metric totals with removed and participated flags, and round-trips them through
 * JSON. Once the entry is marked removed, metric writes are ignored, which freezes the totals.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// The metric totals of one test for this user.
final class ResultEntry {
    final EnrollmentState experiment;
    final Metrics metrics = new Metrics();
    private boolean removed;
    private boolean participated;

    final class Metrics extends HashMap<String, Double> {
        void addValue(String key, double amount) {
            if (!removed) {
                // Adds to the running total: 2.0 and then 3.5 give 5.5, and a missing key starts
                // at the amount.
                merge(key, amount, Double::sum);
            }
        }

        void setValue(String key, double value) {
            if (!removed) {
                put(key, value);
            }
        }
    }

    ResultEntry(EnrollmentState experiment) {
        this.experiment = experiment;
    }

    void markRemoved() {
        removed = true;
    }

    void markParticipated() {
        participated = true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject test = new JSONObject();
        experiment.writeTo(test);
        return new JSONObject().put("experiment", test).put("metrics", new JSONObject(metrics))
                .put("removed", removed).put("participated", participated);
    }

    static ResultEntry fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        ResultEntry entry = new ResultEntry(EnrollmentState.fromJson(json.getJSONObject("experiment"), config));
        JSONObject metrics = json.getJSONObject("metrics");
        for (Iterator<String> it = metrics.keys(); it.hasNext(); ) {
            String key = it.next();
            // Writes straight into the map; removed is still false at this point, so every stored
            // total loads.
            entry.metrics.put(key, metrics.getDouble(key));
        }
        // Missing flags read as false.
        entry.removed = json.optBoolean("removed");
        entry.participated = json.optBoolean("participated");
        return entry;
    }
}
