/*
 * Immutable value for one test and variant assignment that round-trips through JSON. fromJson
 * requires testId, testName, variantId and variantName and fills the optional fields with
 * defaults. toJson writes all fields back, leaving out variantCode and startTime when they are
 * null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One test/variant assignment of an ExperimentConfig
class Event {
    private final Long testId;
    private final String testName;
    private final long variantId;
    private final String variantName;
    private final String variantCode;
    private final int cycle;
    private final int bucket;
    /**
     * Boxed so that an absent start time is null rather than 0.
     */
    private final Long startTime;

    Event(Long testId, String testName, long variantId, String variantName, String variantCode, int cycle, int bucket, Long startTime) {
        this.testId = testId;
        this.testName = testName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.variantCode = variantCode;
        this.cycle = cycle;
        this.bucket = bucket;
        this.startTime = startTime;
    }

    /**
     * Missing optional keys become variantCode null, cycle 1, bucket -1 and startTime null; a
     * missing required key makes the JSON library throw JSONException.
     */
    static Event fromJson(JSONObject json) throws JSONException {
        return new Event(json.getLong("testId"), json.getString("testName"), json.getLong("variantId"),
                json.getString("variantName"), json.optString("variantCode", null), json.optInt("cycle", 1),
                json.optInt("bucket", -1), json.has("startTime") ? json.getLong("startTime") : null);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("testId", testId).put("testName", testName).put("variantId", variantId)
                .put("variantName", variantName).putOpt("variantCode", variantCode).put("cycle", cycle)
                .put("bucket", bucket).putOpt("startTime", startTime);
    }

    Long getTestId() {
        return testId;
    }

    String getTestName() {
        return testName;
    }

    long getVariantId() {
        return variantId;
    }

    String getVariantName() {
        return variantName;
    }

    String getVariantCode() {
        return variantCode;
    }

    int getCycle() {
        return cycle;
    }

    int getBucket() {
        return bucket;
    }

    Long getStartTime() {
        return startTime;
    }
}
