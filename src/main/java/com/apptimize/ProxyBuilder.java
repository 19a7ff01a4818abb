/*
 * Acts as both builder and proxy. register stores accessible name-to-method bindings, and build
 * files this object in the static registry under the target's simple class name and returns it.
 * Outgoing calls go to the static transport when one is set and are dropped otherwise. Calls from
 * other processes are replayed through computeValue.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

// Binds method names to methods of a target; the built proxy sends calls through the transport
// (set by the start: the bound service in a multi-process app, else the in-process sink) and replays calls
// that come from other processes.
class ProxyBuilder implements Proxy {
    static final Map<String, Proxy> registry = new ConcurrentHashMap<>();
    static volatile EventSink2 transport;
    private final Object target;
    private final String key;
    private final Map<String, Method> methods = new HashMap<>();
    private final Semaphore lock = new Semaphore(0);

    ProxyBuilder(Object target) {
        this.target = target;
        this.key = target.getClass().getSimpleName();
    }

    ProxyBuilder register(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    Proxy build(Object channel) {
        // Targets that share a simple class name share one registry entry, and the last build
        // wins.
        registry.put(key, this);
        return this;
    }

    @Override
    public void send(String method, Object[] args) {
        // args[0] must be a Long; for example send("x", {5L, a, b}) becomes call("x", 5, a, b).
        call(method, (Long) args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public void call(String method, long checksum, Object... args) {
        EventSink2 sink = transport;
        if (sink != null) {
            sink.logError(key, method, checksum, args);
        }
    }

    @Override
    public void sendElapsed(long checksum) {
        dispatch(checksum);
    }

    @Override
    public void dispatch(long checksum) {
        EventSink2 sink = transport;
        if (sink != null) {
            sink.logEvent(key, "", checksum, new Object[0]);
        }
    }

    @Override
    public long computeValue(String method, Object[] args) {
        Method m = methods.get(method);
        try {
            if (m != null) {
                m.invoke(target, args);
            }
        } catch (ReflectiveOperationException e) {
            Logger.errorWithThrowable(key, "Cannot replay " + method, e);
        }
        // The target must implement LifecycleListener or this cast throws. An unknown method or a
        // failed invoke still returns checksum plus snapshot id.
        LifecycleListener state = (LifecycleListener) target;
        return state.checksum() + state.getSnapshotId();
    }

    @Override
    public Semaphore getLock() {
        return lock;
    }
}
