/*
 * Converts between Number and Integer: fromNumber truncates with intValue, so 3.7 gives 3, and
 * toNumber returns the Integer unchanged.
 */
package com.apptimize;

class IntegerConverter implements ValueConverter<Number, Integer> {
    @Override
    public Integer fromNumber(Number value) {
        // A null value throws NullPointerException.
        return value.intValue();
    }

    @Override
    public Number toNumber(Integer value) {
        return value;
    }

    @Override
    public Class<Number> getNumberType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getEnumType() {
        return Integer.class;
    }
}
