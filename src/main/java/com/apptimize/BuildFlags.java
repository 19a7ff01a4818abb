/*
 * Holds a static, process-wide debug switch, which is false until assigned.
 */
package com.apptimize;

final class BuildFlags {
    static boolean debug;
}
