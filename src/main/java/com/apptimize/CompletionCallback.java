/*
 * Every fetch reports here. Each success lowers the shared counter, and the success that brings it
 * to zero finishes the sync.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

// Counts the fetches of one sync down to zero; with REPORT_ERRORS the first failure ends it once.
class CompletionCallback implements FetchCallback {
    final AtomicInteger remaining;
    final Callback done;
    final SyncMode mode;

    CompletionCallback(AtomicInteger remaining, Callback done, SyncMode mode) {
        this.remaining = remaining;
        this.done = done;
        this.mode = mode;
    }

    @Override
    public void onSuccess(String hash) {
        if (remaining.decrementAndGet() == 0) {
            done.onSuccess();
        }
    }

    @Override
    public void onFailure(String hash, Exception error) {
        Logger.warningTaggedWithThrowable(SyncManager.TAG, hash, error);
        // IGNORE_ERRORS counts a failure as a success. Otherwise the counter is set to -1, so only
        // the first failure calls onFailure, and only while fetches are still pending. For
        // example, with 3 pending and one failing, the counter becomes -1, and later successes
        // give -2 and -3, so it never reaches zero.
        if (mode == SyncMode.IGNORE_ERRORS) {
            onSuccess(hash);
        } else if (remaining.getAndSet(-1) > 0) {
            done.onFailure();
        }
    }
}
