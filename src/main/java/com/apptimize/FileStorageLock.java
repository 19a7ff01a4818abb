package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

class FileStorageLock implements StorageLock {
    private final ReentrantLock lock = new ReentrantLock();
    private final File lockFile;
    private RandomAccessFile file;
    private FileLock fileLock;

    FileStorageLock(File lockFile) {
        this.lockFile = lockFile;
    }

    @Override
    public void acquire() throws IOException {
        lock.lock();
        try {
            if (file == null) {
                file = new RandomAccessFile(lockFile, "rw");
            }
            fileLock = file.getChannel().lock();
        } catch (IOException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void release() throws IOException {
        try {
            fileLock.release();
        } finally {
            lock.unlock();
        }
    }
}
