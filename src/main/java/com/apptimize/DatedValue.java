/*
 * Immutable pair of a string value and the Date attached to it; neither is checked for null.
 */
package com.apptimize;

import java.util.Date;

final class DatedValue {
    private final Date date;
    private final String value;

    DatedValue(Date date, String value) {
        this.date = date;
        this.value = value;
    }

    Date getDate() {
        return date;
    }

    String getValue() {
        return value;
    }
}
