package com.apptimize;

// A two-way message connection to a server.
interface HttpRequest {
    void connect(Listener listener);

    /**
     * Returns nothing; replies and errors arrive through the connect listener.
     */
    void send(String message);

    void close();

    interface Listener {
        void onMessage(String message);

        void onError(Exception e);
    }
}
