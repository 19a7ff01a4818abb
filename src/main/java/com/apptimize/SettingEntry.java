/*
 * Pairs a parser with a value callback for one setting.
 */
package com.apptimize;

final class SettingEntry<T> {
    StringParser<T> parser;
    ValueCallback<T> callback;

    SettingEntry(EmptyHolder unused) {
    }
}
