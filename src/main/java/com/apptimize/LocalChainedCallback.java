package com.apptimize;

// Runs the next preprocessor on the current metadata, and the callback once the chain is done.
class LocalChainedCallback extends Callback {
    private final PreprocessorChain chain;
    private final Callback callback;
    private final Metadata metadata;

    LocalChainedCallback(PreprocessorChain chain, Callback callback, Metadata metadata) {
        this.chain = chain;
        this.callback = callback;
        this.metadata = metadata;
    }

    @Override
    public void onSuccess() {
        if (chain.isEmpty()) {
            callback.onSuccess();
        } else {
            // Each step runs the head with the rest as its continuation; the same metadata goes to
            // every step.
            chain.head().loadRequest(metadata, ExperimentManager.buildAsyncHandler(metadata, chain.rest(), callback));
        }
    }

    @Override
    public void onFailure() {
        // A failure at any step ends the chain; later preprocessors never run.
        callback.onFailure();
    }
}
