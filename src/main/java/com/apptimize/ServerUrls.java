package com.apptimize;

// The preview server's address; the start sets it from the app's settings.
final class ServerUrls {
    /**
     * Null until set. Volatile, so the value set at start is seen from other threads.
     */
    static volatile String defaultUrl;

    private ServerUrls() {
    }

    static String getDefault() {
        return defaultUrl;
    }
}
