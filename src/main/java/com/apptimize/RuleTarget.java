package com.apptimize;

// A rule that points at a whole experiment
class RuleTarget implements Rule {
    /**
     * The rule applies to this record as a whole.
     */
    private final ExperimentRecord experimentRecord;

    RuleTarget(ExperimentRecord experimentRecord) {
        this.experimentRecord = experimentRecord;
    }

    ExperimentRecord getExperimentRecord() {
        return experimentRecord;
    }
}
