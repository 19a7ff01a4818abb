package com.apptimize;

import java.util.Set;

// While variants are forced, only the forced variants pass.
final class VariantFilter implements CollectingVisitor.Stage {
    final Set<Long> forced;

    VariantFilter(Set<Long> forced) {
        this.forced = forced;
    }

    @Override
    public boolean pass(CollectingVisitor.Node node) {
        // Non-record nodes always pass, and an empty forced set lets every record through.
        return node.kind != CollectingVisitor.Node.RECORD || forced.isEmpty() || forced.contains(node.record.id);
    }
}
