/*
 * Base for value suppliers: each instance gets a name from ObjectNames at construction, and all
 * share one static debug flag.
 */
package com.apptimize;

public abstract class ValueLoader<E> implements ValueSupplier<E> {
    public static boolean debugEnabled;
    private String name = ObjectNames.nameOf(this);

    public String getName() {
        return this.name;
    }
}
