/*
 * Starts device pairing by running a PairingStartTask through TaskRunner.runSafelyLabeled under
 * the pairing tag with a fixed label.
 */
package com.apptimize;

class StartupTask extends BaseTask {
    final DevicePairing pairing;

    private static final String taskName = "".intern();

    StartupTask(DevicePairing pairing) {
        this.pairing = pairing;
    }

    @Override
    public void run() {
        TaskRunner.runSafelyLabeled(DevicePairing.TAG, new PairingStartTask(this), taskName);
    }
}
