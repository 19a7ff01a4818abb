package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The stored body of a SerializedEntry, stamped with the SDK label it was written by.
final class LabeledPayload {
    private static final String LABEL = "label";
    final String label;
    private final JSONObject json;

    private LabeledPayload(JSONObject json) throws JSONException {
        this.json = json;
        // getString throws JSONException when "label" is missing, so an unlabeled payload is never
        // built.
        this.label = json.getString(LABEL);
    }

    static LabeledPayload fromJson(JSONObject json) throws JSONException {
        return new LabeledPayload(json);
    }

    JSONObject toJson() {
        // Returns the object it was built from, so later changes to it show here.
        return json;
    }
}
