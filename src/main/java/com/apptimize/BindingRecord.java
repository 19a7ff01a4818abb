/*
 * An event record that lists bindings. The builder takes a list of experiments, and populateJson
 * writes each one's JSON into a bindings array, in list order.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The view and activity bindings that were shown.
class BindingRecord extends EventRecord2 {
    private final List<Experiment> experiments;

    static Builder builder() {
        return new Builder(AttributeKinds.BINDINGS);
    }

    BindingRecord(Builder builder) {
        super(builder);
        // The list is kept by reference, so changes made to it before serialization appear in the
        // output.
        experiments = builder.experiments;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        // An empty list writes an empty array rather than leaving the key out. The list must be
        // set before build, because iterating a null list throws.
        for (Experiment experiment : experiments) {
            array.put(experiment.toJson());
        }
        json.put("bindings", array);
    }

    static final class Builder extends AbstractBuilder<Builder, BindingRecord> {
        List<Experiment> experiments;

        Builder(AttributeKinds kind) {
            super(kind);
        }

        Builder experiments(List<Experiment> experiments) {
            this.experiments = experiments;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public BindingRecord build() {
            return new BindingRecord(this);
        }
    }
}
