/*
 * Reads the older results key and folds its parsed ResultsV3 into the store's current snapshot,
 * giving back nothing to save under that key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Results left under the older key are merged into the MetricStore once, and the key is then cleared.
final class JsonResultsHandler implements ValueCallback<JSONObject> {
    private final MetricStore store;
    private final ApptimizeConfig config;

    JsonResultsHandler(MetricStore store, ApptimizeConfig config) {
        this.store = store;
        this.config = config;
    }

    @Override
    public String getKey() {
        return "results";
    }

    @Override
    public void onValue(JSONObject value) throws JSONException {
        // Nothing stored under the key means there is nothing to merge.
        if (value != null) {
            ResultsV3 old = ResultsV3.fromJson(value, config);
            // store.snapshot must already be set here. The old entries are appended after the
            // current ones, and old map keys overwrite current keys that have the same name.
            store.snapshot.getEntries().addAll(old.getEntries());
            store.snapshot.getEntryMap().putAll(old.getEntryMap());
        }
    }

    @Override
    public boolean isCleared() {
        return true;
    }

    @Override
    public JSONObject getValue() {
        return null;
    }
}
