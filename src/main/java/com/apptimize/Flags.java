package com.apptimize;

final class Flags {
    static int failureCountdown;

    private Flags() {
    }
}
