/*
 * Holds an optional Tracer, null until assigned; its enter takes a method and an argument count,
 * and its exit takes nothing.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class HookTracing {
    static volatile Tracer tracer;

    private HookTracing() {
    }

    interface Tracer {
        void enter(Method method, int argCount);

        void exit();
    }
}
