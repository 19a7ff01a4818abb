/*
 * Buffers built event records in memory until they are written to the event table. Every method
 * that touches the list holds this object's lock, so writePending keeps the lock across opening
 * the writer, adding the records, marking success and closing. The list is cleared only if that
 * sequence finishes without throwing. persist and onCommitted let a caller do the same inside its
 * own transaction, and shutdown flushes whatever is left.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Built event records waiting to be written to the event table; also the lock of that table.
final class PendingCounter {
    private final DataStore store;
    private final Runnable uploader;
    private final List<EventRecord2> pending = new ArrayList<EventRecord2>();

    PendingCounter(DataStore store, Runnable uploader) {
        this.store = store;
        this.uploader = uploader;
    }

    synchronized void enqueue(EventRecord2 record) {
        pending.add(record);
    }

    synchronized int getCount() {
        return pending.size();
    }

    synchronized void persist(DatabaseHandle handle) {
        if (!pending.isEmpty()) {
            // The handle receives a copy, so the clear in onCommitted cannot empty the batch it
            // was given.
            handle.addRecords(new ArrayList<EventRecord2>(pending));
        }
    }

    synchronized void onCommitted() {
        pending.clear();
    }

    synchronized void writePending() {
        if (pending.isEmpty()) {
            return;
        }
        DatabaseHandle handle = store.getDatabase().openWriter();
        try {
            persist(handle);
            handle.markSuccessful();
        } finally {
            handle.close();
        }
        onCommitted();
    }

    void requestUpload() {
        uploader.run();
    }

    void shutdown() {
        writePending();
    }
}
