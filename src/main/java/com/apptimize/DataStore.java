package com.apptimize;

// One named SQLite store. load/save keep the session record stored in it.
interface DataStore {
    String SESSION_KEY = "session";

    DatabaseProvider getDatabase();

    // the stored session record (JSON text), or null
    default String load() {
        // The reader is closed on every path, including when getValue throws.
        DatabaseAccess reader = getDatabase().openReader();
        try {
            String value = reader.getValue(SESSION_KEY);
            // Success is marked only after the read returned without throwing.
            reader.markSuccessful();
            return value;
        } finally {
            reader.close();
        }
    }

    default void save(String value) {
        DatabaseHandle writer = getDatabase().openWriter();
        try {
            // A null value removes the record, so load returns null afterwards.
            if (value == null) {
                writer.removeValue(SESSION_KEY);
            } else {
                writer.putValue(SESSION_KEY, value);
            }
            // Reached only if the put or remove did not throw. close runs either way.
            writer.markSuccessful();
        } finally {
            writer.close();
        }
    }
}
