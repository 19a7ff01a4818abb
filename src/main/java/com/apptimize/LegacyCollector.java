/*
 * Receives nodes from a CollectingVisitor: record nodes are appended to the shared list, and any
 * other node becomes a variant keyed by its name, tagged with the current test id.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// Fills the hotfix values, the test each one is tagged with, and the hotfix records.
final class LegacyCollector implements CollectingVisitor.Receiver {
    private final Map<String, Variant> variants;
    private final Map<String, Long> testIdsByKey;
    private final List<ExperimentRecord> records;
    /**
     * This must be set before receive gets a non-record node, because its tag is read without a
     * null check.
     */
    ActionTagTracker actionTagTracker;
    RuleEvaluator ruleEvaluator;

    LegacyCollector(Map<String, Variant> variants, Map<String, Long> testIdsByKey, List<ExperimentRecord> records, ApptimizeConfig config) {
        this.variants = variants;
        this.testIdsByKey = testIdsByKey;
        this.records = records;
    }

    @Override
    public void receive(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.RECORD) {
            records.add(node.record);
        } else if (!variants.containsKey(node.key)) {
            variants.put(node.key, node.value);
            // With a null tag, the value is stored without a test id.
            if (actionTagTracker.tag != null) {
                testIdsByKey.put(node.key, actionTagTracker.tag);
            }
        }
    }
}
