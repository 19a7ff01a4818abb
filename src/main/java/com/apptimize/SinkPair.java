/*
 * Fans each node out to two receivers in a fixed order.
 */
package com.apptimize;

// Hands every node to both receivers.
final class SinkPair implements CollectingVisitor.Receiver {
    private final CollectingVisitor.Receiver first;
    private final CollectingVisitor.Receiver second;

    SinkPair(CollectingVisitor.Receiver first, CollectingVisitor.Receiver second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void receive(CollectingVisitor.Node node) {
        // The first receiver always runs before the second; an exception from the first keeps the
        // node from reaching the second.
        first.receive(node);
        second.receive(node);
    }
}
