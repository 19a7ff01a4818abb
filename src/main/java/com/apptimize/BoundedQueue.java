package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// Keeps the last elements added, up to the capacity.
final class BoundedQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> items = new ArrayDeque<E>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E item) {
        // At capacity the oldest element is dropped first. With capacity 3, adding a, b, c, d
        // leaves b, c, d.
        if (items.size() == capacity) {
            items.poll();
        }
        items.add(item);
    }

    // Removes and returns everything held.
    synchronized List<E> getAll() {
        List<E> all = new ArrayList<E>(items);
        items.clear();
        return all;
    }
}
