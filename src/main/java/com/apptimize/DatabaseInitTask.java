/*
 * Opens the cache database. If that throws an SQLiteException, it logs the error, recreates the
 * database and opens it once more; a second failure propagates to the caller.
 */
package com.apptimize;

import android.database.sqlite.SQLiteException;

class DatabaseInitTask implements Runnable {
    private final CacheDatabase database;

    DatabaseInitTask(CacheDatabase database) {
        this.database = database;
    }

    @Override
    public void run() {
        try {
            database.openDatabase();
        } catch (SQLiteException e) {
            Logger.errorWithThrowable(CacheDatabase.logTag, "Opening the database failed; recreating it", e);
            database.recreate();
            database.openDatabase();
        }
    }
}
