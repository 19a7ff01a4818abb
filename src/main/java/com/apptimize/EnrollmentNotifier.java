/*
 * Queues pairs of test info and participation flag; a worker thread started by start takes them
 * one at a time and calls each of the manager's callbacks in turn. schedule expects entries built
 * by createReference. The thread loops until it is interrupted.
 */
package com.apptimize;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// Delivers scheduled enrollment references to the manager's enrollment callbacks on its own thread
class EnrollmentNotifier implements Runnable {
    final ExperimentManager2 manager;
    private final BlockingQueue<Map.Entry<ApptimizeTestInfo, Boolean>> queue = new LinkedBlockingQueue<>();

    EnrollmentNotifier(ExperimentManager2 manager) {
        this.manager = manager;
    }

    void start() {
        ExecutorHolder.newThread(this).start();
    }

    @SuppressWarnings("unchecked")
    void schedule(Set<?> references) {
        for (Object reference : references) {
            queue.add((Map.Entry<ApptimizeTestInfo, Boolean>) reference);
        }
    }

    static Object createReference(ApptimizeTestInfo testInfo, boolean participated) {
        return new AbstractMap.SimpleImmutableEntry<>(testInfo, participated);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // take blocks while the queue is empty.
                Map.Entry<ApptimizeTestInfo, Boolean> reference = queue.take();
                for (EnrollmentCallback callback : manager.enrollmentCallbacks) {
                    // Each callback runs through TaskRunner.runSafely under the manager's TAG.
                    TaskRunner.runSafely(ExperimentManager2.TAG, () -> callback.onEnrollment(reference.getKey(), reference.getValue()));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the thread; entries still queued stay
            // undelivered.
            Thread.currentThread().interrupt();
        }
    }
}
