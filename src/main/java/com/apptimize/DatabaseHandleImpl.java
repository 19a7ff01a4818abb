/*
 * Adds writes to the cache-database handle. Each method passes the SQLiteDatabase opened by
 * ReadOnlyAccess to CacheDatabase, so writes share the transaction begun there. They commit only
 * if markSuccessful is called before close.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Adds write operations to ReadOnlyAccess, run within the same transaction.
 */
public class DatabaseHandleImpl extends ReadOnlyAccess implements DatabaseHandle {
    
    /**
     * The superclass constructor opens the database and begins the transaction.
     */
    public DatabaseHandleImpl(CacheDatabase cacheDatabase) {

        super(cacheDatabase);
    }
    
    @Override
    public void putValue(String key, String val)
    {
        cacheDatabase.writeValue(database, key, val);
    }

    @Override
    public void removeValue(String key)
    {
        cacheDatabase.deleteValue(database, key);
    }

    @Override
    public void addRecords(List<EventRecord2> records)
    {
        cacheDatabase.writeRecords(database, records);
    }

    @Override
    public void addEvents(List<JSONObject> objects)
    {
        cacheDatabase.writeEvents(database, objects);
    }

    @Override
    public void removeEvents(List<JSONObject> objects)
    {
        cacheDatabase.deleteEvents(database, objects);
    }
}
