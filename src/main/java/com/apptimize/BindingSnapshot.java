package com.apptimize;

import org.json.JSONArray;

// One property assignment of an experiment record: set property key of the view named target to value.
class BindingSnapshot extends Snapshot {
    final String target;
    private final String key;
    private final Object value;

    BindingSnapshot(String target, String key, Object value) {
        this.target = target;
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    /**
     * Derived from the value's runtime type. Arrays are lists, numbers and booleans map directly,
     * and anything else, null included, is text.
     */
    ValueHolder getType() {
        if (value instanceof JSONArray) {
            return ValueHolder.LIST;
        }
        if (value instanceof Number) {
            return ValueHolder.NUMBER;
        }
        return value instanceof Boolean ? ValueHolder.BOOLEAN : ValueHolder.TEXT;
    }
}
