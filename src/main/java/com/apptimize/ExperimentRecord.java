/*
 * Wraps one JSON object from the metadata. The id, name, code, percent, optional test id and
 * parsed variable values are read up front, while the raw object is kept for serialization and for
 * the bindings read later. Lists of records are parsed from and written back to JSON arrays, and
 * toSnapshots turns the bindings of several records into BindingSnapshot entries. Equality and
 * hashing use the id alone.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One variant or visual change set: its variable values and its view property bindings.
final class ExperimentRecord {
    final long id;
    final String name;
    final String code;
    final double percent;
    final Long testId;
    final Map<String, Variant> values;
    private final JSONObject json;

    private ExperimentRecord(JSONObject json, ApptimizeConfig config) throws JSONException {
        this.json = json;
        // getLong throws JSONException when id is absent or not numeric, so one record without an
        // id fails the whole array parse.
        id = json.getLong("id");
        name = json.optString("name", null);
        code = json.optString("code", null);
        // Defaults to 0 when the key is missing or its value is not a number.
        percent = json.optDouble("percent", 0);
        // Null when the key is absent; a key that is present but JSON null or non-numeric makes
        // getLong throw.
        testId = json.has("testId") ? json.getLong("testId") : null;
        JSONObject valueJson = json.optJSONObject("values");
        // A missing or non-object values entry gives an empty, unmodifiable map; otherwise
        // VariableParser builds the map using this record's config.
        values = valueJson == null ? Collections.<String, Variant>emptyMap() : VariableParser.parseMap(valueJson, config, false);
    }

    static ExperimentRecord fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new ExperimentRecord(json, config);
    }

    static List<ExperimentRecord> fromJson(JSONArray array) throws JSONException {
        List<ExperimentRecord> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Records parsed through this overload pass a null config on to VariableParser.
            list.add(new ExperimentRecord(array.getJSONObject(i), null));
        }
        return list;
    }

    static JSONArray toJsonArray(List<ExperimentRecord> records) {
        JSONArray array = new JSONArray();
        for (ExperimentRecord r : records) {
            array.put(r.json);
        }
        return array;
    }

    // the view property bindings of all the records
    static List<Snapshot> toSnapshots(List<ExperimentRecord> records) {
        List<Snapshot> list = new ArrayList<>();
        for (ExperimentRecord r : records) {
            JSONArray bindings = r.json.optJSONArray("bindings");
            // The null test in the loop condition skips records that have no bindings array.
            for (int i = 0; bindings != null && i < bindings.length(); i++) {
                JSONObject b = bindings.optJSONObject(i);
                // Entries that are not objects are skipped; a missing target or key becomes null,
                // and opt gives null for a missing value.
                if (b != null) {
                    list.add(new BindingSnapshot(b.optString("target", null), b.optString("key", null), b.opt("value")));
                }
            }
        }
        return list;
    }

    JSONObject toJson() {
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared: two records with id 7 but different names or values are equal,
        // so a set keeps just one of them.
        return o instanceof ExperimentRecord && ((ExperimentRecord) o).id == id;
    }

    @Override
    public int hashCode() {
        // Derived from the id alone, which keeps it consistent with equals.
        return Long.hashCode(id);
    }
}
