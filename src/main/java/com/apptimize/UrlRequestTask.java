/*
 * Holds a URL and a fetch callback for a ResourceSyncHandler, and when run executes a
 * UrlRequestRunner built from itself through TaskRunner.runSafelyLabeled under the sync manager
 * tag with a fixed label.
 */
package com.apptimize;

class UrlRequestTask extends BaseTask {
    final ResourceSyncHandler owner;
    final String url;
    final FetchCallback callback;

    private static final String requestName = "".intern();

    UrlRequestTask(ResourceSyncHandler owner, String url, FetchCallback callback) {
        this.owner = owner;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        TaskRunner.runSafelyLabeled(SyncManager.TAG, new UrlRequestRunner(this), requestName);
    }
}
