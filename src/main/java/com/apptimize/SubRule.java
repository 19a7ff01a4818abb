package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A nested bucketing rule under a BucketingRule.
final class SubRule implements RuleNode {
    private final BucketingRule rule;

    private SubRule(BucketingRule rule) {
        this.rule = rule;
    }

    static SubRule fromJson(JSONObject json, ApptimizeConfig cfg) throws JSONException {
        return new SubRule(BucketingRule.fromJson(json, cfg));
    }

    JSONObject toJson() throws JSONException {
        return rule.toJson();
    }

    @Override
    public boolean acceptVisitor(Visitor v) {
        return v.visit(this);
    }

    @Override
    public List<RuleNode> getChildren() {
        return Collections.<RuleNode>singletonList(rule);
    }
}
