/*
 * Writes a SerializedEntry's payload, app id and session id into itself at construction; a failed
 * put is logged and leaves the keys already written.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// JSON form of a SerializedEntry, under the keys SerializedEntry.fromJson reads.
final class SerializedEntryJson extends JSONObject {
    SerializedEntryJson(SerializedEntry e) {
        try {
            put(SerializedEntry.STRINGS[1], e.payload.toJson());
            put(SerializedEntry.STRINGS[3], e.appId);
            put(SerializedEntry.STRINGS[2], e.sessionId);
        } catch (JSONException ex) {
            Logger.warningTaggedWithThrowable(SerializedEntryJson.class.getSimpleName(), "Cannot write entry", ex);
        }
    }
}
