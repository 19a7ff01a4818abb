/*
 * Passes a stored BaseTask to the dispatcher's execute method when run, leaving the actual
 * execution to that dispatcher.
 */
package com.apptimize;

class SchedulerRunTask extends BaseTask {
    final EventDispatcher dispatcher;
    final BaseTask runnable;

    SchedulerRunTask(EventDispatcher dispatcher, BaseTask runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        this.dispatcher.execute(this.runnable);
    }
}
