/*
 * Copies every top-level key of the device-info JSON into a map at construction and answers
 * targeting lookups from that map. Keys added to the JSON afterwards are not seen.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// The device and app properties that targeting conditions look up
final class PropertyStore implements Lookup {
    private final Map<String, Object> properties = new HashMap<>();

    PropertyStore(JSONObject deviceInfo) {
        for (Iterator<String> keys = deviceInfo.keys(); keys.hasNext(); ) {
            String key = keys.next();
            properties.put(key, deviceInfo.opt(key));
        }
    }

    @Override
    public boolean isDefined(String key) {
        return properties.get(key) != null;
    }

    @Override
    public Object get(String key) {
        return properties.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    @Override
    public Map<String, Object> getProperties() {
        // Each call returns a new map, so callers can change it without affecting the store.
        return new HashMap<>(properties);
    }
}
