package com.apptimize;

// Runs the next preprocessor on new metadata, and the callback once the chain is done.
class ChainedCallback extends Callback {
    private final PreprocessorChain chain;
    private final Callback callback;
    private final Metadata metadata;

    ChainedCallback(PreprocessorChain chain, Callback callback, Metadata metadata) {
        this.chain = chain;
        this.callback = callback;
        this.metadata = metadata;
    }

    @Override
    public void onSuccess() {
        // Each step passes on the rest of the chain; the final callback runs once the chain is
        // empty.
        if (chain.isEmpty()) {
            callback.onSuccess();
        } else {
            chain.head().loadAndStore(metadata, new ChainedCallback(chain.rest(), callback, metadata));
        }
    }

    @Override
    public void onFailure() {
        callback.onFailure();
    }
}
