/*
 * Any invocation reported to this listener sets DebugChecks.reflectionOk, whatever the method,
 * arguments or result.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ProbeListener implements HookListener {
    @Override
    public void onInvoke(Method method, Object thisObject, Object[] args, Object originalResult) {
        DebugChecks.reflectionOk = true;
    }
}
