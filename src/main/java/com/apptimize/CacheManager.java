/*
 * Decides whether remote-tagged logging is on for this app's label and process by combining a
 * stored entry and a fallback entry from CacheStore, a file in the app cache directory, and label
 * sets kept as JSON arrays in PreferenceStore. The constructor gathers all of these once and may
 * set cacheStatus, which also records the label in a stored set. Later, updateIds can switch
 * logging on from a server JSON object, and log() only forwards messages while enabled.
 * flushPending reports what the constructor found to telemetry, and writeCache/deleteCache manage
 * the same cache file the constructor read.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    /**
     * Table filled once by the static block; every key, prefix, message and charset name in the
     * class is taken from it by index.
     */
    private static final String[] strings;

    private final Context context;
    private String processName = "";
    private final boolean excluded;
    private final boolean hasServerConfig;
    private final File cacheFile;
    /**
     * Taken with consumeEntry in the constructor; flushPending reports it and then clears it, so
     * it is reported at most once per instance.
     */
    DatedValue cacheEntry = null;
    /**
     * Read with readEntry, not consumed; only its date is used, in the constructor's one-minute
     * comparison.
     */
    DatedValue fallbackEntry = null;
    /**
     * Stays null unless the constructor finds the cache file or one of two entry conditions; when
     * set, it is added to every logged line and reported by flushPending.
     */
    private String cacheStatus = null;
    /**
     * Read and written under the instance lock by isEnabled, setEnabled and updateIds; the
     * constructor sets it before the object is shared.
     */
    private boolean enabled = false;
    /**
     * True when the label was found in the stored set at startup or named by updateIds; it selects
     * the label-bearing prefix in log().
     */
    private boolean sentFlag = false;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // The output has the same length as the input, and each result is interned, so equal texts
        // share one String instance.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            // Each character is XOR-ed with a repeating five-value key.
            for (int n = 0; n < charArray.length; n++) {
                int key;
                // The key depends only on the character's position modulo 5; for example, position
                // 6 gives 6 % 5 = 1 and key 77.
                switch (n % 5) {
                    case 0: {
                        key = 65;
                        break;
                    }
                    case 1: {
                        key = 77;
                        break;
                    }
                    case 2: {
                        key = 17;
                        break;
                    }
                    case 3: {
                        key = 14;
                        break;
                    }
                    default: {
                        key = 102;
                        break;
                    }
                }
                charArray[n] = (char) (charArray[n] ^ key);
            }
            decoded[index] = new String(charArray).intern();
        }
        strings = decoded;
    }
    
    public CacheManager(final Context context, final Telemetry telemetry, final boolean resolveProcess, final boolean hasServerConfig) {
        final boolean flowGuard = Apptimize.flowGuard;
        enabled = false;
        sentFlag = false;
        this.context = context.getApplicationContext();
        this.hasServerConfig = hasServerConfig;
        // With neither server config nor process lookup, no stored state is read, cacheFile stays
        // null and logging starts enabled.
        if (!hasServerConfig && !resolveProcess) {
            cacheFile = null;
            excluded = false;
            cacheStatus = null;
            sentFlag = false;
            enabled = true;
            return;
        }
        // Below API 19 the same shortcut applies, after logging a message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            excluded = false;
            cacheStatus = null;
            sentFlag = false;
            enabled = true;
            Apptimize.logMessage(CacheManager.strings[31]);
            return;
        }
        // Finds this process's name by matching its pid among the running processes; any
        // exception, such as a null list, leaves processName empty, so the key and file names use
        // their process-less forms.
        if (resolveProcess) {
            try {
                final int pid = android.os.Process.myPid();
                final List<ActivityManager.RunningAppProcessInfo> processes =
                        ((ActivityManager) context.getSystemService(CacheManager.strings[34])).getRunningAppProcesses();
                for (final ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        processName = info.processName;
                        if (!flowGuard) {
                            break;
                        }
                    }
                    if (flowGuard) {
                        break;
                    }
                }
            }
            catch (Exception ex) {}
        }
        // Uses consumeEntry for the main entry and readEntry for the fallback below, so the two
        // stores are accessed differently.
        cacheEntry = CacheStore.consumeEntry(context, telemetry, this.cacheKeyName());
        if (cacheEntry != null) {
            Logger.debugRemote(CacheManager.TAG, CacheManager.strings[32] + cacheEntry.getDate().getTime() + " " + cacheEntry.getDate() + CacheManager.strings[38] + cacheEntry.getValue());
        }
        fallbackEntry = CacheStore.readEntry(context, telemetry, this.fallbackKeyName());
        if (fallbackEntry != null) {
            Logger.debugRemote(CacheManager.TAG, CacheManager.strings[33] + fallbackEntry.getDate().getTime() + " " + fallbackEntry.getDate());
        }
        // Disk reads are permitted on this thread only for the file lookup, and the previous
        // policy is restored in finally even if reading throws.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), this.cacheFileName());
            cacheStatus = this.readCacheFile();
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        // File content becomes the status; the label is recorded and the file deleted, so the same
        // file does not set a status again on the next start.
        if (cacheStatus != null) {
            this.recordDevice();
            cacheFile.delete();
        }
        // Only the first element of the split entry value is compared; a match replaces any status
        // taken from the file.
        if (cacheEntry != null && cacheEntry.getValue() != null && cacheEntry.getValue().length() > 0) {
            final String[] parts = cacheEntry.getValue().split("");
            if (parts.length > 0 && parts[0].equals(CacheManager.strings[36])) {
                cacheStatus = CacheManager.strings[29];
                this.recordDevice();
            }
        }
        // The stored entry is less than a minute newer than the fallback entry.
        if (cacheStatus == null && cacheEntry != null && fallbackEntry != null && cacheEntry.getDate().getTime() < fallbackEntry.getDate().getTime() + 60000L) {
            cacheStatus = CacheManager.strings[28];
            this.recordDevice();
        }
        // Both sets are matched against the same label, so a label stored in the second set starts
        // with logging already enabled and sentFlag set.
        final Set<String> excludedSet = readStoredSet(CacheManager.strings[27]);
        excluded = excludedSet.contains(ApptimizeUtils.getLabel());
        Logger.debugRemote(CacheManager.TAG, CacheManager.strings[37] + excluded + CacheManager.strings[35] + excludedSet);
        sentFlag = readStoredSet(CacheManager.strings[30]).contains(ApptimizeUtils.getLabel());
        enabled = sentFlag;
    }
    
    /**
     * Returns the first token of the file read with the charset and delimiter from the table, or
     * null when the file is absent, empty or unreadable; the error is logged and the scanner is
     * always closed.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        String content = null;
        try {
            scanner = new Scanner(this.cacheFile, CacheManager.strings[12]);
            content = scanner.useDelimiter(CacheManager.strings[11]).next();
        }
        catch (Exception ex) {
            Logger.debugRemote(CacheManager.TAG, CacheManager.strings[13] + ApptimizeUtils.stackTraceToString(ex));
        }
        finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return content;
    }
    
    /**
     * Logs the current status, reads the set under one key, adds the label and stores the set as a
     * JSON array under another key; because it is a set, a label already present is stored only
     * once.
     */
    private void recordDevice() {
        final String label = ApptimizeUtils.getLabel();
        Logger.warningTagged(CacheManager.TAG, CacheManager.strings[6] + cacheStatus);
        final Set<String> storedSet = readStoredSet(CacheManager.strings[7]);
        storedSet.add(label);
        this.storeValue(CacheManager.strings[8], new JSONArray(storedSet).toString());
    }
    
    /**
     * The second ID set is stored first; the finally block still checks the label if storing
     * throws. When the label is in the first set, enabled and sentFlag are set under the lock, and
     * onLoggingEnabled runs outside it only on a false-to-true change, so repeated calls notify
     * once.
     */
    public void updateIds(final JSONObject jsonObject) {
        final Set<String> idSet = readIdSet(jsonObject, CacheManager.strings[19]);
        try {
            final Set<String> otherIdSet = readIdSet(jsonObject, CacheManager.strings[20]);
            this.storeValue(CacheManager.strings[21], new JSONArray(otherIdSet).toString());
        }
        finally {
            if (idSet.contains(ApptimizeUtils.getLabel())) {
                boolean newlyEnabled = true;
                synchronized (this) {
                    if (this.enabled) {
                        newlyEnabled = false;
                    }
                    this.enabled = true;
                    this.sentFlag = true;
                }
                if (newlyEnabled) {
                    Apptimize.onLoggingEnabled();
                }
            }
        }
    }
    
    /**
     * A non-empty process name is included, so each process of the app reads and writes its own
     * cache file.
     */
    private String cacheFileName() {
        String s;
        if (this.processName.equals("")) {
            s = CacheManager.strings[39] + ApptimizeUtils.getLabel();
        }
        else {
            s = CacheManager.strings[40] + this.processName + "" + ApptimizeUtils.getLabel();
        }
        return s;
    }
    
    /**
     * Key for the consumed entry, separated per process in the same way as the file name.
     */
    private String cacheKeyName() {
        String s;
        if (this.processName.equals("")) {
            s = CacheManager.strings[22];
        }
        else {
            s = CacheManager.strings[23] + this.processName;
        }
        return s;
    }
    
    private String fileKeyName() {
        return CacheManager.strings[26];
    }
    
    /**
     * Key for the fallback entry; an empty process name gives a fixed key.
     */
    private String fallbackKeyName() {
        String s;
        if (this.processName.equals("")) {
            s = CacheManager.strings[42];
        }
        else {
            s = CacheManager.strings[41] + this.processName;
        }
        return s;
    }
    
    public synchronized boolean isEnabled() {
        return this.enabled;
    }
    
    public String getCachePath(final Context context) {
        return CacheStore.getFile(context, this.cacheKeyName()).getAbsolutePath();
    }
    
    /**
     * FeatureFlags.useStatusDir decides whether the file sits in the external files directory or
     * in CacheStore's location.
     */
    public String getStoragePath(final Context context) {
        File file;
        if (FeatureFlags.useStatusDir) {
            file = new File(ApptimizeStatus.getExternalFilesDirectory(context), this.fileKeyName());
        }
        else {
            file = CacheStore.getFile(context, this.fileKeyName());
        }
        return file.getAbsolutePath();
    }
    
    public synchronized void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Returns false and logs nothing while disabled; otherwise it builds prefix, optional status
     * and message into one line, logs it at the requested level and returns true.
     */
    public boolean log(final ApptimizeOptions.LogLevel logLevel, final String tag, final String message) {
        final boolean flowGuard = Apptimize.flowGuard;
        if (!this.isEnabled()) {
            return false;
        }
        String prefix;
        choosePrefix: {
            if (this.sentFlag) {
                prefix = CacheManager.strings[5] + ApptimizeUtils.getLabel() + CacheManager.strings[0];
                if (!flowGuard) {
                    break choosePrefix;
                }
            }
            if (this.hasServerConfig) {
                prefix = CacheManager.strings[2];
                if (flowGuard) {
                    prefix = CacheManager.strings[3];
                }
            }
            else {
                prefix = CacheManager.strings[3];
            }
        }
        // Adds the status fragment only when the constructor set a status.
        final String status = this.cacheStatus != null ? CacheManager.strings[1] + this.cacheStatus + "" : "";
        final String text = prefix + status + CacheManager.strings[4] + message;
        // Each level logs once; with the flow flag set it falls through to the next level.
        switch (logLevel) {
            case VERBOSE: {
                Logger.verboseTaggedRemote(tag, text);
                if (!flowGuard) {
                    return true;
                }
            }
            case DEBUG: {
                Logger.debugTaggedRemote(tag, text);
                if (!flowGuard) {
                    return true;
                }
            }
            case INFO: {
                Logger.infoTaggedRemote(tag, text);
                if (!flowGuard) {
                    return true;
                }
            }
            case WARNING: {
                Logger.warningTaggedRemote(tag, text);
                if (!flowGuard) {
                    return true;
                }
            }
            case ERROR: {
                Logger.errorTaggedRemote(tag, text);
                return true;
            }
            // A level not listed is not logged but still returns true.
            default: {
                return true;
            }
        }
    }
    
    /**
     * Returns true only when the write, flush and close all succeed; a failed close returns false
     * from finally even after a successful write. The lock orders this with deleteCache on the
     * same file.
     */
    public synchronized boolean writeCache(final String content) {
        // Disk writes are permitted temporarily, and the outer finally restores the previous
        // policy on every return path.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream fileOutputStream = null;
            boolean written;
            try {
                fileOutputStream = new FileOutputStream(cacheFile);
                final byte[] bytes = content.getBytes(CacheManager.strings[15]);
                fileOutputStream.write(bytes, 0, bytes.length);
                fileOutputStream.flush();
                written = true;
            }
            catch (IOException ex) {
                written = false;
            }
            finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    }
                    catch (IOException ex) {
                        return false;
                    }
                }
            }
            return written;
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }
    
    public synchronized void deleteCache() {
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            this.cacheFile.delete();
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }
    
    /**
     * True only when the label is not excluded and logging has not been enabled yet.
     */
    public synchronized boolean isReady() {
        return !this.excluded && !this.enabled;
    }
    
    /**
     * A missing key gives an empty set; malformed JSON is logged and yields the entries collected
     * so far. For example, the stored value ["a","a","b"] becomes {a, b}.
     */
    private synchronized Set<String> readStoredSet(final String key) {
        final boolean flowGuard = Apptimize.flowGuard;
        final Set<String> set = new HashSet<String>();
        final String stored = PreferenceStore.getInstance().getString(this.context, key, null);
        if (stored != null) {
            try {
                final JSONArray jsonArray = new JSONArray(stored);
                int n = 0;
                do {
                    if (n == jsonArray.length()) {
                        return set;
                    }
                    set.add(jsonArray.getString(n));
                    ++n;
                } while (!flowGuard);
            }
            catch (JSONException ex) {
                Logger.errorWithThrowable(CacheManager.TAG, CacheManager.strings[14], ex);
            }
        }
        return set;
    }
    
    private synchronized void storeValue(final String key, final String value) {
        PreferenceStore.getInstance().setString(this.context, key, value);
    }
    
    /**
     * A missing or non-array value yields no listed IDs, and entries that fail getString are
     * logged and skipped. The boolean flag adds the label even when it is not listed.
     */
    private static Set<String> readIdSet(final JSONObject jsonObject, final String key) {
        final boolean flowGuard = Apptimize.flowGuard;
        final Set<String> set = new HashSet<String>();
        final JSONArray optJSONArray = jsonObject.optJSONArray(key);
        if (optJSONArray != null) {
            int n = 0;
            do {
                if (n == optJSONArray.length()) {
                    break;
                }
                try {
                    set.add(optJSONArray.getString(n));
                }
                catch (JSONException ex) {
                    Logger.errorWithThrowable(CacheManager.TAG, CacheManager.strings[10], ex);
                }
                ++n;
            } while (!flowGuard);
        }
        if (jsonObject.optBoolean(CacheManager.strings[9])) {
            set.add(ApptimizeUtils.getLabel());
        }
        return set;
    }
    
    /**
     * Logs the entry event with its value only when the value is non-empty, then clears the entry
     * so a second call does not repeat it.
     */
    public void flushPending(final Telemetry telemetry) {
        if (this.cacheEntry != null) {
            final HashMap<String, String> entryParams = new HashMap<String, String>();
            if (this.cacheEntry.getValue() != null && this.cacheEntry.getValue().length() > 0) {
                entryParams.put(CacheManager.strings[25], this.cacheEntry.getValue());
            }
            telemetry.getEventLog().logEventWithParams(EventType.ENTRY_FOUND, entryParams);
            this.cacheEntry = null;
        }
        if (this.cacheStatus != null && this.cacheStatus.length() != 0) {
            final Map<String, String> statusParams = new HashMap<String, String>();
            statusParams.put(CacheManager.strings[24], this.cacheStatus);
            telemetry.getEventLog().logEventWithParams(EventType.STATUS_REPORTED, statusParams);
            // With the flow flag unset, the status event replaces the excluded event, so excluded
            // is reported only when no status exists.
            if (!Apptimize.flowGuard) {
                return;
            }
        }
        if (this.excluded) {
            telemetry.getEventLog().logEvent(EventType.STATUS_REPORTED);
        }
    }
    
    /**
     * Passes every file in CacheStore's directory whose name starts with one of three prefixes to
     * consumeEntry; a null listing, such as for an unreadable directory, does nothing.
     */
    public static void cleanupCacheFiles(final Context context, final Telemetry telemetry) {
        final boolean flowGuard = Apptimize.flowGuard;
        final File[] listFiles = CacheStore.getCacheDirectory(context).listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (final File file : listFiles) {
                if (file.getName().startsWith(CacheManager.strings[16]) || file.getName().startsWith(CacheManager.strings[17]) || file.getName().startsWith(CacheManager.strings[18])) {
                    CacheStore.consumeEntry(context, telemetry, file.getName());
                }
                if (flowGuard) {
                    break;
                }
            }
        }
    }
}
