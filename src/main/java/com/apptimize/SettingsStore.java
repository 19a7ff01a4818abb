/*
 * Keeps a list of settings, each a parser plus a callback that names its key, and moves their
 * values between the callbacks and a key-value database. loadAll reads every key in one reader
 * transaction, then parses each value and hands it to its callback; saveAll snapshots the
 * callbacks' values under the shared lock and writes them in one writer transaction, removing keys
 * whose value is null or cleared. scheduleFlush defers saving through a throttled scheduler built
 * from the config, and disable turns loadAll and saveAll into no-ops.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    public static StringParser<JSONObject> jsonObjectCodec = new JsonStringParser();
    public static StringParser<JSONArray> jsonArrayCodec = new JsonArrayParser();
    public static StringParser<Long> longCodec = new LongParser();

    private final String tag = SettingsStore.class.getSimpleName();
    private final DataStore storage;
    private final ThrottledScheduler saveScheduler;
    private List<SettingEntry<?>> entries = new ArrayList<>();
    private ApptimizeConfig config;
    private final LifecycleListener lock;
    private boolean disabled = false;

    public SettingsStore(LifecycleListener lock, DataStore storage, ApptimizeConfig config) {
        this.lock = lock;
        this.storage = storage;
        this.config = config;

        saveScheduler = config.getSchedulerFactory().createThrottled(new SaveSettingsTask(this));
    }

    /**
     * Entries keep registration order; registering the same key twice adds two entries that both
     * read and write that key.
     */
    public <T> void register(StringParser<T> parser, ValueCallback<T> callback) {
        SettingEntry entry = new SettingEntry(null);
        entry.parser = parser;
        entry.callback = callback;
        entries.add(entry);
    }

    public void loadAll() {
        int guard = LoopGuard.level;
        if (disabled) {
            return;
        }

        final Map<String, String> dataMap = new HashMap<>();

        // Do read from disk
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        // allowThreadDiskWrites also permits disk reads on this thread and returns the previous
        // policy, which the finally block restores even if the read throws.
        try {
            DatabaseAccess dbRead = storage.getDatabase().openReader();
            try {
                // Read all values at once
                for (SettingEntry<?> entry : entries) {
                    String value = dbRead.getValue(entry.callback.getKey());
                    dataMap.put(entry.callback.getKey(), value);
                    if (guard != 0) {
                        break;
                    }
                }

                dbRead.markSuccessful();
            }
            finally {
                dbRead.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(policy);
        }

        // Now update fields to new settings
        for (SettingEntry<?> entry : entries) {
            // Values are applied only after the reader is closed, so callbacks do not run while
            // the database is open.
            applyValue(dataMap.get(entry.callback.getKey()), entry);
            if (guard != 0) {
                break;
            }
        }
    }

    private <T> void applyValue(String value, SettingEntry<T> entry)
    {
        try {
            T struct = null;
            // A null value skips parsing and reaches the callback as null.
            if (value != null) {
                struct = entry.parser.parse(value);
            }

            entry.callback.onValue(struct);
        } catch (JSONException e) {
            ApptimizeLogger.warningWithThrowable(tag, STRINGS[2] + entry.callback.getKey(), e);
        } catch (NumberFormatException e) {
            ApptimizeLogger.warningWithThrowable(tag, STRINGS[1] + entry.callback.getKey(), e);
        }
    }

    final void saveAll()
    throws JSONException
    {
        int guard = LoopGuard.level;
        if (disabled || !config.getStorageSettings().isPersistenceEnabled()) {
            return;
        }

        // Collect the values to write while holding the lock
        final HashMap<String, String> dataMap = new HashMap<>();
        synchronized (lock) {
            for (SettingEntry<?> entry : entries) {
                // A cleared setting maps to null, which the write loop turns into a removal of the
                // key.
                if (entry.callback.isCleared()) {
                    dataMap.put(entry.callback.getKey(), null);
                } else {
                    try {
                        Object value = entry.callback.getValue();
                        // toString supplies the stored text, e.g. a JSONObject is saved as its
                        // JSON string.
                        dataMap.put(entry.callback.getKey(), value != null ? value.toString() : null);
                    } catch (JSONException json) {
                        ApptimizeLogger.warningWithThrowable(tag, STRINGS[0] + entry.callback.getKey(), json);
                        // Report the failure as an event
                        config.getEventDispatcher().dispatch(Events.SETTING_ENCODE_FAILED, new SettingEncodeFailure(this, entry, json));
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
        }

        // Disk work happens outside the synchronized block, so the lock is held only while values
        // are collected.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            DatabaseHandle handle = storage.getDatabase().openWriter();
            try {
                // Write all values at once
                for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                    if (entry.getValue() != null) {
                        handle.putValue(entry.getKey(), entry.getValue());
                    } else {
                        handle.removeValue(entry.getKey());
                    }
                    if (guard != 0) {
                        break;
                    }
                }

                handle.markSuccessful();
                // Called only after the writes are marked successful; an exception from the write
                // loop skips it.
                lock.onSettingsSaved();
            }
            finally
            {
                handle.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(policy);
        }

    }

    public void removeKey(String key) {
        // Writes at once without checking disabled; only the persistence setting gates it.
        if (config.getStorageSettings().isPersistenceEnabled()) {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                DatabaseHandle handle = storage.getDatabase().openWriter();
                try {
                    handle.removeValue(key);
                    handle.markSuccessful();
                } finally {
                    handle.close();
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        }
    }

    public void scheduleFlush(long delay) {
        if (config.getStorageSettings().isPersistenceEnabled()) {
            // The throttled scheduler runs SaveSettingsTask after the delay; with persistence off
            // nothing is scheduled.
            saveScheduler.scheduleDelayed(delay);
        }
    }

    public void scheduleFlush() {
        // Uses a default delay of 2000.
        scheduleFlush(2000);
    }

    public void disable() {
        disabled = true;
    }

    // Strings are stored XOR-masked and unmasked on class load
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Masks cycle every five characters and indexes 3 and 4 share mask 20, e.g. index 9
            // gives 9 % 5 = 4 and mask 20.
            switch (i % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 93;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
