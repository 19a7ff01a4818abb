package com.apptimize;

import java.util.TimerTask;

// Writes the session info to the debug event log after 10 idle ticks.
class SessionInfoTimerTask extends TimerTask {
    @Override
    public void run() {
        if (!EventLogger.enabled) {
            return;
        }
        // Counts up once per tick. On the tenth tick it sends and resets, so with a 1 s tick that
        // is every 10 s.
        if (++EventLogger.lastActivity >= 10) {
            EventLogger.sendSessionInfo();
            EventLogger.resetLastActivity();
        }
    }
}
