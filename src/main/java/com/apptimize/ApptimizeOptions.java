/*
 * Mutable set of setup options with chained setters that return this. Defaults: no server URL or
 * device name, pairing on, developer mode not disabled, enabled and deferred.
 */
package com.apptimize;

// Setup options chosen by the app
public class ApptimizeOptions {
    public enum LogLevel {
        /**
         * Each level carries a one-letter tag; for example, WARNING gives W.
         */
        VERBOSE("V"), DEBUG("D"), INFO("I"), WARNING("W"), ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    private String serverUrl;
    private String deviceName;
    private boolean devicePairingEnabled = true;
    private boolean developerModeDisabled;
    private boolean enabled = true;
    private boolean deferred = true;

    // Base address of the metadata and results server
    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    /**
     * Stored as given; null means no name was chosen.
     */
    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public ApptimizeOptions setDevicePairingEnabled(boolean devicePairingEnabled) {
        this.devicePairingEnabled = devicePairingEnabled;
        return this;
    }

    /**
     * setup passes the negation of this flag to DebugChecks.initialize, so true turns developer
     * mode off there.
     */
    public ApptimizeOptions setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
        return this;
    }

    // Refreshes of the metadata run only while enabled
    public ApptimizeOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    // Pending metadata is applied once no activity is visible
    public ApptimizeOptions setDeferred(boolean deferred) {
        this.deferred = deferred;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
