/*
 * DatabaseHandle that stores nothing. Writes, markSuccessful and close do nothing, and reads
 * return null, zero or an empty list whatever was written before.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullDataSource implements DatabaseHandle {
    final CacheDatabase database;

    public NullDataSource(CacheDatabase database) {
        this.database = database;
    }

    @Override
    public void markSuccessful() {

    }

    @Override
    public void close() {

    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public List<JSONObject> getEvents() {
        // Returns a fresh list on each call, so adding to it does not change later results.
        return new ArrayList<>();
    }

    @Override
    public int getEventCount() {
        return 0;
    }

    @Override
    public JSONObject getConfig() {
        return null;
    }

    @Override
    public void putValue(String key, String value) {
    }

    @Override
    public void removeValue(String key) {
    }

    @Override
    public void addRecords(List<EventRecord2> records) {
    }

    @Override
    public void addEvents(List<JSONObject> events) {
    }

    @Override
    public void removeEvents(List<JSONObject> events) {
    }
}
