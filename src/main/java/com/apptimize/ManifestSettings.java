/*
 * Reads two device-pairing switches from manifest properties; a null manifest counts as unset for
 * both.
 */
package com.apptimize;

import java.util.Properties;

final class ManifestSettings {
    private ManifestSettings() {
    }

    static Boolean devicePairingEnabled(Properties manifest) {
        String value = manifest == null ? null : manifest.getProperty("devicePairingEnabled");
        // Three-state result: null when the property is absent, otherwise true only for a trimmed
        // "true" in any letter case.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    static boolean skipDevicePairing(Properties manifest) {
        // An absent property defaults to "", which parses as false.
        return manifest != null && Boolean.parseBoolean(manifest.getProperty("skipDevicePairing", "").trim());
    }
}
