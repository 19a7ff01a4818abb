/*
 * Each instance opens the cache database and begins a transaction in its constructor, and every
 * read passes that handle to CacheDatabase. Callers call markSuccessful before close to commit.
 * close ends the transaction and drops the handle, so one instance serves exactly one transaction.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * Database access that holds an open transaction and delegates reads to the cache database.
 */
public class ReadOnlyAccess implements DatabaseAccess {

    protected SQLiteDatabase database;

    final CacheDatabase cacheDatabase;

    public ReadOnlyAccess(CacheDatabase cacheDatabase)
    {
        this.cacheDatabase = cacheDatabase;

        database = cacheDatabase.openDatabase();

        database.beginTransaction();
    }

    @Override
    public void markSuccessful()
    {
        database.setTransactionSuccessful();
    }

    @Override
    public void close()
    {
        try
        {
            database.endTransaction();
        }
        finally
        {
            // The handle is cleared in finally, so it is dropped even if endTransaction throws.
            database = null;
        }
    }

    @Override
    public String getValue(String key)
    {
        return cacheDatabase.readValue(database, key);
    }

    @Override
    public List<JSONObject> getEvents()
    {
        return cacheDatabase.loadEvents(database);
    }

    @Override
    public int getEventCount()
    {
        return cacheDatabase.countEvents(database);
    }

    @Override
    public JSONObject getConfig()
    {
        return cacheDatabase.loadConfig(database);
    }
}
