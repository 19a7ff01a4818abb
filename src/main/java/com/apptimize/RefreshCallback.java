package com.apptimize;

// After a refresh of the stored state, updates the metadata flags and fetches new metadata
class RefreshCallback extends Callback {
    final ExperimentManager2 manager;
    final boolean forced;

    RefreshCallback(ExperimentManager2 manager, boolean forced) {
        this.manager = manager;
        this.forced = forced;
    }

    @Override
    public void onSuccess() {
        // Only a forced refresh publishes experiments. After that, both outcomes continue the same
        // way.
        if (forced) {
            manager.publishExperiments();
        }
        onFailure();
    }

    @Override
    public void onFailure() {
        // The current flags are pushed before fetching, so listeners get them even when
        // fetchMetadata returns early.
        manager.refreshWithFlags(FlagProvider.getInstance().getRefreshFlags());
        manager.requestSender.fetchMetadata();
    }
}
