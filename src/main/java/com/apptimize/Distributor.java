package com.apptimize;

// Picks the variant of each test: the forced one, else the one whose share covers the user's bucket.
// A test without a variant for the user is dropped, and so are its other variants.
final class Distributor implements CollectingVisitor.Stage {
    ActionLabelAppender actionLabelAppender;
    RuleEvaluator ruleEvaluator;
    VariantFilter variantFilter;
    ExperimentRecord chosen;

    @Override
    public boolean pass(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.TEST) {
            // Only the last four digits count: bucket 1234567 gives 4567, so position 45.67, in
            // percent like the shares.
            chosen = pick(node.test, node.bucket % 10000 / 100.0);
            return chosen != null;
        }
        // A record passes only if it was chosen for the latest test. Other node kinds always pass.
        return node.kind != CollectingVisitor.Node.RECORD || node.record == chosen;
    }

    private ExperimentRecord pick(EnrollmentState test, double position) {
        double share = 0;
        for (ExperimentRecord variant : test.variants) {
            // Shares add up in list order, so 30 then 50 cover [0, 30) and [30, 80). Position 85
            // picks nothing.
            share += variant.percent;
            // When forced ids exist, the first listed forced variant wins and shares and bucket
            // are ignored.
            if (variantFilter.forced.isEmpty() ? position < share : variantFilter.forced.contains(variant.id)) {
                return variant;
            }
        }
        return null;
    }
}
