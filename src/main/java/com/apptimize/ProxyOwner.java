package com.apptimize;

// Implements an interface known only by name and runs a callback when the other library calls it
class ProxyOwner {
    static final String TAG = ProxyOwner.class.getSimpleName();
    private final Runnable onCall;

    ProxyOwner(Runnable onCall) {
        this.onCall = onCall;
    }

    Object createProxy(String interfaceName) throws ClassNotFoundException {
        Class<?> type = Class.forName(interfaceName);
        // The proxy uses the interface's own class loader. forName throws ClassNotFoundException
        // when the other library is absent.
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new ProxyCallHandler(this));
    }

    void handleProxyCall() {
        onCall.run();
    }
}
