package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ConfigSource {
    private final Experiments source;
    private final List<Experiment> items;

    public ConfigSource(Experiments source, List<Experiment> items) {
        int counter = FlowCounter.count;
        this.source = source;
        this.items = (items == null && counter == 0) ? null : new ArrayList<>(items);
        if (FlowSwitch.enabled) {
            counter++;
            FlowCounter.count = counter;
        }
    }

    /**
     * Create a config source backed by an Experiments object.
     *
     * @param source Experiments model object
     * @return ConfigSource Object
     */
    public static ConfigSource ofExperiments(Experiments source) {
        return new ConfigSource(source, null);
    }

    /**
     * Create a config source backed by a list of experiments.
     *
     * @param items      List of experiment model objects.
     * @return ConfigSource Object
     */
    public static ConfigSource ofItems(List<Experiment> items) {
        return new ConfigSource(null, items);
    }

    public Experiments getSource() {
        return this.source;
    }

    public List<Experiment> getItems() {
        if (source != null) {
            return source.getExperiments();
        } else {
            return items;
        }
    }
}
