/*
 * Base for serialized event records. It holds the common fields a builder supplies, writes them
 * under short JSON keys and then lets each subclass add its own fields through populateJson. The
 * static helpers read single fields back from such JSON. A static map filled once at class load
 * maps each ExperimentType's V3 prefix to its type.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class EventRecord2 {
    private static final String TYPE = "type";
    private static final String SEQUENCE = "seq";
    private static final String USER = "user";
    private static final String TIME = "time";
    private static final String UPTIME = "uptime";
    private static final String SESSION = "session";
    private static final String ORDERED = "ordered";
    private static final String ATTRIBUTES = "attrs";

    static int flowMode;
    static int stopFlag;
    /**
     * If two types share a prefix, the later one in values() order wins.
     */
    static final Map<String, ExperimentType> eventTypesByPrefix = new HashMap<String, ExperimentType>();

    static {
        for (ExperimentType type : ExperimentType.values()) {
            eventTypesByPrefix.put(type.getV3Prefix(), type);
        }
    }

    final long id;
    private final AttributeKinds kind;
    private final String key;
    private final long timestamp;
    private final long elapsed;
    private final long session;
    private final long orderedTime;
    private final Map<String, Object> attributes;

    protected EventRecord2(AbstractBuilder<?, ?> builder) {
        id = builder.sequence;
        kind = builder.kind;
        key = builder.key;
        timestamp = builder.timestamp;
        elapsed = builder.elapsed;
        session = builder.session;
        orderedTime = builder.orderedTime;
        attributes = builder.attributes;
    }

    /**
     * Common fields are written before populateJson, so a subclass that puts a key of the same
     * name replaces the common value.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE, kind.name());
        json.put(SEQUENCE, id);
        json.put(USER, key);
        json.put(TIME, timestamp);
        json.put(UPTIME, elapsed);
        json.put(SESSION, session);
        json.put(ORDERED, orderedTime);
        // Copies the attribute map into a JSONObject through org.json's Map constructor.
        json.put(ATTRIBUTES, new JSONObject(attributes));
        populateJson(json);
        return json;
    }

    protected abstract void populateJson(JSONObject json) throws JSONException;

    static long idOf(JSONObject json) throws JSONException {
        return json.getLong(SEQUENCE);
    }

    /**
     * Reads the same 'seq' field as idOf.
     */
    static long sequenceOf(JSONObject json) throws JSONException {
        return idOf(json);
    }

    static long timeOf(JSONObject json) throws JSONException {
        return json.getLong(ORDERED);
    }

    /**
     * Uses opt and a cast, so a missing user key gives null rather than an exception, while a
     * non-string value throws ClassCastException.
     */
    static String keyOf(JSONObject json) {
        return (String) json.opt(USER);
    }

    /**
     * Copies each attribute as the raw JSON value, so nested values stay JSONObject or JSONArray
     * and a JSON null stays JSONObject.NULL.
     */
    static Map<String, Object> attributesOf(JSONObject json) throws JSONException {
        JSONObject values = json.getJSONObject(ATTRIBUTES);
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String name = keys.next();
            map.put(name, values.get(name));
        }
        return map;
    }
}
