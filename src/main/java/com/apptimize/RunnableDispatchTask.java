/*
 * Runs a Runnable submitted to a SerialExecutor through TaskRunner.runSafelyLabeled, with a
 * RunnableForwardTask making the actual call.
 */
package com.apptimize;

class RunnableDispatchTask extends BaseTask {
    final SerialExecutor executor;
    final Runnable runnable;

    private static final String dispatchName = "".intern();

    RunnableDispatchTask(SerialExecutor executor, Runnable runnable) {
        this.executor = executor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            TaskRunner.runSafelyLabeled(SerialExecutor.TAG, new RunnableForwardTask(this), dispatchName);
        } finally {
            // scheduleNext sits in finally, so the executor moves on to its next item even if this
            // one throws.
            this.executor.scheduleNext();
        }
    }
}
