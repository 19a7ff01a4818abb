package com.apptimize;

// Tracks the test a hotfix record is tagged with while its values are walked.
final class ActionTagTracker implements CollectingVisitor.Stage {
    Long tag;

    @Override
    public boolean pass(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.RECORD) {
            // Overwritten at every record node, so it holds the latest record's test id.
            tag = node.record.testId;
        }
        return true;
    }
}
