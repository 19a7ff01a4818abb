/*
 * Wraps an ExperimentConfig parsed from server JSON and builds one Assignment for each Event that
 * the config's getTests returns when this object is constructed.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A config pushed by the server for preview, with the assignments it makes.
final class EventConfig {
    final ExperimentConfig config;
    private final List<Assignment> triggers = new ArrayList<Assignment>();

    /**
     * The trigger list is filled once here, so later changes to the config's assignments do not
     * reach it.
     */
    private EventConfig(ExperimentConfig config) {
        this.config = config;
        for (Event test : config.getTests()) {
            triggers.add(new Assignment(test));
        }
    }

    static EventConfig fromJson(JSONObject json, ApptimizeConfig sdkConfig) throws JSONException {
        return new EventConfig(ExperimentConfig.fromJson(json, sdkConfig));
    }

    List<Assignment> getTriggers() {
        return triggers;
    }
}
