package com.apptimize;

// Outcome of fetching one resource by its hash.
interface FetchCallback {
    void onSuccess(String hash);

    /**
     * Gets the hash of the resource that failed, plus the cause.
     */
    void onFailure(String hash, Exception error);
}
