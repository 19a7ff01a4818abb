/*
 * Parses stored session JSON into an EventRecord whose value, test and record collections are
 * fresh and empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the snapshot of a stored session record that holds no evaluation: no values, no tests.
final class SnapshotReader {
    private SnapshotReader() {
    }

    static EventRecord read(String stored, ApptimizeConfig config) {
        // No stored text means no snapshot.
        if (stored == null) {
            return null;
        }
        try {
            return new EventRecord(SessionRecord.fromJson(new JSONObject(stored), config), new HashMap<String, Variant>(),
                    new HashMap<String, Variant>(), new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(),
                    new ArrayList<ExperimentRecord>());
        } catch (JSONException e) {
            // Malformed JSON or a missing required field yields null instead of an exception.
            Logger.warningTaggedWithThrowable(ExperimentManager.TAG, "Unreadable stored session", e);
            return null;
        }
    }
}
