/*
 * Opens reader or writer handles on one store, or recreates the store.
 */
package com.apptimize;

public interface DatabaseProvider {
    DatabaseAccess openReader();

    DatabaseHandle openWriter();

    void recreate();
}
