/*
 * Writes each node an evaluation passes on into the caller's own collections, chosen by the node's
 * kind. The collections are filled in place, so the caller reads the outcome from its own maps and
 * list once the walk ends.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// Fills the evaluation's outputs: running tests and their result entries, variable values,
// the test behind each value, and the chosen records.
final class ResultCollector implements CollectingVisitor.Receiver {
    private final Map<Long, ResultEntry> previous;
    private final Map<Long, ResultEntry> results;
    private final Set<Long> tests;
    private final Map<String, Variant> variants;
    private final Map<String, Long> testIdsByKey;
    private final List<ExperimentRecord> records;
    ActionTracker actionTracker;
    Distributor distributor;

    ResultCollector(Map<Long, ResultEntry> previous, Map<Long, ResultEntry> results, Set<Long> tests, Map<String, Variant> variants, Map<String, Long> testIdsByKey, List<ExperimentRecord> records, ApptimizeConfig config) {
        this.previous = previous;
        this.results = results;
        this.tests = tests;
        this.variants = variants;
        this.testIdsByKey = testIdsByKey;
        this.records = records;
    }

    @Override
    public void receive(CollectingVisitor.Node node) {
        if (node.kind == CollectingVisitor.Node.TEST) {
            long id = node.test.id;
            tests.add(id);
            ResultEntry entry = previous.get(id);
            // A test that was already running keeps its previous entry, so its metric totals carry
            // over; a test seen for the first time starts with an empty entry.
            results.put(id, entry != null ? entry : new ResultEntry(node.test));
        } else if (node.kind == CollectingVisitor.Node.RECORD) {
            records.add(node.record);
        } else if (!variants.containsKey(node.key)) {
            variants.put(node.key, node.value);
            if (node.test != null) {
                testIdsByKey.put(node.key, node.test.id);
            }
        }
    }
}
