/*
 * A long value that can be recomputed on demand by calling refresh.
 */
package com.apptimize;

interface CachedValue {
    void refresh();

    long getValue();
}
