/*
 * A single static counter, zero until code updates it.
 */
package com.apptimize;

final class FlowCounter {
    static int count;
}
