/*
 * Runs a task and logs any Throwable it throws, including Errors, instead of letting it escape, so
 * a failing task cannot end the thread that runs it.
 */
package com.apptimize;

class MainThreadRunnable implements Runnable {
    private final BaseTask task;

    MainThreadRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.errorWithThrowable("MainThreadRunnable", "Task failed on the main thread", t);
        }
    }
}
