package com.apptimize;

// The legacy walk: only the hotfix records of a config and their values.
final class ForwardingVisitor extends CollectingVisitor {
    ForwardingVisitor(LegacyCollector collector) {
        super(collector);
    }

    @Override
    ForwardingVisitor add(Stage stage) {
        super.add(stage);
        return this;
    }

    @Override
    void walk(ExperimentConfig config) {
        Node node = new Node();
        node.config = config;
        for (ExperimentRecord record : config.hotfixes) {
            walkRecord(node, null, record);
        }
    }
}
