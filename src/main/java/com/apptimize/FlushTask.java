/*
 * Completes a flush by calling the callback's onSuccess when the task runs, with no other work.
 */
package com.apptimize;

class FlushTask extends BaseTask {
    final Callback callback;

    FlushTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onSuccess();
    }
}
