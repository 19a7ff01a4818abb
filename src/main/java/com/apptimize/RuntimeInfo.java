/*
 * Holds one runtime config, plus a static slot for the current one; setCurrent swaps the whole
 * object rather than changing its fields.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The runtime config taken from the current metadata: enabled event types, plugins and URL templates.
final class RuntimeInfo {
    /**
     * Until the first setCurrent, the enabled event types are null and the other collections are
     * empty. volatile makes a swap visible to readers on other threads.
     */
    private static volatile RuntimeInfo current = new RuntimeInfo(null, Collections.<String>emptyList(), Collections.<String, String>emptyMap());

    private final Set<ExperimentType> enabledEventTypes;
    private final List<String> pluginNames;
    private final Map<String, String> urlTemplates;

    RuntimeInfo(Set<ExperimentType> enabledEventTypes, List<String> pluginNames, Map<String, String> urlTemplates) {
        this.enabledEventTypes = enabledEventTypes;
        this.pluginNames = pluginNames;
        this.urlTemplates = urlTemplates;
    }

    static RuntimeInfo current() {
        return current;
    }

    static void setCurrent(RuntimeInfo info) {
        current = info;
    }

    Set<ExperimentType> getEnabledEventTypes() {
        // Returned as held, which is null for the initial config.
        return enabledEventTypes;
    }

    List<String> getPluginNames() {
        return pluginNames;
    }

    Map<String, String> getUrlTemplates() {
        return urlTemplates;
    }
}
