/*
 * Each condition is a single key/value pair whose key tells its kind. fromJson picks the subclass
 * from the key present, toJson writes the same pair back, and toString renders it as key=value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One hash input of a BucketingRule: a constant salt or the user's bucketing key.
abstract class HashCondition {
    private final String key;
    final String value;

    HashCondition(String key, String value) {
        this.key = key;
        this.value = value;
    }

    static HashCondition fromJson(JSONObject o) throws JSONException {
        // The string key is checked first, so an object that holds both keys becomes a
        // StringCondition.
        if (o.has(StringCondition.KEY)) {
            return new StringCondition(o.getString(StringCondition.KEY));
        }
        // Any other object is read as an expression; getString throws JSONException when that key
        // is missing as well.
        return new ExpressionCondition(o.getString(ExpressionCondition.KEY));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(key, value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
