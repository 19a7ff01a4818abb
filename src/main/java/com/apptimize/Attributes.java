/*
 * Wraps the conditions read from the rule's attributes key. The constructor is private, so
 * fromJson is the only way to create one.
 */
package com.apptimize;

import org.json.JSONObject;

// The user-attribute conditions of a rule.
final class Attributes extends ConditionList {
    private Attributes(JSONObject ruleJson, ApptimizeConfig cfg) {
        super("attributes", ruleJson, cfg);
    }

    static Attributes fromJson(JSONObject ruleJson, ApptimizeConfig cfg) {
        return new Attributes(ruleJson, cfg);
    }
}
