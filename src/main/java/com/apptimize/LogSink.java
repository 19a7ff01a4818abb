package com.apptimize;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The recent log lines; they go to the server's log stream when the server asks for them.
final class LogSink {
    /**
     * volatile, so a reporter set on one thread is seen by flush on another; it must be set before
     * flush.
     */
    static volatile EventReporter reporter;
    /**
     * Holds at most 100 lines.
     */
    private static final BoundedQueue<JSONObject> lines = new BoundedQueue<JSONObject>(100);

    private LogSink() {
    }

    static void append(String level, String tag, String message, Throwable tr) {
        Map<String, Object> line = new HashMap<String, Object>();
        line.put("level", level);
        line.put("tag", tag);
        // With a throwable, its stack trace follows the message after a newline.
        line.put("message", tr == null ? message : message + "\n" + Log.getStackTraceString(tr));
        lines.add(new JSONObject(line));
    }

    static void flush() {
        for (JSONObject line : lines.getAll()) {
            reporter.logMessage(line);
        }
    }
}
