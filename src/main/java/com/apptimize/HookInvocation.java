/*
 * Captures one hooked call so it can be run later as a Callable. call passes the receiver, method,
 * original result and arguments to DebugChecks.invokeHook and returns its result.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

class HookInvocation implements Callable<Object> {
    private final Method method;
    private final Object thisObject;
    private final Object[] args;
    private final Object originalResult;

    HookInvocation(Method method, Object thisObject, Object[] args, Object originalResult) {
        this.method = method;
        this.thisObject = thisObject;
        this.args = args;
        this.originalResult = originalResult;
    }

    @Override
    public Object call() {
        // The argument order differs from the constructor's: receiver first, then method, result
        // and arguments.
        return DebugChecks.invokeHook(thisObject, method, originalResult, args);
    }
}
