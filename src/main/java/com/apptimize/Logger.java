/*
 * Routes log calls from many level-named static wrappers into two private log methods, which feed
 * LogSink, an optional Apptimize.LogMonitor and Android's Log. Each wrapper fixes a level and two
 * flags: tagged calls are the only ones kept when FeatureFlags.FULL_LOGGING is off, and
 * remote-only calls skip LogSink. Inside log the order matters: LogSink receives a message before
 * the minimum-level check, then the monitor sees it and may consume it, and only after that is it
 * written to Android's Log with a level-specific prefix. All configuration lives in static fields
 * shared across threads.
 */
package com.apptimize;

import static com.apptimize.ApptimizeOptions.LogLevel.DEBUG;
import static com.apptimize.ApptimizeOptions.LogLevel.ERROR;
import static com.apptimize.ApptimizeOptions.LogLevel.INFO;
import static com.apptimize.ApptimizeOptions.LogLevel.VERBOSE;
import static com.apptimize.ApptimizeOptions.LogLevel.WARNING;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class Logger
{
    public static boolean debugEnabled;
    /**
     * Checked only when FULL_LOGGING is off; a message whose level ordinal is lower than this
     * level's ordinal is dropped, but only after LogSink has already received it.
     */
    private static ApptimizeOptions.LogLevel minimumLevel = ApptimizeOptions.LogLevel.VERBOSE;
    /**
     * Held in an AtomicReference so that notifyMonitor reads one consistent monitor per call even
     * while setLogMonitor replaces it from another thread.
     */
    private static AtomicReference<Apptimize.LogMonitor> logMonitor = new AtomicReference<Apptimize.LogMonitor>(null);
    /**
     * When true and a monitor is set, a message handed to the monitor is not also written to
     * Android's Log.
     */
    private static boolean monitorConsumesLog = false;


    public static void setMinimumLevel(ApptimizeOptions.LogLevel minimumLevel){
        Logger.minimumLevel = minimumLevel;
    }

    public static void setLogMonitor(Apptimize.LogMonitor monitor, boolean setConsumesLog)
    {
        // Consumption is forced off for a null monitor, since with no monitor a consumed message
        // would reach nothing beyond LogSink.
        boolean consumesLog = monitor != null && setConsumesLog;
        Logger.logMonitor.set(monitor);
        Logger.monitorConsumesLog = consumesLog;
    }

    /**
     * Rebuilds the cause chain recursively, keeping each throwable's message and only its top
     * stack frame; the copies are plain Throwable objects, so the original exception classes are
     * not kept. A null cause ends the recursion and yields null.
     */
    private static Throwable trimStackTrace(Throwable cause)
    {
        if (cause == null)
        {
            return null;
        }

        Throwable rewritten = new Throwable(cause.getMessage(), trimStackTrace(cause.getCause()));
        // A freshly built Throwable records the stack where it was created, inside Logger, so an
        // empty original trace must be set explicitly or those Logger frames would show instead.
        if (cause.getStackTrace().length == 0) {
            // A hack to clear the default stack trace.
            rewritten.setStackTrace(new StackTraceElement[0]);
        }
        else
        {
            rewritten.setStackTrace(new StackTraceElement[] { cause.getStackTrace()[0] });
        }
        return rewritten;
    }

    public static String stackTraceToString(Throwable tr)
    {
        return Log.getStackTraceString(tr);
    }

    /**
     * Untagged wrappers such as this one produce no output anywhere unless
     * FeatureFlags.FULL_LOGGING is on.
     */
    public static void debug(String tag, String message)
    {
        log(DEBUG, false, false, tag, message);
    }

    public static void debugWithThrowable(String tag, String message, Throwable tr)
    {
        log(DEBUG, false, false, tag, message, tr);
    }

    public static void error(String tag, String message)
    {
        log(ERROR, false, false, tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable tr)
    {
        log(ERROR, false, false, tag, message, tr);
    }

    /**
     * Behaves the same as errorWithThrowable; both end in the six-argument log with the same
     * flags.
     */
    public static void error(String tag, String message, Throwable tr)
    {
        log(ERROR, false, false, tag, message, tr);
    }

    public static void trace(String tag, String message)
    {
        log(VERBOSE, false, false, tag, message);
    }

    public static void warn(String tag, String message)
    {
        log(WARNING, false, false, tag, message);
    }

    public static void info(String tag, String message)
    {
        log(INFO, false, false, tag, message);
    }

    public static void infoWithThrowable(String tag, String message, Throwable tr)
    {
        log(INFO, false, false, tag, message, tr);
    }

    public static void verbose(String tag, String message)
    {
        log(VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message)
    {
        log(WARNING, false, false, tag, message);
    }

    public static void warningWithThrowable(String tag, String message, Throwable tr)
    {
        log(WARNING, false, false, tag, message, tr);
    }

    /**
     * Tagged wrappers still log when FULL_LOGGING is off, but the caller's tag is then replaced by
     * a fixed entry from messages.
     */
    public static void debugTagged(String tag, String message)
    {
        log(DEBUG, true, false, tag, message);
    }

    public static void errorTagged(String tag, String message)
    {
        log(ERROR, true, false, tag, message);
    }

    public static void errorTaggedWithThrowable(String tag, String message, Throwable tr)
    {
        log(ERROR, true, false, tag, message, tr);
    }

    public static void infoTagged(String tag, String message)
    {
        log(INFO, true, false, tag, message);
    }

    public static void infoTaggedWithThrowable(String tag, String message, Throwable tr)
    {
        log(INFO, true, false, tag, message, tr);
    }

    public static void verboseTagged(String tag, String message)
    {
        log(VERBOSE, true, false, tag, message);
    }

    public static void warningTagged(String tag, String message)
    {
        log(WARNING, true, false, tag, message);
    }

    public static void warningTaggedWithThrowable(String tag, String message, Throwable tr)
    {
        log(WARNING, true, false, tag, message, tr);
    }

    /**
     * Remote wrappers set isRemoteOnly, which skips LogSink; the message still goes through level
     * filtering, the monitor and Android's Log.
     */
    public static void debugRemote(String tag, String message)
    {
        log(DEBUG, false, true, tag, message);
    }

    public static void debugRemoteWithThrowable(String tag, String message, Throwable tr)
    {
        log(DEBUG, false, true, tag, message, tr);
    }

    public static void errorRemote(String tag, String message)
    {
        log(ERROR, false, true, tag, message);
    }

    public static void errorRemoteWithThrowable(String tag, String message, Throwable tr)
    {
        log(ERROR, false, true, tag, message, tr);
    }

    public static void infoRemote(String tag, String message)
    {
        log(INFO, false, true, tag, message);
    }

    public static void infoRemoteWithThrowable(String tag, String message, Throwable tr)
    {
        log(INFO, false, true, tag, message, tr);
    }

    public static void warningRemote(String tag, String message)
    {
        log(WARNING, false, true, tag, message);
    }

    public static void warningRemoteWithThrowable(String tag, String message, Throwable tr)
    {
        log(WARNING, false, true, tag, message, tr);
    }

    public static void debugTaggedRemote(String tag, String message)
    {
        log(DEBUG, true, true, tag, message);
    }

    public static void errorTaggedRemote(String tag, String message)
    {
        log(ERROR, true, true, tag, message);
    }

    public static void errorTaggedRemoteWithThrowable(String tag, String message, Throwable tr)
    {
        log(ERROR, true, true, tag, message, tr);
    }

    public static void infoTaggedRemote(String tag, String message)
    {
        log(INFO, true, true, tag, message);
    }

    public static void verboseTaggedRemote(String tag, String message)
    {
        log(VERBOSE, true, true, tag, message);
    }

    public static void warningTaggedRemote(String tag, String message)
    {
        log(WARNING, true, true, tag, message);
    }

    public static void warningTaggedRemoteWithThrowable(String tag, String message, Throwable tr)
    {
        log(WARNING, true, true, tag, message, tr);
    }

    /**
     * @return true if the monitor instructs us not to log.
     */
    private static boolean notifyMonitor(ApptimizeOptions.LogLevel level,
                                         String tag,
                                         String message,
                                         Throwable tr)
    {
        // Read once into a local so that a concurrent setLogMonitor(null) between the null check
        // and the call cannot cause a NullPointerException.
        Apptimize.LogMonitor monitor = logMonitor.get();
        if (null == monitor)
        {
            return false;
        }

        monitor.log(level, tag, message, tr);
        // The monitor is always called first when present; this flag only decides whether the
        // caller then skips Android's Log.
        return Logger.monitorConsumesLog;
    }

    /**
     * Steps in order: drop untagged calls and replace the tag when FULL_LOGGING is off, record in
     * LogSink unless remote-only, apply minimumLevel, offer to the monitor, then write to
     * Android's Log with a prefix from messages.
     */
    private static void log(ApptimizeOptions.LogLevel level,
                            boolean isTagged,
                            boolean isRemoteOnly,
                            String tag,
                            String message)
    {
        if (!FeatureFlags.FULL_LOGGING){
            if (!isTagged) {
                return;
            }

            // Index 4 of messages serves as the tag here, while indexes 0, 1, 2, 3 and 5 serve as
            // the per-level prefixes below.
            tag = messages[4];
        }

        if (!isRemoteOnly) {
            // LogSink gets every message that passes the tag check, before minimumLevel is
            // applied, so it can hold lower-level messages that are then kept out of the monitor
            // and Android's Log.
            LogSink.append(level.getTag(), tag, message, null);
        }

        if (!FeatureFlags.FULL_LOGGING)
        {
            // With FULL_LOGGING on this check is skipped, so every level reaches the monitor and
            // Android's Log.
            if (Logger.minimumLevel.ordinal() > level.ordinal()) {
                return;
            }
        }

        if (notifyMonitor(level, tag, message, null))
        {
            return;
        }

        switch (level) {
            case DEBUG:
                Log.d(tag, messages[0] + message);
                break;

            case ERROR:
                Log.e(tag, messages[3] + message);
                break;

            case INFO:
                Log.i(tag, messages[5] + message);
                break;

            case VERBOSE:
                Log.v(tag, messages[1] + message);
                break;

            case WARNING:
                Log.w(tag, messages[2] + message);
                break;
        }
    }

    /**
     * Same pipeline as the five-argument log with the throwable carried along; here index 6
     * supplies the tag and indexes 7 to 11 supply the prefixes.
     */
    private static void log(ApptimizeOptions.LogLevel level,
                            boolean isTagged,
                            boolean isRemoteOnly,
                            String tag,
                            String message,
                            Throwable tr)
    {
        if (!FeatureFlags.FULL_LOGGING) {
            if (!isTagged) {
                return;
            }

            tag = messages[6];
        }

        // Trimming happens before LogSink, so the sink, the monitor and Android's Log all receive
        // the same trimmed copy; with FULL_LOGGING on the full throwable is passed through.
        if (DebugChecks.isInHookDispatch() && !FeatureFlags.FULL_LOGGING) {
            tr = trimStackTrace(tr);
        }

        if (!isRemoteOnly) {
            LogSink.append(level.getTag(), tag, message, tr);
        }

        if (!FeatureFlags.FULL_LOGGING) {
            if (Logger.minimumLevel.ordinal() > level.ordinal()) {
                return;
            }
        }

        if (notifyMonitor(level, tag, message, tr))
        {
            return;
        }

        switch (level) {
            case DEBUG:
                Log.d(tag, messages[10] + message, tr);
                break;

            case ERROR:
                Log.e(tag, messages[7] + message, tr);
                break;

            case INFO:
                Log.i(tag, messages[8] + message, tr);
                break;

            case VERBOSE:
                Log.v(tag, messages[9] + message, tr);
                break;

            case WARNING:
                Log.w(tag, messages[11] + message, tr);
                break;
        }
    }

    /**
     * Static initialisers run in textual order at class load, so this table is filled before any
     * log call indexes it; of its twelve entries, indexes 0 to 5 serve log without a throwable and
     * 6 to 11 serve log with one.
     */
    private static final String[] messages = new String[] {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // Stored strings are XOR-encoded with a repeating five-value key.
    private static String decode(String encoded)
    {
        // The output always has the same length as the input, and interning makes equal results
        // share one String instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
