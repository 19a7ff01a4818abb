/*
 * Defines the TRIPLE_TIMESTAMP record from a TimedBuilder: the constructor copies the start time,
 * duration and end time, and populateJson writes start, duration and end in that order. The
 * duration is taken as given from the builder rather than derived from the end and start values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TripleTimestampAttribute extends EventRecord2 {
    private long durationMillis;

    private long startMillis;

    private long endMillis;

    public static TimedBuilder<?> create() {
        return new TripleTimestampSpec(AttributeKinds.TRIPLE_TIMESTAMP);
    }

    protected TripleTimestampAttribute(TimedBuilder<?> builder) {
        super(builder);
        this.startMillis = builder.startTime;
        this.durationMillis = builder.duration;
        this.endMillis = builder.endTime;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.startMillis);
        json.put("", this.durationMillis);
        json.put("", this.endMillis);
    }
}
