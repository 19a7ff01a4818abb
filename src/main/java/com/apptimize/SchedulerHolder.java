/*
 * One shared single-thread scheduler, so its delayed tasks run one at a time on threads made by
 * ExecutorHolder.
 */
package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class SchedulerHolder {
    static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor(ExecutorHolder::newThread);
}
