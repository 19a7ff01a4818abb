/*
 * Defines the INT attribute record: create() hands out an IntSpec builder, the constructor copies
 * its int value, and populateJson writes that single value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IntAttribute extends EventRecord2 {
    private int value;

    public static IntSpecBase<?> create() {
        return new IntSpec(AttributeKinds.INT);
    }

    protected IntAttribute(IntSpecBase<?> builder) {
        super(builder);
        this.value = builder.value;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.value);
    }
}
