package com.apptimize;

// Labels each test node with the user's bucket for that test.
final class ActionLabelAppender implements CollectingVisitor.Stage {
    Splitter splitter;

    @Override
    public boolean pass(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.TEST) {
            // Only test nodes get a bucket; nodes of other kinds keep the bucket they had.
            node.bucket = splitter.bucketFor(node.test);
        }
        return true;
    }
}
