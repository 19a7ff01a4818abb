/*
 * A task that blocks whichever thread runs it until another thread counts the latch down to zero.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

// Holds the event worker until EventQueue.resume() releases the latch.
class LatchWaitTask extends BaseTask {
    final EventQueue queue;
    final CountDownLatch latch;

    LatchWaitTask(EventQueue queue, CountDownLatch latch) {
        this.queue = queue;
        this.latch = latch;
    }

    @Override
    public void run() {
        // This call comes before the wait, so it runs even if the latch is already released.
        queue.ensureHandlerThread();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // This restores the interrupt flag for the thread's owner; the task then returns even
            // though the latch was never released.
            Thread.currentThread().interrupt();
        }
    }
}
