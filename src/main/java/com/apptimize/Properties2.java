/*
 * A ConditionList built from a rule's JSON with "properties" as its first argument. The
 * constructor is private, so fromJson is the only way to create one.
 */
package com.apptimize;

import org.json.JSONObject;

// The user-property conditions of a rule.
final class Properties2 extends ConditionList {
    private Properties2(JSONObject ruleJson, ApptimizeConfig cfg) {
        super("properties", ruleJson, cfg);
    }

    static Properties2 fromJson(JSONObject ruleJson, ApptimizeConfig cfg) {
        return new Properties2(ruleJson, cfg);
    }
}
