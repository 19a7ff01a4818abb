package com.apptimize;

import java.io.IOException;

interface StorageLock {
    void acquire() throws IOException;

    void release() throws IOException;
}
