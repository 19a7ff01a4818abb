package com.apptimize;

final class TaskQueue {
    private TaskQueue() {
    }

    static void post(Runnable task) {
        ExecutorHolder.threadPool.submit(task);
    }
}
