/*
 * Write access to a store on top of the reads: it sets or removes keyed values and adds or removes
 * events.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface DatabaseHandle extends DatabaseAccess {
    void putValue(String key, String value);

    void removeValue(String key);

    void addRecords(List<EventRecord2> records);

    void addEvents(List<JSONObject> events);

    void removeEvents(List<JSONObject> events);
}
