/*
 * Parses one event entry from JSON into its experiment record and two condition lists, the regular
 * conditions and the override conditions, each read through ConditionList under its own key.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// An experiment-level entry whose record is active while its conditions match.
final class EventDefinition {
    private final ExperimentRecord record;
    private final List<Condition> conditions;
    private final List<Condition> overrideConditions;

    /**
     * A 'record' object is required, since getJSONObject throws JSONException when it is absent;
     * how a missing condition key behaves is up to ConditionList.
     */
    private EventDefinition(JSONObject json, ApptimizeConfig config) throws JSONException {
        record = ExperimentRecord.fromJson(json.getJSONObject("record"), config);
        conditions = new ConditionList("conditions", json, config).getConditions();
        overrideConditions = new ConditionList("overrideConditions", json, config).getConditions();
    }

    static EventDefinition fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new EventDefinition(json, config);
    }

    ExperimentRecord getRecord() {
        return record;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    List<Condition> getOverrideConditions() {
        return overrideConditions;
    }
}
