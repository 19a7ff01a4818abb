/*
 * Reads the event types, plugins and URL templates out of the metadata's JSON, builds a
 * RuntimeInfo from them and installs it as the process-wide current one. Both load methods take
 * this same path and report success to the callback.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Derives the runtime config (event types, plugins, URL templates) from new metadata
// and makes it RuntimeInfo.current(), which the Sink hands out
class ResultForwarder implements Preprocessor {
    ResultForwarder(Sink sink) {
    }

    @Override
    public void loadAndStore(Metadata metadata, Callback callback) {
        loadRequest(metadata, callback);
    }

    @Override
    public void loadRequest(Metadata metadata, Callback callback) {
        try {
            JSONObject json = metadata.toJson();
            JSONArray array = json.optJSONArray("eventTypes");
            // With no eventTypes array every type is enabled; an array that is present but empty
            // enables none.
            Set<ExperimentType> types = array == null ? EnumSet.allOf(ExperimentType.class) : EnumSet.noneOf(ExperimentType.class);
            for (int i = 0; array != null && i < array.length(); i++) {
                // An unknown name makes valueOf throw IllegalArgumentException, which is caught
                // below, so the previous runtime config stays current.
                types.add(ExperimentType.valueOf(array.getString(i)));
            }
            List<String> plugins = new ArrayList<>();
            array = json.optJSONArray("plugins");
            for (int i = 0; array != null && i < array.length(); i++) {
                plugins.add(array.getString(i));
            }
            Map<String, String> templates = new HashMap<>();
            JSONObject object = json.optJSONObject("urlTemplates");
            // A missing urlTemplates object leaves the template map empty.
            for (Iterator<String> it = object == null ? null : object.keys(); it != null && it.hasNext(); ) {
                String key = it.next();
                templates.put(key, object.getString(key));
            }
            RuntimeInfo.setCurrent(new RuntimeInfo(types, plugins, templates));
        } catch (JSONException | IllegalArgumentException e) {
            Logger.warningWithThrowable(ExperimentManager2.TAG, "Bad runtime config in metadata", e);
        }
        // Called even after a parse failure, so a bad config never blocks the load.
        callback.onSuccess();
    }
}
