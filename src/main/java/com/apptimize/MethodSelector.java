/*
 * A reflective Accessors for a view property named by its setter. set looks up the public setter
 * that takes valueType on owner, and get derives the getter name from the setter's name. Each
 * method caches its Method after the first lookup.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// Reflective property: the named setter taking valueType on owner, and its getter; found lazily.
class MethodSelector extends Accessors {
    final Class<?> owner;
    final Class<?> valueType;
    final String methodName;
    /**
     * Both Method fields start null and are filled on the first get or set.
     */
    private Method setter;
    private Method getter;

    MethodSelector(Class<?> owner, Class<?> valueType, String methodName) {
        this.owner = owner;
        this.valueType = valueType;
        this.methodName = methodName;
    }

    static MethodSelector create(Class<?> owner, Class<?> valueType, String methodName) {
        return new MethodSelector(owner, valueType, methodName);
    }

    @Override
    Object get(View view) {
        try {
            if (getter == null) {
                // A leading "set" is stripped: setVisibility gives Visibility, which is tried as
                // getVisibility and then as isVisibility. A name without "set" is used whole.
                String name = methodName.startsWith("set") ? methodName.substring(3) : methodName;
                try {
                    getter = owner.getMethod("get" + name);
                } catch (NoSuchMethodException e) {
                    // If the is-form is missing too, NoSuchMethodException is caught below.
                    getter = owner.getMethod("is" + name);
                }
            }
            return getter.invoke(view);
        } catch (ReflectiveOperationException e) {
            // Failures, including exceptions thrown inside the invoked method, are rethrown as
            // ViewAccessException with the setter name.
            throw new ViewAccessException(methodName, e);
        }
    }

    @Override
    void set(View view, Object value) {
        try {
            if (setter == null) {
                // getMethod finds only public methods, inherited ones included. The parameter type
                // must match valueType exactly, so a primitive setter needs a primitive class such
                // as int.class.
                setter = owner.getMethod(methodName, valueType);
            }
            setter.invoke(view, value);
        } catch (ReflectiveOperationException e) {
            throw new ViewAccessException(methodName, e);
        }
    }
}
