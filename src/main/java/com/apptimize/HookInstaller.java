// Stand-in: installs the framework hooks once the native hook engine is verified; that engine is not rebuilt here.
package com.apptimize;

final class HookInstaller {
    private HookInstaller() {
    }

    static void installAll() {
        // Only logs; no hooks are installed, so callers cannot rely on them.
        Logger.debugRemote("HookInstaller", "No framework hooks: the hook engine is not available");
    }
}
