package com.apptimize;

class ExperimentLoaderListener implements SnapshotListener {
    final ExperimentManager2 outer;

    ExperimentLoaderListener(ExperimentManager2 outer) {
        this.outer = outer;
    }

    @Override
    public void notifyChanged(boolean isCached, ResultsV3 results) {
        outer.applyFetchedState(isCached, results);
    }

    @Override
    public void notifyReset() {
        outer.clearCaches();
    }

    @Override
    public void notifyMoved(EventRecord from, EventRecord to, ChangeSource source) {
        outer.migrateState(from, to);
    }
}
