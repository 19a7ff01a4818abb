/*
 * Process-wide singleton that reads and writes typed SharedPreferences values. Each typed getter
 * and setter is synchronized and runs a task through runGuarded, which holds a StorageLock around
 * it; the lock starts in memory and initStorage swaps in a file-based one. Readers write into an
 * AtomicReference seeded with the default, so the default is returned when the task cannot run.
 * Setters and flushPending wrap an editor in a PreferenceEditTask through runWhenReady.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    private static final String TAG = PreferenceStore.class.getSimpleName();
    private ApptimizeConfig config = null;
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * init only fills this when empty, so if getInstance runs first it creates an instance with a
     * null config and a later init leaves it in place.
     */
    private static PreferenceStore instance = null;

    public static void init(ApptimizeConfig config) {
        if(instance == null) {
            instance = new PreferenceStore(config);
        }
    }

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore(null);
        }
        return instance;
    }

    private StorageLock storageLock;

    private PreferenceStore(ApptimizeConfig config) {
        this.config = config;
        // Guards tasks only within this process until initStorage replaces it with a lock backed
        // by a file.
        storageLock = new InMemoryStorageLock();
    }

    final SharedPreferences getPreferences(Context context) {
        // allowThreadDiskReads returns the previous policy, which finally restores, so the
        // relaxation covers only this lookup. The preferences name is a prefix plus the package
        // name, opened with MODE_MULTI_PROCESS.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(strings[2] + context.getPackageName(), Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized boolean getBoolean(Context context, final String key, final boolean defaultValue) {
        // The task is built with the application context rather than whatever context the caller
        // passed.
        context = context.getApplicationContext();
        // Preloaded with the default so that, if acquiring the lock throws and the reader never
        // runs, the default is what gets returned.
        final AtomicReference<Boolean> result = new AtomicReference<>(defaultValue);
        runGuarded(new BooleanPreferenceReader(this, result, context, key, defaultValue));
        return result.get();
    }

    public synchronized void setBoolean(Context context, final String key, final boolean value) {
        context = context.getApplicationContext();
        // Writes go through runWhenReady, which wraps the writer in a PreferenceEditTask under the
        // same lock as reads.
        runWhenReady(context, new BooleanPreferenceWriter(this, key, value));
    }

    public synchronized long getLong(Context context, final String key, final long defaultValue) {
        context = context.getApplicationContext();
        final AtomicReference<Long> result = new AtomicReference<>(defaultValue);
        runGuarded(new LongPreferenceReader(this, result, context, key, defaultValue));
        return result.get();
    }

    public synchronized void setLong(Context context, final String key, final long value) {
        context = context.getApplicationContext();
        runWhenReady(context, new LongPreferenceWriter(this, key, value));
    }

    public synchronized String getString(Context context, final String key, final String defaultValue) {
        context = context.getApplicationContext();
        final AtomicReference<String> result = new AtomicReference<>(defaultValue);
        runGuarded(new StringPreferenceReader(this, result, context, key, defaultValue));
        return result.get();
    }

    public synchronized void setString(Context context, final String key, final String value) {
        context = context.getApplicationContext();
        runWhenReady(context, new StringPrefWriter(this, key, value));
    }

    public synchronized Date getDate(Context context, final String key, final Date defaultValue) {
        context = context.getApplicationContext();
        final AtomicReference<Date> result = new AtomicReference<>(defaultValue);
        runGuarded(new DatePreferenceReader(this, context, key, result, defaultValue));
        return result.get();
    }

    public synchronized void setDate(Context context, final String key, final Date value) {
        context = context.getApplicationContext();
        runWhenReady(context, new DatePreferenceWriter(this, key, value));
    }

    /**
     * The put methods only delegate to the matching set method and share its locking.
     */
    public void putBoolean(Context context, String key, boolean value) {
        setBoolean(context, key, value);
    }

    public void putString(Context context, String key, String value) {
        setString(context, key, value);
    }

    public void putDate(Context context, String key, Date value) {
        setDate(context, key, value);
    }

    public synchronized void runWhenReady(Context context, final PreferenceEditor task) {
        context = context.getApplicationContext();
        // Converting again is harmless for callers that already passed the application context,
        // such as the setters.
        runGuarded(new PreferenceEditTask(this, context, task));
    }

    public synchronized void flushPending(Context context) {
        final Context app = context.getApplicationContext();
        // Runs a FlushPendingEditor through the same locked edit path as the setters.
        runWhenReady(app, new FlushPendingEditor(this));
    }

    public synchronized void initStorage(Context context) {
        // Creating the lock may touch the files directory, so disk writes are allowed for this
        // call and the previous policy is restored in finally.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            storageLock = new FileStorageLock(new File(context.getFilesDir(), strings[0]));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Release sits in finally so the lock is freed even when the task throws. An IOException from
     * acquire or release is logged and swallowed, so callers see no error; a failed acquire skips
     * the task entirely.
     */
    private void runGuarded(BaseTask task) {
        try {
            storageLock.acquire();
            try {
                task.run();
            } finally {
                storageLock.release();
            }
        } catch (IOException e) {
            ApptimizeLogger.errorWithThrowable(TAG, strings[1], e);
        }
    }

    // Strings are stored XOR-masked with a five-step key.
    private static String decode(String encoded) {
        // XORs each char with the mask chosen by its index mod 5 and interns the result; the masks
        // differ from those in the other classes.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 17;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
