/*
 * Holds a log tag equal to this class's simple name.
 */
package com.apptimize;

final class SettingsTags {
    static final String tag = SettingsTags.class.getSimpleName();
}
