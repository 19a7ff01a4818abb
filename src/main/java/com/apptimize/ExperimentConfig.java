/*
 * Parses the metadata JSON into tests, hotfix records, event definitions, per-flag condition
 * lists, per-variable candidate values and override rules; each section is optional. Values are
 * parsed before overrides so the override parser can prepend each instant update's values into
 * lists already read. getRecords flattens hotfixes, every test's variants and each event's record
 * into one list. findTest and getTests read only the assigned map, which parsing leaves empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The experiment metadata tree: tests, variable values, hotfixes, feature flags, events and instant updates.
final class ExperimentConfig extends Metadata {
    private final List<Condition> conditions;
    private final Map<String, List<Condition>> metrics = new HashMap<>();
    private final List<EventDefinition> events = new ArrayList<>();
    private final List<OverrideRule> overrideRules = new ArrayList<>();
    final List<EnrollmentState> tests = new ArrayList<>();
    final List<ExperimentRecord> hotfixes = new ArrayList<>();
    final Map<String, List<Variant>> values = new LinkedHashMap<>();
    // the user's test assignments, made by the last evaluation
    Map<Long, Event> assigned = new HashMap<>();

    private ExperimentConfig(JSONObject json, ApptimizeConfig config) throws JSONException {
        super(json);
        // Null, not an empty list, when the key is absent, so callers can tell missing conditions
        // from an empty set.
        conditions = json.has("conditions") ? new ConditionList("conditions", json, config).getConditions() : null;
        JSONObject flags = json.optJSONObject("flags");
        // Each flag name is passed to ConditionList as the key to read inside the flags object.
        for (Iterator<String> it = flags == null ? null : flags.keys(); it != null && it.hasNext(); ) {
            String name = it.next();
            metrics.put(name, new ConditionList(name, flags, config).getConditions());
        }
        JSONArray array = json.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) {
            events.add(EventDefinition.fromJson(array.getJSONObject(i), config));
        }
        array = json.optJSONArray("tests");
        for (int i = 0; array != null && i < array.length(); i++) {
            tests.add(EnrollmentState.fromJson(array.getJSONObject(i), config));
        }
        array = json.optJSONArray("hotfixes");
        for (int i = 0; array != null && i < array.length(); i++) {
            hotfixes.add(ExperimentRecord.fromJson(array.getJSONObject(i), config));
        }
        // Variables keep their JSON key order because values is a LinkedHashMap; each variable's
        // entry must be an array, or getJSONArray throws JSONException.
        JSONObject valueJson = json.optJSONObject("values");
        for (Iterator<String> it = valueJson == null ? null : valueJson.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            List<Variant> list = new ArrayList<>();
            JSONArray candidates = valueJson.getJSONArray(key);
            for (int i = 0; i < candidates.length(); i++) {
                list.add(VariableParser.parse(candidates.getJSONObject(i), config));
            }
            values.put(key, list);
        }
        // Must follow the values loop, since parseOverride inserts into the lists created there
        // and a later values pass would overwrite them.
        array = json.optJSONArray("overrides");
        for (int i = 0; array != null && i < array.length(); i++) {
            overrideRules.add(parseOverride(array.getJSONObject(i), config));
        }
    }

    // an instant update's values go first in their variables' candidate lists
    private OverrideRule parseOverride(JSONObject json, ApptimizeConfig config) throws JSONException {
        List<Rule> rules = new ArrayList<>();
        JSONObject valueJson = json.optJSONObject("values");
        if (valueJson != null) {
            // Each parsed value is both prepended to its variable's candidate list, which is
            // created if the variable had none, and kept as a rule of this override.
            for (Map.Entry<String, Variant> e : VariableParser.parseMap(valueJson, config, true).entrySet()) {
                List<Variant> list = values.get(e.getKey());
                if (list == null) {
                    values.put(e.getKey(), list = new ArrayList<>());
                }
                // Example: with candidates [a, b] for x, an override adding c gives [c, a, b], and
                // a second override adding d gives [d, c, a, b], so later overrides in the array
                // come first.
                list.add(0, e.getValue());
                rules.add(e.getValue());
            }
        }
        JSONArray records = json.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            // Record rules are added after the value rules, so value rules come first in the list.
            rules.add(new RuleTarget(ExperimentRecord.fromJson(records.getJSONObject(i), config)));
        }
        // 'id' is required; winner defaults to false, the two names to null, and start and end
        // become Dates from epoch milliseconds only when present.
        return new OverrideRule(json.getString("id"), json.optBoolean("winner"), json.optString("winnerTestName", null),
                json.optString("instantUpdateName", null), json.has("start") ? new Date(json.getLong("start")) : null,
                json.has("end") ? new Date(json.getLong("end")) : null, rules);
    }

    static ExperimentConfig fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new ExperimentConfig(json, config);
    }

    List<Condition> getConditions() {
        return conditions;
    }

    Map<String, List<Condition>> getMetrics() {
        return metrics;
    }

    List<EventDefinition> getEvents() {
        return events;
    }

    List<OverrideRule> getOverrideRules() {
        return overrideRules;
    }

    void accept(CollectingVisitor visitor) {
        visitor.walk(this);
    }

    Event findTest(long testId) {
        return assigned.get(testId);
    }

    /**
     * Returns a new list each call, in HashMap order, so callers may change it without touching
     * assigned.
     */
    List<Event> getTests() {
        return new ArrayList<>(assigned.values());
    }

    /**
     * The order is hotfixes, then each test's variants in test order, then one record per event
     * definition, in a fresh list each call.
     */
    @Override
    List<ExperimentRecord> getRecords() {
        List<ExperimentRecord> records = new ArrayList<>(hotfixes);
        for (EnrollmentState test : tests) {
            records.addAll(test.variants);
        }
        for (EventDefinition event : events) {
            records.add(event.getRecord());
        }
        return records;
    }
}
