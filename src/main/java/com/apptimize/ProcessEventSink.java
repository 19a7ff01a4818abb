/*
 * Contract for message exchange through a Messenger: a component broadcasts keyed long values and
 * handles incoming update and broadcast messages.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class ProcessEventSink {
    public abstract Messenger getMessenger();

    public abstract void broadcastValue(String key, long value);

    public abstract void handleUpdate(Message msg);

    public abstract void handleBroadcast(Message msg);
}
