/*
 * A variant that reports its type name, and so its JSON type, as an override. Otherwise it behaves
 * as a plain variant.
 */
package com.apptimize;

// A variant forced by an override
class VariantOverride extends Variant {
    static final String TYPE = "override";

    VariantOverride(String value, boolean defaultVariant, Attributes attributes, Properties2 properties) {
        super(value, defaultVariant, attributes, properties);
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }
}
