package com.apptimize;

// Invokes a registered method by name on its target.
interface MethodDispatcher {
    String DISPATCHER = "Dispatcher";

    void send(String method, Object... args);

    void dispatch(String method, Object... args);
}
