package com.apptimize;

import java.util.List;

public interface RuleNode {
    // Returns whether the walk goes on into getChildren().
    boolean acceptVisitor(Visitor v);

    /**
     * Walked only after this node accepts.
     */
    List<RuleNode> getChildren();
}
