/*
 * When run, hands its one Message to the service bridge's sendMessage.
 */
package com.apptimize;

import android.os.Message;

class EnqueueEventTask extends BaseTask {
    final ServiceBridge bridge;
    final Message message;

    EnqueueEventTask(ServiceBridge bridge, Message message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        bridge.sendMessage(message);
    }
}
