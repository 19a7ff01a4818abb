/*
 * Loads the saved results under metric_results into the store and serializes the store's current
 * snapshot back under the same key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Persists and restores the MetricStore's result set.
final class JsonSnapshotHandler implements ValueCallback<JSONObject> {
    private final MetricStore store;
    private final ApptimizeConfig config;

    JsonSnapshotHandler(MetricStore store, ApptimizeConfig config) {
        this.store = store;
        this.config = config;
    }

    @Override
    public String getKey() {
        return "metric_results";
    }

    @Override
    public void onValue(JSONObject value) throws JSONException {
        // Replaces the snapshot outright, with an empty ResultsV3 when nothing was saved, so
        // anything merged into an earlier snapshot is lost; this must run before the merge from
        // the older key.
        store.snapshot = value == null ? new ResultsV3() : ResultsV3.fromJson(value, config);
    }

    @Override
    public boolean isCleared() {
        return false;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        return store.snapshot.toJson();
    }
}
