package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Android Handler bound to the given Looper. It wraps each incoming Message in a DispatchTask and
 * runs it through TaskRunner.runSafely under the broadcaster's log tag.
 */
class MessageDispatcher extends Handler {
    final MessengerBroadcaster broadcaster;

    MessageDispatcher(MessengerBroadcaster broadcaster, Looper looper) {
        super(looper);
        this.broadcaster = broadcaster;
    }

    @Override
    public void handleMessage(final Message msg) {
        TaskRunner.runSafely(MessengerBroadcaster.TAG, new DispatchTask(this, msg));
    }

    // Gives DispatchTask access to Handler's own handleMessage
    void superHandleMessage(Message message) {
        // Calling super reaches Handler's default handling rather than the override above, which
        // would recurse.
        super.handleMessage(message);
    }
}
