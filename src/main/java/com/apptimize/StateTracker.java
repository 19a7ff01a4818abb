package com.apptimize;

// Logs the decision taken for each test.
final class StateTracker implements CollectingVisitor.Receiver {
    private final String tag;
    RuleEvaluator ruleEvaluator;
    VariantFilter variantFilter;
    Distributor distributor;

    StateTracker(String tag) {
        this.tag = tag != null ? tag : ExperimentManager.TAG;
    }

    @Override
    public void receive(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.TEST) {
            Logger.verboseTagged(tag, "Test " + node.test.id + ": variant " + distributor.chosen.id
                    + (variantFilter.forced.isEmpty() ? " for bucket " + node.bucket : " (forced)"));
        }
    }
}
