package com.apptimize;

class RunnableDispatchTask extends BaseTask {
    final SerialExecutor executor;
    final BaseTask runnable;

    private static final String dispatchName = "".intern();

    RunnableDispatchTask(SerialExecutor executor, BaseTask runnable) {
        this.executor = executor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TaskRunner.runSafelyLabeled(SerialExecutor.TAG, new RunnableForwardTask(this), dispatchName);
    }
}
