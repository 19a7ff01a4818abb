package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

class StoreManager implements DataStore {
    private final Context context;
    private final StoreType type;
    private final ThreadPoolExecutor executor;
    private CacheDatabase database;

    StoreManager(Context context, StoreType type, ThreadPoolExecutor executor) {
        this.context = context;
        this.type = type;
        this.executor = executor;
    }

    @Override
    public synchronized DatabaseProvider getDatabase() {
        if (database == null) {
            database = new CacheDatabase(context, type, executor);
        }
        return database;
    }
}
