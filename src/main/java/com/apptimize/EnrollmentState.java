/*
 * Parsed from one test's JSON object. The object is kept whole, so writeTo copies every original
 * key, including ones that were never parsed.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One test: its targeting, its bucketing and its variants.
final class EnrollmentState {
    final long id;
    final String name;
    final int cycle;
    final Long startTime;
    final String seed;
    final List<Condition> conditions;
    final BucketingRule rule;
    final List<ExperimentRecord> variants = new ArrayList<>();
    private final JSONObject json;

    private EnrollmentState(JSONObject json, ApptimizeConfig config) throws JSONException {
        this.json = json;
        id = json.getLong("id");
        name = json.optString("name", null);
        // A missing cycle defaults to 1.
        cycle = json.optInt("cycle", 1);
        // startTime is null when "start" is absent; a "start" value that is not a number throws
        // JSONException.
        startTime = json.has("start") ? json.getLong("start") : null;
        // A missing seed defaults to the id as text, so id 42 gives "42".
        seed = json.optString("seed", String.valueOf(id));
        conditions = new ConditionList("conditions", json, config).getConditions();
        // rule is null when the test has no "bucketing" object.
        rule = json.has("bucketing") ? BucketingRule.fromJson(json.getJSONObject("bucketing"), config) : null;
        JSONArray array = json.optJSONArray("variants");
        // A missing "variants" array leaves variants empty; an element that is not an object
        // throws.
        for (int i = 0; array != null && i < array.length(); i++) {
            variants.add(ExperimentRecord.fromJson(array.getJSONObject(i), config));
        }
    }

    static EnrollmentState fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new EnrollmentState(json, config);
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /**
     * Shallow copy: nested values are shared with this object, and keys already in target are
     * overwritten.
     */
    void writeTo(JSONObject target) throws JSONException {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, json.get(key));
        }
    }
}
