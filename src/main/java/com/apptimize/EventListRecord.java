/*
 * Event-list attribute record that adds an integer count to the JSON its superclass writes.
 * Instances come from builder(), which presets the EVENT_LIST kind; count stays 0 if the builder
 * never sets it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EventListRecord extends ExperimentListAttribute {
    private final int count;

    static Builder builder() {
        return new Builder(AttributeKinds.EVENT_LIST);
    }

    EventListRecord(Builder builder) {
        super(builder);
        count = builder.count;
    }

    /**
     * Calls super first so the count is added after the inherited fields.
     */
    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        super.populateJson(json);
        json.put("count", count);
    }

    static final class Builder extends ExperimentListSpecBase<Builder> {
        int count;

        Builder(AttributeKinds kind) {
            super(kind);
        }

        Builder count(int count) {
            this.count = count;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public EventListRecord build() {
            return new EventListRecord(this);
        }
    }
}
