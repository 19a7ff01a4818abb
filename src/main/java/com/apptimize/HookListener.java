package com.apptimize;

import java.lang.reflect.Method;

// Called after a hooked method ran, with its arguments and result.
interface HookListener {
    /**
     * Returns void, so listeners observe the call without changing its result.
     */
    void onInvoke(Method method, Object thisObject, Object[] args, Object originalResult);
}
