package com.apptimize;

// An asynchronous step (e.g. a resource prefetch) run on new metadata before it is applied.
interface Preprocessor {
    // the path of newly received metadata
    void loadAndStore(Metadata metadata, Callback callback);

    // the path of re-evaluating the current metadata
    void loadRequest(Metadata metadata, Callback callback);
}
