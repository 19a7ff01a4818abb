/*
 * Appends diagnostic JSON records to a log file in the app's files directory, but only while the
 * event-logging feature flag is on and enable() has been called. init stores the collaborators and
 * starts a repeating timer task. The logging methods each build a JSONObject from an event value,
 * optional details, indexed extras, a stack trace or a list of records, and pass it to writeEntry.
 * writeEntry opens the file lazily and writes the pretty-printed JSON as numbered lines keyed by
 * prefix, session id and a running sequence. All state is static and shared by every caller, and
 * only writeEntry is synchronized.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {
    // Encoded string table, decoded once when the class loads
    private static final String[] STRINGS;

    static {
        // The table holds 27 entries, indexes 0 to 26, and every STRINGS index used below falls in
        // that range, so adding a lookup means extending this array.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    /**
     * XORs each character with one of five masks chosen by position mod 5 (position 7 gives 7 % 5
     * = 2, mask 116), and interns the result; because XOR undoes itself, decoding the output again
     * returns the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 32;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    static final String TAG = EventLogger.class.getSimpleName();

    static private Telemetry telemetry = null;
    static private Context context = null;
    static private ExperimentManager2 experimentManager = null;
    static private ActivityViewTracker viewTracker = null;
    /**
     * Checked with the feature flag by every logging path; set only by enable() and cleared by
     * shutdown().
     */
    static boolean enabled = false;
    /**
     * Once true, sendSessionInfo stops writing the session record; nothing in this class sets it
     * back to false.
     */
    static private boolean sent = false;

    static long lastActivity = 0;
    static private Timer timer = null;

    /**
     * Null until the first writeEntry opens the file, and null again after shutdown.
     */
    static private OutputStreamWriter writer = null;
    /**
     * Grows by one per written line and is never reset here, so numbering continues across writer
     * reopenings.
     */
    static private int sequence = 0;
    static private int sessionId = 0;

    /**
     * Does not turn logging on by itself; enable() is still needed. The null check keeps repeated
     * calls from starting a second timer, whose first run comes after 1000 ms and then every 1000
     * ms.
     */
    public static void init(Telemetry _telemetry, Context _context, ExperimentManager2 _experimentManager, ActivityViewTracker _viewTracker) {
        if (FeatureFlags.eventLoggingEnabled) {
            telemetry = _telemetry;
            context = _context;
            experimentManager = _experimentManager;
            viewTracker = _viewTracker;

            if (timer == null) {
                timer = new Timer();
                timer.schedule(new SessionInfoTimerTask(), 1000, 1000);
            }
        }
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * The closing message is logged before enabled is cleared, because logMessage writes nothing
     * once the gate is closed.
     */
    public static void shutdown() {
        logMessage(STRINGS[11]);
        enabled = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            } finally {
                // Cleared in finally even when close fails, so a later write after enable() opens
                // the file again.
                writer = null;
            }
        }
    }

    public static void resetLastActivity() {
        lastActivity = 0;
    }

    /**
     * Requires init to have supplied experimentManager and viewTracker. The session record is
     * written once, the current state on every call, and a JSON failure leaves sent false so the
     * next call tries again.
     */
    public static void sendSessionInfo() {
        if (FeatureFlags.eventLoggingEnabled && enabled) {
            Log.i(TAG, STRINGS[9]);

            if (!sent) {
                SessionRecord sr = experimentManager.getState();
                if (sr != null) {
                    try {
                        EventLogger.writeEntry(STRINGS[10], sr.toJson());
                        sent = true;
                    } catch (JSONException e) {
                    }
                }
            }

            EventRecord er = experimentManager.getCurrentState();

            try {
                if (er != null) {
                    writeEntry(STRINGS[8], er.toJson());
                }
            } catch (JSONException e) {
            }

            viewTracker.getVariantSource().refresh();
        }
    }


    public static void logEvent(String event, Object value) {
        logEventDetails(event, value, null, null);
    }

    /**
     * A null value is replaced by a default string; a value containing either filtered string is
     * dropped without a write. Non-null extras are keyed by their array index, so {a, null, c}
     * yields keys 0 and 2. On a JSON error an empty object is still written.
     */
    static public void logEventDetails(String event, Object value, Object details, Object[] others) {
        if (FeatureFlags.eventLoggingEnabled && enabled) {
            String v = STRINGS[4];

            if (value != null) {
                v = value.toString();
            }

            if (v.contains(STRINGS[3]) || v.contains(STRINGS[2])) {
                return;
            }

            try {
                JSONObject obj = (new JSONObject()).put(event, v);

                if (details != null) {
                    obj.put("", details.toString());
                }

                if (others != null) {
                    for (int c = 0; c < others.length; c++) {
                        if (others[c] != null) {
                            obj.put("" + c, others[c].toString());
                        }
                    }
                }

                EventLogger.writeEntry("", obj);

            } catch (JSONException e) {
                EventLogger.writeEntry("", new JSONObject());
            }
        }
    }

    static public void logWithStack(String event, Object value) {
        logEventWithStack(event, value, null, null);
    }

    /**
     * Same filtering and extras as logEventDetails, plus the calling thread's stack trace rendered
     * with Arrays.toString.
     */
    static public void logEventWithStack(String event, Object value, Object details, Object[] others) {
        if (FeatureFlags.eventLoggingEnabled && enabled) {
            String v = STRINGS[25];

            if (value != null) {
                v = value.toString();
            }

            if (v.contains(STRINGS[23]) || v.contains(STRINGS[26])) {
                return;
            }

            try {
                String stack = Arrays.toString(Thread.currentThread().getStackTrace());

                JSONObject obj = (new JSONObject()).put(event, v).put(STRINGS[24], stack);

                if (details != null) {
                    obj.put("", details.toString());
                }

                if (others != null) {
                    for (int c = 0; c < others.length; c++) {
                        if (others[c] != null) {
                            obj.put("" + c, others[c].toString());
                        }
                    }
                }

                EventLogger.writeEntry("", obj);

            } catch (JSONException e) {
                EventLogger.writeEntry("", new JSONObject());
            }
        }
    }

    static public void logMessage(String message) {
        if (FeatureFlags.eventLoggingEnabled && enabled) {
            try {
                String stack = Arrays.toString(Thread.currentThread().getStackTrace());

                JSONObject obj = (new JSONObject()).put(STRINGS[1], message).put(STRINGS[0], stack);

                EventLogger.writeEntry("", obj);

            } catch (JSONException e) {
                EventLogger.writeEntry("", new JSONObject());
            }
        }
    }

    /**
     * The list must be non-null; each record's JSON goes into one array stored with the message
     * and the stack trace.
     */
    static public void logList(String message, List<ExperimentRecord> list) {
        if (FeatureFlags.eventLoggingEnabled && enabled) {
            try {
                String stack = Arrays.toString(Thread.currentThread().getStackTrace());

                JSONArray arr = new JSONArray();

                for (ExperimentRecord r : list) {
                    arr.put(r.toJson());
                }

                JSONObject obj = (new JSONObject()).put(STRINGS[7], message).put(STRINGS[5], stack).put(STRINGS[6], arr);

                EventLogger.writeEntry("", obj);

            } catch (JSONException e) {
                EventLogger.writeEntry("", new JSONObject());
            }
        }
    }

    /**
     * Synchronized so concurrent callers cannot interleave lines in the file or reuse a sequence
     * number.
     */
    public static synchronized void writeEntry(String prefix, JSONObject obj) {
        if (FeatureFlags.eventLoggingEnabled && enabled && context != null) {

            final String streamName = prefix + sessionId + "" + sequence + "";

            if (writer == null) {
                try {
                    Logger.infoRemote(TAG, STRINGS[14] + context.getFilesDir().getAbsolutePath());

                    File logFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[22]);

                    // Opened in append mode, so records from earlier runs stay in the file.
                    writer = new OutputStreamWriter(new FileOutputStream(logFile, true), STRINGS[21]);

                    System.out.println(STRINGS[15] + writer + STRINGS[17] + logFile);
                    // The session id is read after writer is set, so the logMessage on the next
                    // line re-enters this method on the same thread, which the reentrant lock
                    // allows. It finds the writer open and writes its record with the new session
                    // id before the caller's object.
                    sessionId = telemetry.getSessionState().getSessionId();
                    logMessage(STRINGS[20] + sessionId);

                } catch (Exception e) {
                    // Any failure here is reported remotely; if it happens after writer was
                    // assigned, the writer stays open and the write below still runs.
                    Logger.infoRemoteWithThrowable(TAG, STRINGS[13], e);
                }
            }

            if (writer != null) {
                try {
                    // The JSON is indented four spaces before splitting. Each piece takes its own
                    // sequence number, so with sequence at 12 and three pieces the lines use 12,
                    // 13 and 14, and sequence ends at 15.
                    String[] pieces = obj.toString(4).split(STRINGS[19]);

                    for (int c = 0; c < pieces.length; c++) {
                        String key = prefix + sessionId + "" + sequence + STRINGS[18] + pieces[c];

                        sequence++;

                        if (writer != null) {
                            try {
                                // A failed line is skipped and the loop goes on; the flush after
                                // the loop runs once for all pieces.
                                writer.write(key + "\n");
                            } catch (Exception e) {
                            }
                        }
                    }

                    try {
                        writer.flush();
                    } catch (Exception e) {
                    }

                } catch (JSONException e) {
                    Logger.infoRemoteWithThrowable(TAG, STRINGS[12] + prefix + STRINGS[16] + obj, e);
                }
            }

            if (prefix.startsWith("")) {
                sent = true;
            }

            if (!prefix.startsWith("")) {
                resetLastActivity();
            }
        }
    }

}
