/*
 * Holds one process-wide cached thread pool, also exposed as a plain Executor. Its threads are
 * named apptimize-pool and are daemons, so they do not keep the JVM from exiting.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Shared background executors of the SDK
final class ExecutorHolder {
    static final ExecutorService threadPool = Executors.newCachedThreadPool(ExecutorHolder::newThread);
    static final Executor executor = threadPool;

    static Thread newThread(Runnable r) {
        Thread t = new Thread(r, "apptimize-pool");
        t.setDaemon(true);
        return t;
    }
}
