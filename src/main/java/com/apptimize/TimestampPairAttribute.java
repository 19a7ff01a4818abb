/*
 * Defines the TIMESTAMP_PAIR record: the constructor copies startTime and endTime from the
 * AttributeSpec builder into long fields, and populateJson puts both values into the JSON, start
 * first.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimestampPairAttribute extends EventRecord2 {
    private long endMillis;
    private long startMillis;

    public static AttributeSpec<?> create() {
        return new TimestampPairSpec(AttributeKinds.TIMESTAMP_PAIR);
    }

    protected TimestampPairAttribute(AttributeSpec<?> builder) {
        super(builder);
        this.startMillis = builder.startTime;
        this.endMillis = builder.endTime;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.startMillis);
        json.put("", this.endMillis);
    }
}
