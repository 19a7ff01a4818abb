/*
 * Immutable, serializable holder for three long values, with package-private getters and a JSON
 * form built fresh on each toJson call.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampTriple implements Serializable
{
    private final long testId;
    private final long cycle;
    private final long bucket;

    TimestampTriple(final long testId, final long cycle, final long bucket) {
        super();
        this.testId = testId;
        this.cycle = cycle;
        this.bucket = bucket;
    }

    /**
     * JSONObject.put can throw JSONException, which is passed on to the caller rather than handled
     * here.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("", this.testId);
        jsonObject.put("", this.cycle);
        jsonObject.put("", this.bucket);
        return jsonObject;
    }

    long getTestId() {
        return this.testId;
    }

    long getCycle() {
        return this.cycle;
    }

    long getBucket() {
        return this.bucket;
    }
}
