/*
 * Acts as a filter stage over evaluation nodes and as a visitor over bucketing rule trees. pass
 * decides for each node, walk checks a rule tree depth first, and visit checks the attribute and
 * property conditions of one rule node.
 */
package com.apptimize;

import java.util.List;

// Drops the tests and values whose conditions are not true for the user.
final class RuleEvaluator implements CollectingVisitor.Stage, Visitor {
    private final EvalContext context;

    RuleEvaluator(EvalContext context) {
        this.context = context;
    }

    static boolean matches(List<Condition> conditions, EvalContext context) {
        for (Condition condition : conditions) {
            // A condition passes only on Boolean.TRUE; FALSE or null fails, and an empty list
            // passes.
            if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean pass(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.VALUE) {
            return node.value.matches(context);
        }
        EnrollmentState test = node.test;
        // Records always pass. Tests need true conditions, a start time at or before now (none
        // means no limit) and a matching rule.
        return node.kind == CollectingVisitor.Node.RECORD || matches(test.conditions, context)
                && (test.startTime == null || test.startTime <= context.getTimestamp())
                && (test.rule == null || walk(test.rule));
    }

    // a bucketing rule and all its sub-rules must match
    private boolean walk(RuleNode rule) {
        if (!rule.acceptVisitor(this)) {
            return false;
        }
        for (RuleNode child : rule.getChildren()) {
            // Stops at the first failing node, so later siblings are not checked.
            if (!walk(child)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean visit(RuleNode rule) {
        return !(rule instanceof Matchable) || matches(((Matchable) rule).getAttributeList(), context)
                && matches(((Matchable) rule).getPropertyList(), context);
    }
}
