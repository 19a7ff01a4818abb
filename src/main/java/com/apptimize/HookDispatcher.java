package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in: for the native hooks on view, fragment and adapter methods (they need ART); it relays the hits handed to it.
class HookDispatcher implements HookListener {
    final EventDispatcher executor;
    /**
     * Copy-on-write, so a listener added while hits are being relayed does not disturb a running
     * loop, which sees the list as it was when it began.
     */
    private final List<HookListener> listeners = new CopyOnWriteArrayList<HookListener>();

    HookDispatcher(EventDispatcher executor, ApptimizeConfig config) {
        this.executor = executor;
    }

    void addListener(HookListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onInvoke(final Method method, final Object thisObject, final Object[] args, final Object originalResult) {
        // Hits are relayed on the executor, not on the calling thread.
        executor.post(new BaseTask() {
            @Override
            public void run() {
                for (HookListener listener : listeners) {
                    listener.onInvoke(method, thisObject, args, originalResult);
                }
            }
        });
    }
}
