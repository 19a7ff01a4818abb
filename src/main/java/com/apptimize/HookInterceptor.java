/*
 * Takes a hooked call's method, receiver and original result, and returns an object.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface HookInterceptor {
    Object intercept(Method method, Object thisObject, Object originalResult);
}
