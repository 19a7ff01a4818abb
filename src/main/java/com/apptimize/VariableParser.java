package com.apptimize;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the concrete Variant for a variant JSON object.
final class VariableParser {
    private VariableParser() {
    }

    static Variant parse(JSONObject json, ApptimizeConfig config) throws JSONException {
        return parse(json, config, VariantOverride.TYPE.equals(json.optString("type")));
    }

    static Variant parse(JSONObject json, ApptimizeConfig config, boolean override) throws JSONException {
        String value = json.getString("value");
        boolean defaultVariant = json.optBoolean("default");
        Attributes attributes = Attributes.fromJson(json, config);
        Properties2 properties = Properties2.fromJson(json, config);
        if (override) {
            return new VariantOverride(value, defaultVariant, attributes, properties);
        }
        try {
            return new NumericProperty(value, Double.valueOf(value), defaultVariant, attributes, properties);
        } catch (NumberFormatException e) {
            return new Variant(value, defaultVariant, attributes, properties);
        }
    }

    // key to variant, in the order of the JSON object
    static Map<String, Variant> parseMap(JSONObject json, ApptimizeConfig config, boolean override) throws JSONException {
        Map<String, Variant> map = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, parse(json.getJSONObject(key), config, override));
        }
        return map;
    }
}
