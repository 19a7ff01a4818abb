/*
 * Holds a list of Experiment objects; getExperiments returns that same list, so changes made
 * through it are seen by every holder.
 */
package com.apptimize;

import java.util.List;

// A container of binding records.
final class Experiments {
    private final List<Experiment> experiments;

    Experiments(List<Experiment> experiments) {
        this.experiments = experiments;
    }

    List<Experiment> getExperiments() {
        return experiments;
    }
}
