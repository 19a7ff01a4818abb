package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Runs tasks on the SDK worker thread and guards them against throwing
final class TaskRunner {
    private static final String TAG = TaskRunner.class.getSimpleName();
    static final long WAIT_SECONDS = 10;
    private static volatile Thread workerThread;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> workerThread = ExecutorHolder.newThread(r));

    static void runAndWait(Runnable task) {
        if (Thread.currentThread() == workerThread) {
            runSafely(TAG, task);
            return;
        }
        Future<?> future = worker.submit(() -> runSafely(TAG, task));
        try {
            future.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Logger.warningWithThrowable(TAG, "Worker task did not finish", e);
        }
    }

    static void runAsync(Runnable task) {
        worker.execute(() -> runSafely(TAG, task));
    }

    static void runSafely(String tag, Runnable task) {
        runSafelyLabeled(tag, task, task.getClass().getSimpleName());
    }

    static void runSafelyLabeled(String tag, Runnable task, String label) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.errorWithThrowable(tag, "Task failed: " + label, t);
        }
    }
}
