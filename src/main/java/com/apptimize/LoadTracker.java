// Stand-in: the crash marker set before the native hook engine loads; the engine is not rebuilt, so it only logs.
package com.apptimize;

final class LoadTracker {
    private LoadTracker() {
    }

    /**
     * Call just before the hook engine loads.
     */
    static void beforeLoad(Telemetry telemetry) {
        Logger.debugRemote("LoadTracker", "Loading the hook engine");
    }
}
