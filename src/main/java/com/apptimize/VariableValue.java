/*
 * Describes one named value as JSON: the value wrapped for JSON and its class's simple name, which
 * is left out when the value is null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariableValue extends JSONObject {
    VariableValue(EventReporter owner, ApptimizeVar variable, String name, Object value) throws JSONException {
        put("name", name);
        put("value", JSONObject.wrap(value));
        put("type", value == null ? null : value.getClass().getSimpleName());
    }
}
