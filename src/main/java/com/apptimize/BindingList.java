package com.apptimize;

import java.util.ArrayList;

// The bindings recorded for one activity, view or object, seeded with its root.
class BindingList extends ArrayList<Experiment> {
    /**
     * The root is the first element on construction.
     */
    BindingList(Experiment root) {
        add(root);
    }
}
