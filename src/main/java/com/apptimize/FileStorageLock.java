/*
 * Serializes storage access first among threads in this process through the ReentrantLock, then
 * among processes through an exclusive lock on the shared file. acquire and release must be paired
 * on the same thread.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/** In-process lock plus a file lock shared with the app's other processes. */
class FileStorageLock implements StorageLock {
    private final ReentrantLock lock = new ReentrantLock();
    private final File lockFile;
    private RandomAccessFile file;
    private FileLock fileLock;

    FileStorageLock(File lockFile) {
        this.lockFile = lockFile;
    }

    @Override
    public void acquire() {
        // Taking the in-process lock first means only one thread here asks for the file lock at a
        // time; FileChannel.lock throws OverlappingFileLockException when this JVM already holds
        // an overlapping lock.
        lock.lock();
        try {
            // The file is opened in rw mode once, which creates it if missing, and it stays open
            // across acquires.
            if (file == null) {
                file = new RandomAccessFile(lockFile, "rw");
            }
            // Blocks until no other process holds the lock on this file.
            fileLock = file.getChannel().lock();
        } catch (IOException e) {
            // keep the in-process lock only
            Logger.warningWithThrowable("FileStorageLock", "Cannot lock " + lockFile, e);
        }
    }

    @Override
    public void release() throws IOException {
        // When acquire failed to get the file lock, fileLock is null here and only the in-process
        // lock is released.
        try {
            if (fileLock != null) {
                fileLock.release();
                fileLock = null;
            }
        } finally {
            // In finally so the in-process lock is freed even when releasing the file lock throws;
            // unlock throws IllegalMonitorStateException if the calling thread does not hold the
            // lock.
            lock.unlock();
        }
    }
}
