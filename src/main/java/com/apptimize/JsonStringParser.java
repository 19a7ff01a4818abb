/*
 * Parses a string into a JSONObject. Malformed text makes the JSONObject constructor throw
 * JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonStringParser implements StringParser<JSONObject> {

    @Override
    public JSONObject parse(String string) throws JSONException {
        return new JSONObject(string);
    }
}
