package com.apptimize;

import java.io.IOException;

// Fetches one resource by its hash and reports the outcome.
class UrlRequestRunner extends BaseTask {
    final UrlRequestTask task;

    UrlRequestRunner(UrlRequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.owner.syncManager.fetch(task.url);
            task.callback.onSuccess(task.url);
        } catch (IOException e) {
            task.callback.onFailure(task.url, e);
        }
    }
}
