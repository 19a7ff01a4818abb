/*
 * A HandlerThread whose name is EventDispatcher2.TAG.
 */
package com.apptimize;

import android.os.HandlerThread;

class LooperThread extends HandlerThread {
    LooperThread(EventQueue queue) {
        super(EventDispatcher2.TAG);
    }
}
