package com.apptimize;

// Sections of the ConfigStore; keys are stored with their section's prefix, user attributes without one
enum KeyRegistry {
    ATTRIBUTES, BASE_ATTRIBUTES, PROPERTIES, ENROLLMENTS, USER_SETTINGS, USER_FLAGS, USER_PROPERTIES, USER_STATE;

    static final KeyRegistry INSTANCE = ATTRIBUTES;

    String prefix() {
        // ATTRIBUTES has no prefix; for example PROPERTIES stores "x" as "PROPERTIES:x".
        return this == ATTRIBUTES ? "" : name() + ":";
    }

    // The key without its section prefix, or null when it has none
    String getUnqualifiedKey(String key) {
        for (KeyRegistry type : values()) {
            // ATTRIBUTES is skipped, so a key with no section prefix yields null; a null key
            // throws.
            if (type != ATTRIBUTES && key.startsWith(type.prefix())) {
                return key.substring(type.prefix().length());
            }
        }
        return null;
    }
}
