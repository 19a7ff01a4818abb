package com.apptimize;

/**
 * Re-enables the hook manager and logs that it did so.
 */
class FlagResetTask extends BaseTask {
    final NativeHookManager manager;

    private static final String logMessage = "".intern();

    FlagResetTask(NativeHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Logger.debugRemote(NativeHookManager.TAG, logMessage);
        NativeHookManager.updateEnabled(this.manager, true);
    }
}
