/*
 * Keeps every section's settings in one map, keyed by section prefix plus setting name, guarded by
 * the instance lock. update merges new settings and reports whether anything changed. update also
 * clears any mark set by markDirty, so a marked section reports a change once even when its values
 * are equal.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

// Key/value settings in KeyRegistry sections, stored under qualified keys
class ConfigStore {
    private final Map<String, Object> values = new HashMap<>();
    private final EnumSet<KeyRegistry> dirty = EnumSet.noneOf(KeyRegistry.class);

    // Merges the settings into the section (a null value removes the key); true when the section changed
    synchronized boolean update(KeyRegistry type, Map<String, Object> settings) {
        // The mark is removed first, so it is cleared even when settings is null.
        boolean changed = dirty.remove(type);
        if (settings == null) {
            return changed;
        }
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            String key = type.prefix() + entry.getKey();
            // A null value deletes the key. The change check compares the old value with the new
            // one, so removing a key that was absent compares null with null and counts as no
            // change.
            Object old = entry.getValue() == null ? values.remove(key) : values.put(key, entry.getValue());
            changed |= !ApptimizeUtils.equalsNullSafe(old, entry.getValue());
        }
        return changed;
    }

    synchronized Object get(KeyRegistry type, String key) {
        return values.get(type.prefix() + key);
    }

    Map<String, Object> getAttributes() {
        return getSettings(KeyRegistry.ATTRIBUTES);
    }

    Map<String, Object> getBaseAttributes() {
        return getSettings(KeyRegistry.BASE_ATTRIBUTES);
    }

    synchronized Map<String, Object> getMatching(EntryPredicate predicate) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (predicate.accept(entry)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    // The section's entries under their unqualified keys
    synchronized Map<String, Object> getSettings(KeyRegistry type) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = KeyRegistry.INSTANCE.getUnqualifiedKey(entry.getKey());
            // ATTRIBUTES takes every key the registry cannot unqualify and keeps it as stored. Any
            // other section takes the keys the registry can unqualify that start with its prefix,
            // and returns them unqualified.
            if (type == KeyRegistry.ATTRIBUTES ? key == null : key != null && entry.getKey().startsWith(type.prefix())) {
                result.put(key == null ? entry.getKey() : key, entry.getValue());
            }
        }
        return result;
    }

    synchronized Map<String, Object> getSettingsSnapshot() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new HashMap<>(values);
    }

    // The next update of the section reports a change
    synchronized void markDirty(KeyRegistry type) {
        dirty.add(type);
    }
}
