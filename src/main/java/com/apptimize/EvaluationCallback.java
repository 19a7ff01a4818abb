/*
 * Callback that, on success, has the experiment manager process the pending metadata with the
 * captured session state, results, record, forced ids, hotfix flag and context, and only then
 * signals success to the completion callback. On failure it skips processing and passes the
 * failure straight through.
 */
package com.apptimize;

import java.util.Set;

// Once the preprocessors are done, evaluates the current metadata and then completes.
class EvaluationCallback extends Callback {
    private final ExperimentManager manager;
    private final SessionState state;
    private final Metadata metadata;
    private final ResultsV3 results;
    private final SessionRecord record;
    private final Set<Long> forced;
    private final boolean showHotfixes;
    private final EvalContext context;
    private final Callback completion;

    EvaluationCallback(ExperimentManager manager, SessionState state, Metadata metadata, ResultsV3 results, SessionRecord record, Set<Long> forced, boolean showHotfixes, EvalContext context, Callback completion) {
        this.manager = manager;
        this.state = state;
        this.metadata = metadata;
        this.results = results;
        this.record = record;
        this.forced = forced;
        this.showHotfixes = showHotfixes;
        this.context = context;
        this.completion = completion;
    }

    @Override
    public void onSuccess() {
        // Runs before completion.onSuccess so whatever waits on completion sees the processed
        // results; if processPending throws, completion is never notified.
        manager.processPending(state, metadata, results, record, forced, showHotfixes, context);
        completion.onSuccess();
    }

    @Override
    public void onFailure() {
        completion.onFailure();
    }
}
