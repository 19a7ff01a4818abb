package com.apptimize;

class UrlRequestTask extends BaseTask {
    final UrlFetcherWorker owner;
    final String url;
    final UrlCallback callback;

    private static final String requestName = "".intern();

    UrlRequestTask(UrlFetcherWorker owner, String url, UrlCallback callback) {
        this.owner = owner;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        TaskRunner.runSafelyLabeled(UrlFetcher.TAG, new UrlRequestRunner(this), requestName);
    }
}
