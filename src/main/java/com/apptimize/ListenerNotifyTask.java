/*
 * Calls onUpdate on each update listener of the owner's manager in iteration order; an empty
 * collection means nothing is called, and a throwing listener ends the loop.
 */
package com.apptimize;

class ListenerNotifyTask extends BaseTask {
    final ListenerDispatchTask owner;

    ListenerNotifyTask(ListenerDispatchTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The flag is read once before the loop, so it stays fixed for the whole pass even if it
        // changes meanwhile.
        final int singlePass = RuntimeFlags.singlePass;
        for (final UpdateListener listener : this.owner.manager.updateListeners) {
            listener.onUpdate();
            // stops after the first listener when the flag is set
            if (singlePass != 0) {
                break;
            }
        }
    }
}
