/*
 * Reads a JSON array of conditions from one key of a rule. Entries that fail to parse are logged
 * and skipped, and the rest are kept in a read-only list. writeTo puts the conditions back under
 * the same key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Targeting conditions kept under one key of a rule object (base of Attributes and Properties2).
class ConditionList {
    private final String key;
    private final List<Condition> conditions;

    ConditionList(String key, JSONObject ruleJson, ApptimizeConfig cfg) {
        this.key = key;
        List<Condition> list = new ArrayList<Condition>();
        JSONArray array = ruleJson.optJSONArray(key);
        // A missing key, or one that is not an array, yields no conditions.
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                list.add(Condition.fromJson(array.getJSONObject(i), cfg));
            } catch (Exception e) {
                Logger.warningTaggedWithThrowable(Condition.TAG, "Skipping unreadable condition under " + key, e);
            }
        }
        conditions = Collections.unmodifiableList(list);
    }

    void writeTo(JSONObject json) throws JSONException {
        // An empty list writes nothing, so a rule without conditions is saved without the key.
        if (!conditions.isEmpty()) {
            json.put(key, Condition.listToJson(conditions));
        }
    }

    List<Condition> getConditions() {
        return conditions;
    }
}
