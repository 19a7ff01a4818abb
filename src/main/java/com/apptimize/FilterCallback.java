/*
 * Applies new session and experiment data once a filter step succeeds, unless a newer session from
 * the same app was stored in the meantime. On success it compares the stored session's sequence
 * number and app label with its own. It then either reports failure to the completion callback, or
 * stores the new session, evaluates experiments with the filter state for its sequence number and
 * reports success. Failure is passed straight through.
 */
package com.apptimize;

import java.util.Set;

class FilterCallback extends Callback
{
    final SessionState metaMetaDataManager;
    final int sequenceNumber;
    final Callback completionCallback;
    final SessionRecord newMetaMetaData;
    final ExperimentConfig newMetaData;
    final ResultsV3 previousResultsV3;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;

    final EvalContext filterState;
    final ExperimentManager manager;

    FilterCallback(final ExperimentManager manager, final SessionState metaMetaDataManager, final int sequenceNumber, final Callback completionCallback, final SessionRecord newMetaMetaData, final ExperimentConfig newMetaData, final ResultsV3 previousResultsV3, final Set variantsForced, final boolean variantsForcedShowHotfixes, final EvalContext filterState) {
        super();
        this.manager = manager;
        this.metaMetaDataManager = metaMetaDataManager;
        this.sequenceNumber = sequenceNumber;
        this.completionCallback = completionCallback;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
    }

    @Override
    public void onSuccess() {
        final SessionRecord current = this.metaMetaDataManager.getSession();
        // The new data counts as stale only if the stored session has a higher sequence number and
        // an app label equal to the running app's label. Example: a stored 7 against this
        // callback's 5 with the same label reports failure; a stored null label never blocks.
        if (current != null && current.getMetadata().getSequenceNumber() > this.sequenceNumber && current.getAppLabel() != null && ApptimizeUtils.getLabel().equals(current.getAppLabel())) {
            this.completionCallback.onFailure();
            return;
        }
        this.metaMetaDataManager.setSession(this.newMetaMetaData);
        this.manager.evaluateExperiments(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.variantsForcedShowHotfixes, this.filterState.forSequence(this.sequenceNumber));
        this.completionCallback.onSuccess();
    }

    @Override
    public void onFailure() {
        this.completionCallback.onFailure();
    }
}
