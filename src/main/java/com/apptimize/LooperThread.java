package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

class LooperThread extends HandlerThread {
    LooperThread(EventQueue queue) {
        super(EventDispatcher2.TAG);
    }

    Looper looper() {
        return getLooper();
    }
}
