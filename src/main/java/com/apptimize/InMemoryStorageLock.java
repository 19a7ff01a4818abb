/*
 * Same acquire and release contract as the file lock, but only within this process; release must
 * come from the thread that acquired.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

class InMemoryStorageLock implements StorageLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void acquire() {
        lock.lock();
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
