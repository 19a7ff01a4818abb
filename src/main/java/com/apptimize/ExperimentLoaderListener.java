/*
 * Relays snapshot events to the manager. A change applies the fetched results, noting whether they
 * came from cache. A reset clears the manager's caches, and a move migrates state from the old
 * record to the new one without passing on the change source.
 */
package com.apptimize;

class ExperimentLoaderListener implements SnapshotListener {
    final ExperimentManager2 manager;

    ExperimentLoaderListener(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void notifyChanged(boolean isCached, ResultsV3 results) {
        manager.applyFetchedState(isCached, results);
    }

    @Override
    public void notifyReset() {
        manager.clearCaches();
    }

    @Override
    public void notifyMoved(EventRecord from, EventRecord to, ChangeSource source) {
        manager.migrateState(from, to);
    }
}
