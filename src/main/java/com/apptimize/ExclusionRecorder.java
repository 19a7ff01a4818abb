package com.apptimize;

// Records each test the Distributor chose, with its variant, into the ExclusionSet.
final class ExclusionRecorder implements CollectingVisitor.Receiver {
    private final ExclusionSet exclusions;
    /**
     * This must be set before a test node is received. The variant recorded is whatever it has
     * chosen at that moment.
     */
    Distributor distributor;

    ExclusionRecorder(ExclusionSet exclusions) {
        this.exclusions = exclusions;
    }

    @Override
    public void receive(CollectingVisitor.Node node) {
        // All other node kinds are ignored.
        if (node.kind == CollectingVisitor.Node.TEST) {
            exclusions.add(node.test.id, distributor.chosen.id);
        }
    }
}
