/*
 * Collects name-to-method bindings for one target and makes each method accessible as it is added.
 * A repeated name replaces the earlier method. build passes the target and the map to a
 * ReflectiveDispatcher.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builds the name-to-method dispatcher of a target.
class ReflectiveBinder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    ReflectiveBinder(Object target) {
        this.target = target;
    }

    ReflectiveBinder addMethod(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    MethodDispatcher build(Object channel) {
        return new ReflectiveDispatcher(target, methods);
    }
}
