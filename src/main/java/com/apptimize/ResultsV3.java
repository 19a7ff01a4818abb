/*
 * Holds a version number, the running entries keyed by test id and a list of finished entries. It
 * converts all three to and from one JSON object with version, running and finished keys. The
 * getters hand out the held collections themselves, so changes made through them change this set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A versioned result set: the entries of the running tests by test id, and the finished entries.
final class ResultsV3 {
    private final Map<Long, ResultEntry> entryMap;
    private final List<ResultEntry> entries;
    private final long version;

    ResultsV3() {
        // An empty set starts at version 0.
        this(new HashMap<Long, ResultEntry>(), new ArrayList<ResultEntry>(), 0);
    }

    ResultsV3(Map<Long, ResultEntry> entryMap, List<ResultEntry> entries, long version) {
        this.entryMap = entryMap;
        this.entries = entries;
        this.version = version;
    }

    long getVersion() {
        return version;
    }

    List<ResultEntry> getEntries() {
        return entries;
    }

    Map<Long, ResultEntry> getEntryMap() {
        return entryMap;
    }

    Map<Long, ResultEntry> getUpdates() {
        // Returns the same running map as getEntryMap.
        return entryMap;
    }

    JSONObject toJson() throws JSONException {
        JSONArray running = new JSONArray();
        for (ResultEntry e : entryMap.values()) {
            running.put(e.toJson());
        }
        JSONArray finished = new JSONArray();
        for (ResultEntry e : entries) {
            finished.put(e.toJson());
        }
        return new JSONObject().put("version", version).put("running", running).put("finished", finished);
    }

    static ResultsV3 fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        Map<Long, ResultEntry> map = new HashMap<>();
        JSONArray array = json.getJSONArray("running");
        for (int i = 0; i < array.length(); i++) {
            ResultEntry e = ResultEntry.fromJson(array.getJSONObject(i), config);
            // Entries are keyed by their test's id; if two running entries share an id, the later
            // one replaces the earlier.
            map.put(e.experiment.id, e);
        }
        List<ResultEntry> list = new ArrayList<>();
        array = json.getJSONArray("finished");
        for (int i = 0; i < array.length(); i++) {
            list.add(ResultEntry.fromJson(array.getJSONObject(i), config));
        }
        // Missing running, finished or version keys throw JSONException.
        return new ResultsV3(map, list, json.getLong("version"));
    }
}
