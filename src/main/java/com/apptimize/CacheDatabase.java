/*
 * Caches data for one store type in an SQLite database: event records kept as JSON text with their
 * ids, a configuration row checked against its embedded id, and string key/value entries. storeFor
 * keeps one DataStore per StoreType in a static map, while each CacheDatabase instance opens the
 * file and hands out reader and writer objects to its callers. A reader is a ReadOnlyAccess only
 * once the instance is initialised, or while no init is pending and the file already exists on
 * disk; otherwise it is a NullDataSource. When the file is missing, a single DatabaseInitTask is
 * submitted to the executor, and the initScheduled and initialized flags coordinate that work. The
 * package-level read and write helpers all take an already opened SQLiteDatabase and log failures
 * instead of throwing, except on null arguments.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheDatabase extends SQLiteOpenHelper implements DatabaseProvider {
    // Obfuscated string table, decoded once at class load
    private static final String[] strings = new String[41];

    static {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
    }

    static final String logTag = CacheDatabase.class.getSimpleName();

    private Context context;
    private AtomicBoolean initScheduled = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private final ThreadPoolExecutor executor;

    private final String databaseName;

    /**
     * Shared by all instances and touched only inside the synchronized storeFor, so there is at
     * most one store per type.
     */
    private static Map<StoreType, DataStore> stores = new HashMap<StoreType, DataStore>();

    /**
     * Each character is XORed with one of five keys chosen by its index mod 5 (index 7 uses case
     * 2). The result is interned, so equal entries share one String.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The first call for a type creates the StoreManager. Later calls return that same store and
     * ignore the context and executor they pass.
     */
    public static synchronized DataStore storeFor(final Context context, StoreType type, ThreadPoolExecutor executor) {
        if (!stores.containsKey(type)) {
            DataStore store = new StoreManager(context, type, executor);
            stores.put(type, store);
        }

        return stores.get(type);
    }

    public CacheDatabase(Context context, StoreType type, ThreadPoolExecutor executor) {
        // The version passed to SQLiteOpenHelper is 6; raising it makes the helper call onUpgrade
        // on files created with a lower version.
        super(context, databaseNameFor(type), null, 6);

        // Cache the name of our database
        databaseName = databaseNameFor(type);

        this.context = context;
        this.executor = executor;
    }

    /**
     * Only SECONDARY maps to entry 11; every other type, null included, maps to entry 12.
     */
    private static String databaseNameFor(StoreType type) {
        if (type == StoreType.SECONDARY) {
            return strings[11];
        }
        return strings[12];
    }

    @Override
    public void recreate() {
        SQLiteDatabase db = getWritableDatabase();

        ApptimizeLogger.warning(logTag, strings[8] + databaseName);

        // Both statements run on the same writable handle before onCreate, so the rebuild happens
        // on one connection.
        db.execSQL(strings[10]);
        db.execSQL(strings[9]);

        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(strings[33]);
        db.execSQL(strings[34]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These five statements run on every upgrade, whatever the old version was.
        db.execSQL(strings[27]);
        db.execSQL(strings[25]);
        db.execSQL(strings[28]);
        db.execSQL(strings[24]);
        db.execSQL(strings[26]);

        // Runs only for old versions below 5: upgrading from 4 to 6 runs it, while upgrading from
        // 5 to 6 skips it.
        if (oldVersion < 5) {
            db.execSQL(strings[29]);
        }
        onCreate(db);
    }

    private void insertEvent(SQLiteDatabase database, EventRecord2 event) throws JSONException {
        // A null event fails before any values are built, and writeRecords does not catch this
        // exception.
        if (null == event) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put(strings[13], event.id);
        values.put(strings[15], event.toJson().toString());

        // insert returns -1 on failure; this is logged rather than thrown, so the caller goes on
        // to the next event.
        long result = database.insert(strings[16], null, values);
        if (-1 == result) {
            ApptimizeLogger.errorTagged(logTag, strings[14]);
        }
    }

    /**
     * Null and empty lists are only logged. A JSONException from one event is logged and the loop
     * continues with the rest.
     */
    final void writeRecords(SQLiteDatabase database, List<EventRecord2> events) {
        if (null == events) {
            ApptimizeLogger.warning(logTag, strings[6]);
        } else if (events.isEmpty()) {
            ApptimizeLogger.warning(logTag, strings[7]);
        } else {
            for (EventRecord2 event : events) {
                try {
                    insertEvent(database, event);
                } catch (JSONException e) {
                    ApptimizeLogger.error(logTag, strings[5], e);
                }
            }
        }
    }

    /**
     * The list must be non-null. An event whose id cannot be read is skipped with a log entry, and
     * the others are still inserted.
     */
    final void writeEvents(SQLiteDatabase database, List<JSONObject> events) {
        for (JSONObject event : events) {
            try {
                ContentValues values = new ContentValues();
                values.put(strings[13], EventRecord2.idOf(event));
                values.put(strings[15], event.toString());
                if (-1 == database.insert(strings[16], null, values)) {
                    ApptimizeLogger.errorTagged(logTag, strings[14]);
                }
            } catch (JSONException e) {
                ApptimizeLogger.error(logTag, strings[5], e);
            }
        }
    }

    final List<JSONObject> loadEvents(SQLiteDatabase database) {
        Cursor cursor = null;
        List<JSONObject> events = new ArrayList<JSONObject>();

        try {
            String[] selection_args = new String[] {};
            cursor = database.rawQuery(strings[31], selection_args);
            // A row whose text does not parse is logged and skipped, so the list can be shorter
            // than the row count.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                try {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    events.add(event);
                } catch (JSONException e) {
                    ApptimizeLogger.error(logTag, strings[32], e);
                }
            }
        } catch (Exception e) {
            // Any other failure keeps the events read so far; the method never returns null.
            ApptimizeLogger.error(logTag, strings[30], e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return events;
    }

    final int countEvents(SQLiteDatabase database) {
        Cursor cursor = null;
        int count = 0;

        try {
            String[] selection_args = new String[] {};
            cursor = database.rawQuery(strings[22], selection_args);
            // Only the first column of the first row is read; with no rows or on error the count
            // stays 0.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                count = cursor.getInt(0);
                break;
            }
        } catch (Exception e) {
            ApptimizeLogger.error(logTag, strings[23], e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return count;
    }

    final JSONObject loadConfig(SQLiteDatabase database) {
        Cursor cursor = null;
        JSONObject config = null;

        try {
            String[] args = new String[] {};
            cursor = database.rawQuery(strings[2], args);

            // Only the first row is used, with column 0 holding the stored id and column 1 the
            // JSON.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                JSONObject parsed = new JSONObject(cursor.getString(1));
                long configServerId = EventRecord2.idOf(parsed);
                long serverId = cursor.getLong(0);
                // A mismatch between the stored id and the JSON's own id is logged, but the parsed
                // config is still returned.
                if (configServerId != serverId) {
                    ApptimizeLogger.errorTagged(logTag, strings[1]);
                }
                config = parsed;
            }
        } catch (JSONException e) {
            ApptimizeLogger.error(logTag, strings[3], e);
        } catch (Exception e) {
            ApptimizeLogger.error(logTag, strings[0], e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // This is null when there are no rows or parsing fails.
        return config;
    }

    final void deleteEvents(SQLiteDatabase database, List<JSONObject> events) {
        StringBuilder serverIdList = new StringBuilder();

        // Builds the id list with the separator placed before every id after the first; ids 3, 7
        // and 9 become 3, separator, 7, separator, 9.
        for (int i = 0; i != events.size(); ++i) {
            try {
                long serverId = EventRecord2.idOf(events.get(i));
                if (0 != i) {
                    serverIdList.append(strings[35]);
                }
                serverIdList.append(serverId);
            } catch (JSONException ex) {
                ApptimizeLogger.error(logTag, strings[38], ex);
            }
        }

        int delete_count = database.delete(strings[40], strings[39] + serverIdList.toString() + "", new String[] {});

        // A difference between the number requested and the number of rows deleted (for example 3
        // events but 2 rows) is logged at debug level only.
        if (delete_count != events.size()) {
            ApptimizeLogger.debug(logTag, strings[37] + events.size() + strings[36] + delete_count);
        }
    }

    final void writeValue(SQLiteDatabase database, String key, String value) {
        // Null keys and values throw before the database is touched.
        if (null == key) {
            throw new NullPointerException();
        }

        if (null == value) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put("", key);
        values.put("", value);

        long result = database.insert(strings[20], null, values);
        if (-1 == result) {
            ApptimizeLogger.errorTagged(logTag, strings[21]);
        }
    }

    final void deleteValue(SQLiteDatabase database, String key) {
        if (null == key) {
            throw new NullPointerException();
        }

        // The key is bound as a statement argument instead of being joined into the SQL text.
        Object[] args = new Object[]{key};
        database.execSQL(strings[17], args);
    }

    final String readValue(SQLiteDatabase database, String key) {
        String value = null;

        Cursor cursor = null;

        try {
            String[] args = new String[] {key};
            cursor = database.rawQuery(strings[18], args);
            // Only the first match is read; null comes back when no row matches or the query
            // fails.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                value = cursor.getString(0);
                break;
            }
        } catch (Exception e) {
            ApptimizeLogger.error(logTag, strings[19] + key, e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * This shares the monitor with openReader. A pending init reports false even if the file
     * exists, so readers get a NullDataSource until the init finishes.
     */
    private synchronized boolean databaseExists() {
        if (initialized.get()) {
            return true;
        }
        if (initScheduled.get()) {
            return false;
        }

        File file = context.getDatabasePath(databaseName);
        return file.exists();
    }

    private void scheduleInit() {
        // compareAndSet lets only one concurrent caller submit the task, and once the instance is
        // initialised nothing is submitted.
        if (!initialized.get() && initScheduled.compareAndSet(false, true)) {
            // Don't schedule it more than once
            ApptimizeLogger.infoRemote(logTag, strings[4] + databaseName);

            executor.submit(new DatabaseInitTask(this));
        }
    }

    /**
     * Opens the writable database, creating the tables the first time it is called.
     */
    /* package */ final SQLiteDatabase openDatabase() {
        final SQLiteDatabase db = getWritableDatabase();

        // This runs onCreate once per instance, on top of whatever SQLiteOpenHelper ran when it
        // created the file. After the flag is set, databaseExists answers true without checking
        // the disk.
        if (!initialized.get()) {
            onCreate(db);
            initialized.set(true);
        }

        return db;
    }

    // A database that cannot be opened is read as empty and written nowhere, rather than failing the caller.
    @Override
    public synchronized DatabaseAccess openReader() {
        try {
            return openAccess();
        } catch (RuntimeException e) {
            ApptimizeLogger.error(logTag, "Cannot read database " + databaseName, e);
            return new NullDataSource(this);
        }
    }

    @Override
    public DatabaseHandle openWriter() {
        try {
            return openHandle();
        } catch (RuntimeException e) {
            ApptimizeLogger.error(logTag, "Cannot write database " + databaseName, e);
            return new NullDataSource(this);
        }
    }

    private DatabaseAccess openAccess() {
        // While the database is missing, callers read through a NullDataSource until the scheduled
        // init has run.
        if (!databaseExists()) {
            // The database doesn't exist yet, so schedule a task to create it
            scheduleInit();
            return new NullDataSource(this);
        }

        return new ReadOnlyAccess(this);
    }

    private DatabaseHandle openHandle() {
        return new DatabaseHandleImpl(this);
    }
}
