/*
 * An event record that carries a name and a property map, and writes them to JSON in one of two
 * shapes. Which shape is used depends on whether the builder was given an experiment type. The
 * builder gathers the name, type and properties, and build passes itself to the constructor, which
 * copies the fields.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// A named event with its properties; with an event type it is a tracked event.
class AttributeMapRecord extends EventRecord2 {
    /**
     * The key under which the typed form is nested.
     */
    static final String PAYLOAD = ExperimentManager2.strings[31];

    private final String name;
    private final Map<String, Object> values;
    private final ExperimentType type;

    static Builder builder() {
        return new Builder(AttributeKinds.ATTRIBUTE_MAP);
    }

    AttributeMapRecord(Builder builder) {
        super(builder);
        name = builder.name;
        // The map is kept by reference, not copied, so later changes to it show up in the JSON.
        values = builder.values;
        type = builder.experiment;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // Without a type, plain name and properties fields are written. With a type, one object
        // under PAYLOAD maps the type's prefix joined to the name onto the properties. For
        // example, prefix p and name clicked give the key pclicked.
        if (type == null) {
            json.put("name", name);
            json.put("properties", new JSONObject(values));
        } else {
            json.put(PAYLOAD, new JSONObject().put(type.getV3Prefix() + name, new JSONObject(values)));
        }
    }

    static final class Builder extends AbstractBuilder<Builder, AttributeMapRecord> {
        String name;
        Map<String, Object> values;

        Builder(AttributeKinds kind) {
            super(kind);
        }

        Builder name(String name) {
            this.name = name;
            return this;
        }

        Builder experiment(ExperimentType type) {
            // The experiment field is inherited from the base builder, which is why this builder
            // declares no field of its own for it.
            experiment = type;
            return this;
        }

        Builder attributes(Map<String, Object> values) {
            this.values = values;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public AttributeMapRecord build() {
            return new AttributeMapRecord(this);
        }
    }
}
