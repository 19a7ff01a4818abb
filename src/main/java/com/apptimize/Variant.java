/*
 * Models one variant as a targeting node with a string value and a default flag. Its JSON adds
 * both of these after the attribute and property conditions that the base class writes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One value of a variable, with its targeting.
class Variant extends VariantRef implements Rule {
    private final String value;
    private final boolean defaultVariant;

    protected Variant(String value, boolean defaultVariant, Attributes attributes, Properties2 properties) {
        super(attributes, properties);
        this.value = value;
        this.defaultVariant = defaultVariant;
    }

    String getValue() {
        return value;
    }

    /**
     * This class has no numeric form, so it always returns null.
     */
    public Double getNumericValue() {
        return null;
    }

    @Override
    public String getTypeName() {
        return "value";
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("value", value).put("default", defaultVariant);
    }
}
