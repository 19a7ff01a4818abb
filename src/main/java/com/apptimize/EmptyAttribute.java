/*
 * Defines the AttributeKinds.EMPTY record, built through a SessionBuilder returned by create();
 * its populateJson adds no keys at all.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyAttribute extends EventRecord2 {
    public static EmptySpecBase<?> create() {
        return new SessionBuilder(AttributeKinds.EMPTY);
    }

    protected EmptyAttribute(EmptySpecBase<?> builder) {
        super(builder);
    }

    @Override
    protected void populateJson(JSONObject json) {
    }
}
