/*
 * Two static switches, both false until code sets them.
 */
package com.apptimize;

final class FlowSwitch {
    static boolean enabled;
    static boolean active;
}
