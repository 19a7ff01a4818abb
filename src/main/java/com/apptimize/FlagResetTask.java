package com.apptimize;

/**
 * Re-enables the outer manager and logs that it did so.
 */
class FlagResetTask extends BaseTask {
    final NativeHookManager outer;

    private static final String logMessage = "".intern();

    FlagResetTask(NativeHookManager outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Logger.debugRemote(NativeHookManager.TAG, logMessage);
        NativeHookManager.updateEnabled(this.outer, true);
    }
}
