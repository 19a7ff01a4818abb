// Stand-in: the bridge to the dynamically loaded native hook engine (ART, a native library), not rebuilt here.
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * A HookDelegate that reports the engine as unavailable: isAvailable, initialize and verify return
 * false, and hook and unhook only log the method.
 */
class ReflectiveHookDelegate implements HookDelegate {
    private final Class<?> engineClass;

    ReflectiveHookDelegate(Class<?> engineClass, Telemetry telemetry) {
        this.engineClass = engineClass;
    }

    boolean isLollipop() {
        return DebugChecks.isAndroid5x();
    }

    @Override
    public String getErrorDetail() {
        // The detail names the engine class given to the constructor.
        return "hook engine " + engineClass.getName() + " is not available";
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void release() {
        // nothing is held
    }

    @Override
    public boolean initialize(Context context, boolean developerMode) {
        return false;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void hook(Method method, int paramCount, boolean onlyOnce) {
        // No hook is installed and no exception is thrown; the request is only logged remotely at
        // debug level.
        Logger.debugRemote("ReflectiveHookDelegate", "Cannot hook " + method);
    }

    @Override
    public void unhook(Method method) {
        Logger.debugRemote("ReflectiveHookDelegate", "Cannot unhook " + method);
    }
}
