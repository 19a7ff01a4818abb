package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Deep conversion between JSON and plain maps and lists (JSON null becomes null), e.g. for IPC messages.
final class JsonConverter {
    private JsonConverter() {
    }

    /**
     * Recurses through unwrap, so nested objects and arrays become nested maps and lists:
     * {"a":[1,null,{"b":true}]} turns into a→[1, null, {b→true}].
     */
    static Map<Object, Object> toMap(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, unwrap(json.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
        }
        return list;
    }

    static JSONObject toJson(Map<Object, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Object, Object> e : map.entrySet()) {
            // Keys go through String.valueOf, so a null key becomes "null", and keys with the same
            // text overwrite each other, the later one in iteration order winning.
            json.put(String.valueOf(e.getKey()), wrap(e.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(List<Object> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object o : list) {
            array.put(wrap(o));
        }
        return array;
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through as they are; only JSONObject.NULL is changed,
        // to null.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Accepts any Map or List whatever its declared types, because keys are only read through
     * String.valueOf and items only through wrap.
     */
    @SuppressWarnings("unchecked")
    private static Object wrap(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJson((Map<Object, Object>) value);
        } else if (value instanceof List) {
            return toJsonArray((List<Object>) value);
        }
        // Null becomes JSONObject.NULL so the entry is kept; any other value that is not a map or
        // list is handed to JSON as is.
        return value == null ? JSONObject.NULL : value;
    }
}
