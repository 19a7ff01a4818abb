package com.apptimize;

final class ThreadIds {
    private ThreadIds() {
    }

    static Long idOf(Thread t) {
        return Long.valueOf(t.getId());
    }
}
