/*
 * Event record for a user key change; it carries the new key from its KeyChangeBuilder and writes
 * it into its JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyChangeAttribute extends EventRecord2 {
    final String newKey;

    static KeyChangeBuilder create() {
        return new KeyChangeBuilder(AttributeKinds.KEY_CHANGE);
    }

    KeyChangeAttribute(KeyChangeBuilder builder) {
        super(builder);
        newKey = builder.newKey;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // A null key puts nothing, because org.json removes the mapping instead, so "newUser" is
        // then absent.
        json.put("newUser", newKey);
    }
}
