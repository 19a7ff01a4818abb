/*
 * Routes one service message to the broadcaster by its what code: 1 update, 2 register, 3
 * broadcast, 4 set active, 5 clear active, 6 stopped. Any other code falls back to the
 * dispatcher's superclass handling.
 */
package com.apptimize;

import android.os.Message;

class DispatchTask extends BaseTask {
    final MessageDispatcher dispatcher;
    final Message msg;

    DispatchTask(MessageDispatcher dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        // The broadcaster is read from the dispatcher when the task runs, not when the task is
        // created.
        MessengerBroadcaster broadcaster = dispatcher.broadcaster;
        switch (msg.what) {
            case 1:
                broadcaster.handleUpdate(msg);
                break;
            case 2:
                broadcaster.handleRegister(msg);
                break;
            case 3:
                broadcaster.handleBroadcast(msg);
                break;
            case 4:
                broadcaster.handleSetActive(msg);
                break;
            case 5:
                broadcaster.handleClearActive(msg);
                break;
            case 6:
                broadcaster.notifyStopped();
                break;
            default:
                dispatcher.superHandleMessage(msg);
        }
    }
}
