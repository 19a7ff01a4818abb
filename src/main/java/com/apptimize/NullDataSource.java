package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullDataSource implements DatabaseAccess {
    final CacheDatabase database;

    public NullDataSource(CacheDatabase database) {
        this.database = database;
    }

    @Override
    public void clear() {

    }

    @Override
    public void reset() {

    }

    @Override
    public String lookup(String testName) {
        return null;
    }

    @Override
    public List<JSONObject> getEntries() {
        return new ArrayList<>();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public JSONObject getJson() {
        return null;
    }
}
