package com.apptimize;

// After a refresh of the stored state, updates the metadata flags and fetches new metadata
class RefreshCallback extends Callback {
    final ExperimentManager2 outer;
    final boolean forced;

    RefreshCallback(ExperimentManager2 outer, boolean forced) {
        this.outer = outer;
        this.forced = forced;
    }

    @Override
    public void onSuccess() {
        if (forced) {
            outer.publishExperiments();
        }
        onFailure();
    }

    @Override
    public void onFailure() {
        outer.refreshWithFlags(FlagProvider.getInstance().getRefreshFlags());
        outer.requestSender.fetchMetadata();
    }
}
