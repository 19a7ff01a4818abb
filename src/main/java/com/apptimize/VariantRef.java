/*
 * Base for targeting nodes. toJson writes the type name and then calls writeJson, which subclasses
 * extend. matches needs both the attribute and the property conditions to hold in the given
 * context.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Base of the JSON model nodes that carry attribute/property targeting conditions.
abstract class VariantRef {
    public static boolean strictNulls;
    private final Attributes attributes;
    private final Properties2 properties;

    protected VariantRef(Attributes attributes, Properties2 properties) {
        this.attributes = attributes;
        this.properties = properties;
    }

    public abstract String getTypeName();

    protected void writeJson(JSONObject json) throws JSONException {
        attributes.writeTo(json);
        properties.writeTo(json);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("type", getTypeName());
        writeJson(json);
        return json;
    }

    /**
     * The property conditions are not evaluated once the attribute conditions fail.
     */
    boolean matches(EvalContext context) {
        return RuleEvaluator.matches(attributes.getConditions(), context) && RuleEvaluator.matches(properties.getConditions(), context);
    }

    /**
     * Both are no-ops by default, so a node that does not override them adds no enrollments or
     * styles.
     */
    public void collectInto(List<EnrollmentState> experiments) {
    }

    void addStylesTo(List styles) {
    }
}
