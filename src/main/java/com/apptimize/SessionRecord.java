/*
 * Holds the identity and version fields of one session, its metadata, the set of enrolled test
 * ids, and two credential ids set after construction. It round-trips through JSON, and the with
 * methods return changed copies rather than editing the record.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The persisted current metadata of this user and app version, with the forced (enrolled) ids.
final class SessionRecord {
    private final String deviceId;
    private final String phase;
    private final String actionPath;
    private final String appVersion;
    private final String sdkVersion;
    private final Metadata config;
    private final Set<Long> enrolledIds;
    private final String appLabel;
    private final boolean evaluated;
    private String primaryId;
    private String secondaryId;

    SessionRecord(String deviceId, String phase, String actionPath, String appVersion, String sdkVersion, Metadata config, Set<Long> enrolledIds, String appLabel, boolean evaluated) {
        this.deviceId = deviceId;
        this.phase = phase;
        this.actionPath = actionPath;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.config = config;
        // Copied, so later changes to the caller's set do not reach the record.
        this.enrolledIds = new HashSet<>(enrolledIds);
        this.appLabel = appLabel;
        this.evaluated = evaluated;
    }

    static SessionRecord fromJson(JSONObject json, ApptimizeConfig apptimizeConfig) throws JSONException {
        Set<Long> ids = new HashSet<>();
        // The enrolled array and the config object are required and throw when absent; the string
        // fields fall back to null, and evaluated falls back to false.
        JSONArray array = json.getJSONArray("enrolled");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        SessionRecord r = new SessionRecord(json.optString("deviceId", null), json.optString("phase", null), json.optString("actionPath", null),
                json.optString("appVersion", null), json.optString("sdkVersion", null),
                ExperimentConfig.fromJson(json.getJSONObject("config"), apptimizeConfig), ids, json.optString("appLabel", null), json.optBoolean("evaluated"));
        r.primaryId = json.optString("primaryId", null);
        r.secondaryId = json.optString("secondaryId", null);
        return r;
    }

    JSONObject toJson() throws JSONException {
        // putOpt skips null fields, which fromJson reads back as null.
        return new JSONObject().putOpt("deviceId", deviceId).putOpt("phase", phase).putOpt("actionPath", actionPath)
                .putOpt("appVersion", appVersion).putOpt("sdkVersion", sdkVersion).put("config", config.toJson())
                .put("enrolled", new JSONArray(enrolledIds)).putOpt("appLabel", appLabel).put("evaluated", evaluated)
                .putOpt("primaryId", primaryId).putOpt("secondaryId", secondaryId);
    }

    private SessionRecord copy(Set<Long> ids, String primary, String secondary) {
        // Keeps every field except the enrolled ids and the two credentials.
        SessionRecord r = new SessionRecord(deviceId, phase, actionPath, appVersion, sdkVersion, config, ids, appLabel, evaluated);
        r.primaryId = primary;
        r.secondaryId = secondary;
        return r;
    }

    SessionRecord withEnrolledTestIds(Set<Long> ids) {
        // Keeps the current credentials.
        return copy(ids, primaryId, secondaryId);
    }

    SessionRecord withCredentials(String primary, String secondary) {
        // Keeps the current enrolled ids.
        return copy(enrolledIds, primary, secondary);
    }

    Metadata getConfig() {
        return config;
    }

    Metadata getMetadata() {
        // Returns the same object as getConfig.
        return config;
    }

    String getPhase() {
        return phase;
    }

    String getActionPath() {
        return actionPath;
    }

    // what else must match for a stored record to stand for a new one
    Object getDescriptor() {
        // Two records give equal lists when these four values are equal; the id set compares
        // without regard to order, so {1,2} matches {2,1}.
        return Arrays.asList(actionPath, appVersion, sdkVersion, enrolledIds);
    }

    String getAppLabel() {
        return appLabel;
    }

    Set<Long> getEnrolledTestIds() {
        // Returns the held set itself, not a copy.
        return enrolledIds;
    }

    Long getVersion() {
        // Widened from the metadata's sequence number.
        return (long) config.getSequenceNumber();
    }
}
