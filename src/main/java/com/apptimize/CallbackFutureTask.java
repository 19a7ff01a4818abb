/*
 * Task that, when run, reports failure to its callback and never reports success.
 */
package com.apptimize;

class CallbackFutureTask extends BaseTask {
    final Callback callback;

    CallbackFutureTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onFailure();
    }
}
