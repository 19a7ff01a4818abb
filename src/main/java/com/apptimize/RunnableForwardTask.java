/*
 * Calls the dispatching task's Runnable directly; any guarding comes from RunnableDispatchTask,
 * which wraps this call.
 */
package com.apptimize;

class RunnableForwardTask extends BaseTask {
    final RunnableDispatchTask dispatchTask;

    RunnableForwardTask(RunnableDispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        this.dispatchTask.runnable.run();
    }
}
