/*
 * Callbacks for changed results, resets and moves between event records.
 */
package com.apptimize;

public interface SnapshotListener {
    void notifyChanged(boolean isCached, ResultsV3 results);

    void notifyReset();

    void notifyMoved(EventRecord from, EventRecord to, ChangeSource source);
}
