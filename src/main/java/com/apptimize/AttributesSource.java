/*
 * Parses the attributeSets object of incoming metadata into a map from each name to its set of
 * strings. When the result differs from the shared map, the shared map is made equal to it and
 * each listener is notified through TaskRunner.runAsync. The callback always gets onSuccess, even
 * when parsing stops early. The same object also serves as the wall-clock source.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Owns the attribute sets that the metadata assigns to this user, and is the evaluation clock
class AttributesSource implements Preprocessor, Clock {
    private final Map<String, Set<String>> attributeSets = new ConcurrentHashMap<>();
    private final List<AttributesListener> listeners = new CopyOnWriteArrayList<>();

    void addListener(AttributesListener listener) {
        listeners.add(listener);
    }

    Preprocessor getMetricsListener() {
        return this;
    }

    Clock getAttributeStore() {
        return this;
    }

    Map<String, Set<String>> getAttributeSets() {
        return attributeSets;
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    @Override
    public void loadAndStore(Metadata metadata, Callback callback) {
        loadRequest(metadata, callback);
    }

    @Override
    public void loadRequest(Metadata metadata, Callback callback) {
        Map<String, Set<String>> sets = new HashMap<>();
        JSONObject json = metadata.toJson().optJSONObject("attributeSets");
        try {
            // A missing attributeSets object leaves the iterator null, so the loop never runs and
            // sets stays empty. That empty result then clears a non-empty stored map below.
            for (Iterator<String> it = json == null ? null : json.keys(); it != null && it.hasNext(); ) {
                String name = it.next();
                JSONArray values = json.getJSONArray(name);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < values.length(); i++) {
                    set.add(values.getString(i));
                }
                sets.put(name, set);
            }
        } catch (JSONException e) {
            Logger.warningWithThrowable(ExperimentManager2.TAG, "Bad attribute sets in metadata", e);
        }
        if (!sets.equals(attributeSets)) {
            // Names that are absent from the new metadata are dropped before the merge, so the map
            // ends equal to sets. For example, stored {a,b} and new {b,c} leave {b,c}.
            attributeSets.keySet().retainAll(sets.keySet());
            attributeSets.putAll(sets);
            for (AttributesListener listener : listeners) {
                TaskRunner.runAsync(listener::onAttributesChanged);
            }
        }
        callback.onSuccess();
    }
}
