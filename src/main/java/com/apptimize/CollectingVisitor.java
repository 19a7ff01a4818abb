/*
 * Walks an experiment config depth first. It offers each test, each record of a test that passed,
 * each value of a record that passed, and each top-level value to the stages, then to the
 * receiver. A single Node object is overwritten at every step, so a receiver must copy anything it
 * keeps. Top-level values come after all tests and carry no test or record.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Walks the tests of a config and the top-level values; each node runs the stages in order and,
// if none drops it, goes to the receiver. A dropped test or variant is not walked into.
class CollectingVisitor {
    interface Stage {
        boolean pass(Node node);
    }

    interface Receiver {
        void receive(Node node);
    }

    // the cursor of the walk
    static final class Node {
        /**
         * Node kinds: TEST and RECORD nodes have children to walk, while VALUE nodes are leaves.
         */
        static final int TEST = 0, RECORD = 1, VALUE = 2;
        ExperimentConfig config;
        int kind;
        EnrollmentState test;
        ExperimentRecord record;
        String key;
        Variant value;
        int bucket;

        /**
         * Overwrites every field except config and bucket, so no test or record from the previous
         * step remains.
         */
        Node set(int kind, EnrollmentState test, ExperimentRecord record, String key, Variant value) {
            this.kind = kind;
            this.test = test;
            this.record = record;
            this.key = key;
            this.value = value;
            return this;
        }
    }

    private final List<Stage> stages = new ArrayList<>();
    private final Receiver receiver;

    CollectingVisitor(Receiver receiver) {
        this.receiver = receiver;
    }

    CollectingVisitor add(Stage stage) {
        stages.add(stage);
        return this;
    }

    final boolean visit(Node node) {
        // Stages run in the order they were added and stop at the first rejection. Later stages
        // therefore see only nodes that every earlier stage passed.
        for (Stage stage : stages) {
            if (!stage.pass(node)) {
                return false;
            }
        }
        receiver.receive(node);
        return true;
    }

    void walk(ExperimentConfig config) {
        Node node = new Node();
        node.config = config;
        for (EnrollmentState test : config.tests) {
            if (visit(node.set(Node.TEST, test, null, null, null))) {
                for (ExperimentRecord record : test.variants) {
                    walkRecord(node, test, record);
                }
            }
        }
        for (Map.Entry<String, List<Variant>> e : config.values.entrySet()) {
            for (Variant value : e.getValue()) {
                // The result of visit is ignored here because value nodes have no children.
                visit(node.set(Node.VALUE, null, null, e.getKey(), value));
            }
        }
    }

    /**
     * The node is shared with the caller, so when this returns it holds the last value visited,
     * not the record.
     */
    final void walkRecord(Node node, EnrollmentState test, ExperimentRecord record) {
        if (visit(node.set(Node.RECORD, test, record, null, null))) {
            for (Map.Entry<String, Variant> e : record.values.entrySet()) {
                visit(node.set(Node.VALUE, test, record, e.getKey(), e.getValue()));
            }
        }
    }
}
