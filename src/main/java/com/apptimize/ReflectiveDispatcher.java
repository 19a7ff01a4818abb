/*
 * Calls a method looked up by name on one fixed target object, using a name-to-method map fixed at
 * construction. send and dispatch both call the method right away on the caller's thread, and
 * nothing is queued. This is why the delay is zero and the lifecycle hooks do nothing. Access
 * failures and exceptions thrown by the called method are logged and not rethrown.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/* invokes named methods on a target object by reflection */
class ReflectiveDispatcher implements MethodDispatcher {
    private Object target;
    private Map<String, Method> methodsByName;

    // string table, decoded once when the class loads
    private static final String[] STRINGS = decodeAll(new String[] {"", ""});

    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 18;
                        break;
                    default:
                        key = 93;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public ReflectiveDispatcher(final Object target, Map<String, Method> methods) {
        this.target = target;
        // The caller's map is copied, so later changes to it do not change which methods can be
        // called.
        this.methodsByName = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
    }

    public long getDelay() {
        return 0;
    }

    /**
     * methodName must be a key of the map: an unknown name makes get return null, and the
     * resulting NullPointerException reaches the caller. IllegalArgumentException from wrong
     * arguments is not caught either.
     */
    private void invokeMethod(String methodName, Object[] args) {
        try {
            methodsByName.get(methodName).invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.errorWithThrowable(MethodDispatcher.DISPATCHER, STRINGS[0], e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown inside the target method itself.
            Logger.errorWithThrowable(MethodDispatcher.DISPATCHER, STRINGS[1], e);
        }
    }

    @Override
    public void send(String methodName, Object... args) {
        invokeMethod(methodName, args);
    }

    @Override
    public void dispatch(String methodName, Object... args) {
        invokeMethod(methodName, args);
    }

    /**
     * Nothing is pending between calls, so there is no work to pause, resume or release.
     */
    public void onStop() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
