/*
 * Lazily creates one background HandlerThread for the process and starts it before handing it out.
 */
package com.apptimize;

import android.os.HandlerThread;

final class HandlerProvider extends HandlerThread {
    private static HandlerProvider instance;

    private HandlerProvider() {
        // The thread is named HandlerProvider, after the class's simple name.
        super(HandlerProvider.class.getSimpleName());
    }

    /**
     * Synchronized so that concurrent first calls create and start only one thread; later calls
     * find instance set and skip start.
     */
    static synchronized HandlerProvider getInstance() {
        if (instance == null) {
            instance = new HandlerProvider();
            instance.start();
        }
        return instance;
    }
}
