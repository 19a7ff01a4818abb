/*
 * On each record node that carries a test, stores an Event built from the test, the record and the
 * node's bucket in the node config's assigned map. It always returns true.
 */
package com.apptimize;

// Records the user's assignment when a test's variant is reached.
final class ActionTracker implements CollectingVisitor.Stage {
    @Override
    public boolean pass(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.RECORD && node.test != null) {
            EnrollmentState t = node.test;
            ExperimentRecord r = node.record;
            Event event = new Event(t.id, t.name, r.id, r.name, r.code, t.cycle, node.bucket, t.startTime);
            // The map is keyed by test id, so a second record reached for the same test replaces
            // the first one.
            node.config.assigned.put(t.id, event);
        }
        return true;
    }
}
