/*
 * ProcessEventSink that ignores value broadcasts and incoming messages, yet still returns a real
 * Messenger backed by a main-looper Handler that has no handling of its own.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class NoOpMessengerBridge extends ProcessEventSink {

    private Messenger messenger = null;

    public NoOpMessengerBridge() {
    }

    @Override
    public void broadcastValue(String key, long value) {
    }

    @Override
    public Messenger getMessenger() {
        // Created on first request and reused, so every caller gets the same Messenger.
        if(messenger == null) {
            messenger = new Messenger(new Handler(Looper.getMainLooper()));
        }
        return messenger;
    }

    @Override
    public void handleUpdate(Message msg) {
    }

    @Override
    public void handleBroadcast(Message msg) {
    }

}
