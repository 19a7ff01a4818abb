/*
 * Labels an object by its simple class name, "@" and its identity hash in hex, for example
 * Foo@1a2b.
 */
package com.apptimize;

final class ObjectNames {
    static String nameOf(Object o) {
        return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
