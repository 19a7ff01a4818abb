/*
 * Counts down the given latch when run, so a thread awaiting the latch wakes once this task has
 * run, given a count of one.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class HandlerSyncTask extends BaseTask {
    final CountDownLatch latch;

    HandlerSyncTask(EventQueue queue, CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
