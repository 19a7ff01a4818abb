/*
 * Finds a declared method of any visibility by walking from the given class up its superclass
 * chain.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodLookup {
    private MethodLookup() {
    }

    static Method find(Class<?> c, String name, Class<?>... params) throws NoSuchMethodException {
        // getDeclaredMethod sees only one class's own methods, so each superclass is tried in
        // turn; the match nearest the subclass wins.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Method method = k.getDeclaredMethod(name, params);
                // This lets private and protected methods be invoked.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            }
        }
        // This is reached once the chain passes Object; interfaces are never searched.
        throw new NoSuchMethodException(c.getName() + "." + name);
    }
}
