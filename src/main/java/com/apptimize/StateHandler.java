package com.apptimize;

interface StateHandler {
    void reset();
}
