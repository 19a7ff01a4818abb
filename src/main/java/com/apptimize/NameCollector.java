package com.apptimize;

import java.util.HashSet;
import java.util.Set;

// Collects the names of the variables that have a value for the user.
final class NameCollector implements CollectingVisitor.Receiver {
    VariantFilter variantFilter;
    RuleEvaluator ruleEvaluator;
    final Set<String> names = new HashSet<>();

    @Override
    public void receive(CollectingVisitor.Node node) {
        // Only value nodes count; the set drops duplicate names.
        if (node.kind == CollectingVisitor.Node.VALUE) {
            names.add(node.key);
        }
    }
}
