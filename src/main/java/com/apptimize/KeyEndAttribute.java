/*
 * Event record for the end of a user key; it carries the previous key from its KeyEndBuilder and
 * writes it into its JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyEndAttribute extends EventRecord2 {
    final String previousKey;

    static KeyEndBuilder create() {
        return new KeyEndBuilder(AttributeKinds.KEY_END);
    }

    KeyEndAttribute(KeyEndBuilder builder) {
        super(builder);
        previousKey = builder.previousKey;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // A null key puts nothing, because org.json removes the mapping instead, so "previousUser"
        // is then absent.
        json.put("previousUser", previousKey);
    }
}
