package com.apptimize;

import android.os.Message;

import java.util.concurrent.Semaphore;

// Owns this process's view of the shared stores (the proxies that ProxyBuilder registers by key).
// In the process that runs the service hub, event and metric messages go straight to the hub.
class ConnectionManager {
    static boolean flag;

    // The service hub of this process; the start sets the MessengerBroadcaster where the service runs.
    ProcessEventSink hub = new NoOpMessengerBridge();

    /**
     * True only once the start has installed a MessengerBroadcaster. The default
     * NoOpMessengerBridge answers false.
     */
    boolean isServiceProcess() {
        return hub instanceof MessengerBroadcaster;
    }

    void handleEvent(Message message) {
        hub.handleUpdate(message);
    }

    void handleMetric(Message message) {
        hub.handleBroadcast(message);
    }

    Store getStore(String key) {
        // Builds a new Store on every call, so callers do not share a cached value. Each Store
        // starts at zero until it refreshes.
        return new Store(key, ProxyBuilder.registry.get(key));
    }

    Store reporterFor(String key) {
        return getStore(key);
    }

    // One shared store: its current checksum, and the replay of calls made elsewhere.
    final class Store implements CachedValue {
        private final String key;
        private final Proxy proxy;
        /**
         * Zero until refresh or build runs. It changes only on refresh.
         */
        private long value;

        Store(String key, Proxy proxy) {
            this.key = key;
            this.proxy = proxy;
        }

        CachedValue getCachedValue() {
            return this;
        }

        /**
         * Replays method with args through the proxy and returns the result. It does not change
         * value, so send still reports the last refresh.
         */
        long computeChecksum(String method, Object[] args) {
            return proxy.computeValue(method, args);
        }

        Semaphore getLock() {
            return proxy.getLock();
        }

        // With no method nothing is replayed: the result is the current checksum.
        @Override
        public void refresh() {
            value = proxy.computeValue(null, null);
        }

        @Override
        public long getValue() {
            return value;
        }

        /**
         * Refreshes before returning, so a built store never reports the initial zero.
         */
        Store build() {
            refresh();
            return this;
        }

        // Tells the other processes the store's new checksum.
        void send() {
            // Sends the value from the last refresh, not a newly computed one.
            hub.broadcastValue(key, value);
        }
    }
}
