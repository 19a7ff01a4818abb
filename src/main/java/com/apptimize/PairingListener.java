/*
 * Each time the app returns to the foreground, resyncs device pairing on the calling thread, then
 * notifies the pairing's listener on the shared thread pool; going to the background does nothing.
 */
package com.apptimize;

import android.app.Activity;

class PairingListener implements ForegroundStateListener {
    final DevicePairing pairing;

    PairingListener(DevicePairing pairing) {
        this.pairing = pairing;
    }

    @Override
    public void onBackgrounded() {
    }

    @Override
    public void onForegrounded(Activity activity) {
        pairing.resync();
        ExecutorHolder.threadPool.execute(pairing::notifyListener);
    }
}
