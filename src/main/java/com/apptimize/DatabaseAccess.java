/*
 * Read access to one store: keyed values, stored events and the config. Callers mark success and
 * then close.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface DatabaseAccess {
    void markSuccessful();

    void close();

    String getValue(String key);

    List<JSONObject> getEvents();

    int getEventCount();

    JSONObject getConfig();
}
