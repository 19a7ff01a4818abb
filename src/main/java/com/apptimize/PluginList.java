/*
 * Plugin list that keeps its experiment manager and starts with a DeviceCollector followed by a
 * NetworkMonitor.
 */
package com.apptimize;

import java.util.ArrayList;

class PluginList extends ArrayList<Plugin> {
    final ExperimentManager2 experimentManager;

    PluginList(ExperimentManager2 experimentManager) {
        this.experimentManager = experimentManager;

        add(new DeviceCollector());
        add(new NetworkMonitor());
    }
}
