// Stand-in: the background step before the native engine's log-level call; it only raises the SDK log level.
package com.apptimize;

class DebugLevelTask extends BaseTask {
    @Override
    public void run() {
        // When run, sets the SDK's minimum log level to VERBOSE.
        Logger.setMinimumLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }
}
