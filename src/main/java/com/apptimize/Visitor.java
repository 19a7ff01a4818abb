package com.apptimize;

// Walks the rule tree; visit returns whether to continue into the node's children.
public interface Visitor {
    /**
     * Public, unlike most types here, so code outside the package can implement it.
     */
    boolean visit(RuleNode node);
}
