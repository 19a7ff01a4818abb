package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampTriple implements Serializable
{
    private final long startTime;
    private final long endTime;
    private final long updateTime;

    TimestampTriple(final long startTime, final long endTime, final long updateTime) {
        super();
        this.startTime = startTime;
        this.endTime = endTime;
        this.updateTime = updateTime;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("", this.startTime);
        jsonObject.put("", this.endTime);
        jsonObject.put("", this.updateTime);
        return jsonObject;
    }

    long getStartTime() {
        return this.startTime;
    }

    long getEndTime() {
        return this.endTime;
    }

    long getUpdateTime() {
        return this.updateTime;
    }
}
