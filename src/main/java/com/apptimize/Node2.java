package com.apptimize;

import java.util.List;

public interface Node2 {
    // Returns whether the walk goes on into getChildren().
    boolean acceptVisitor(Visitor v);

    List<Node2> getChildren();
}
