/*
 * Exercises the hook dispatch layer in DebugChecks without a native engine. Initialize fails,
 * listeners run for a dispatched method, an interceptor can replace the result, and tryEnter
 * refuses reentry on one thread. The shared listener records each call's arguments and asserts
 * that it runs inside a dispatch.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HookEngineTest {
    /**
     * Arguments of each listener call, in order; tests check its size to see whether the recorder
     * ran.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final HookListener listener = (method, self, args, result) -> {
        calls.add(args);
        assertTrue(DebugChecks.isInHookDispatch());
    };

    static String hooked(String s) {
        return s;
    }

    static String intercepted() {
        return "";
    }

    /**
     * Returns the first declared method of this class with that name, so overloads cannot be told
     * apart; throws NoSuchMethodException if there is none.
     */
    private static Method method(String name) throws Exception {
        for (Method m : HookEngineTest.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void withoutTheNativeEngineInitializeFailsAndNoListenerIsAdded() throws Exception {
        assertFalse(DebugChecks.initialize(RuntimeEnvironment.getApplication(), new Telemetry(), true, "key", null));
        assertFalse(DebugChecks.isReady());
        assertFalse(DebugChecks.canHook());
        Method m = method("withoutTheNativeEngineInitializeFailsAndNoListenerIsAdded");
        // With no engine, adding listeners does nothing and dispatch hands back the given result
        // unchanged.
        DebugChecks.addListener(m, listener);
        DebugChecks.addParamListener(m, listener);
        assertEquals("r", DebugChecks.dispatchInvocation(this, m, "r"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void dispatchRunsTheMethodsListenersAndKeepsTheResult() throws Exception {
        Method m = method("hooked");
        DebugChecks.registerListener(m, listener, 1, false);
        HookListener failing = (method, self, args, result) -> {
            throw new IllegalStateException();
        };
        // A listener that throws sits beside the recorder; the result is still returned and the
        // in-dispatch flag is cleared afterwards.
        DebugChecks.registerListener(m, failing, 1, false);
        assertEquals("r", DebugChecks.dispatchInvocation(this, m, "r", "x"));
        assertFalse(DebugChecks.isInHookDispatch());
        assertEquals(1, calls.size());
        // Only the arguments after the result reach the listener: "r" is the result and "x" the
        // single argument.
        assertArrayEquals(new Object[] {"x"}, calls.get(0));
        DebugChecks.dispatchInvocation(this, method("intercepted"), "q");
        DebugChecks.removeListener(m, listener);
        DebugChecks.removeListener(m, failing);
        DebugChecks.dispatchInvocation(this, m, "r", "y");
        assertEquals(1, calls.size());
    }

    @Test
    public void anInterceptorReplacesTheResult() throws Exception {
        Method m = method("intercepted");
        // Returns null for any other receiver; for this instance it appends an exclamation mark,
        // so "r" becomes "r!".
        DebugChecks.setInterceptor(m, (method, self, result) -> self == this ? result + "!" : null);
        assertEquals("r!", DebugChecks.dispatchInvocation(this, m, "r"));
    }

    @Test
    public void tryEnterRefusesReentryOnTheSameThreadOnly() throws Exception {
        // The flag is per thread: a second tryEnter here is refused until exit, while a new thread
        // still gets its own true.
        assertTrue(DebugChecks.tryEnter());
        assertFalse(DebugChecks.tryEnter());
        AtomicBoolean other = new AtomicBoolean();
        Thread thread = new Thread(() -> other.set(DebugChecks.tryEnter()));
        thread.start();
        thread.join();
        assertTrue(other.get());
        DebugChecks.exit();
        assertTrue(DebugChecks.tryEnter());
        DebugChecks.exit();
    }
}
