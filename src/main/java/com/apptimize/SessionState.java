/*
 * Keeps one session in memory and mirrors it to a DataStore as JSON text: refresh replaces the
 * in-memory session from the store, and commit writes it to the store. Every method locks on this
 * object.
 */
package com.apptimize;

import android.os.StrictMode;

import org.json.JSONException;
import org.json.JSONObject;

// A SessionRecord kept in one DataStore; setSession writes it through, refresh reloads it.
class SessionState {
    private final DataStore store;
    private final ApptimizeConfig config;
    private SessionRecord session;

    SessionState(DataStore store, ApptimizeConfig config, boolean load) {
        this.store = store;
        this.config = config;
        // Without load, the session stays null until refresh or setSession is called.
        if (load) {
            refresh();
        }
    }

    synchronized SessionRecord getSession() {
        return session;
    }

    synchronized void setSession(SessionRecord session) {
        this.session = session;
        commit();
    }

    synchronized void refresh() {
        // Disk reads are allowed only for this call; finally restores the thread's earlier policy.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            String stored = store.load();
            // A missing stored value and an unreadable one both leave the session null.
            session = stored == null ? null : SessionRecord.fromJson(new JSONObject(stored), config);
        } catch (JSONException e) {
            Logger.warningTaggedWithThrowable(ExperimentManager.TAG, "Unreadable stored session", e);
            session = null;
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    synchronized void commit() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            // A null session is saved as null; on a JSON error the in-memory session is kept and
            // the store is left unchanged.
            store.save(session == null ? null : session.toJson().toString());
        } catch (JSONException e) {
            Logger.warningTaggedWithThrowable(ExperimentManager.TAG, "Cannot store the session", e);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
