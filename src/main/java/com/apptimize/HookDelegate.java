/*
 * Contract for a method hooking engine: initialize and verify it, hook or unhook single methods,
 * report availability and an error detail, and release it.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

interface HookDelegate {
    String getErrorDetail();

    boolean isAvailable();

    void release();

    boolean initialize(Context context, boolean developerMode);

    boolean verify();

    void hook(Method method, int paramCount, boolean onlyOnce);

    void unhook(Method method);
}
