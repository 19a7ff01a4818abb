/*
 * Keeps a queue of wrapped tasks and at most one active task on the underlying executor. execute
 * enqueues a task and starts it only when idle.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs tasks one at a time, in order, on the wrapped executor
class SerialExecutor {
    static final String TAG = SerialExecutor.class.getSimpleName();
    private final Executor executor;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private Runnable active;

    SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    synchronized void execute(Runnable task) {
        queue.offer(new RunnableDispatchTask(this, task));
        if (active == null) {
            scheduleNext();
        }
    }

    synchronized void scheduleNext() {
        // An empty queue sets active to null, so the next execute starts its task right away.
        active = queue.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
