/*
 * Holds a fixed string key and value, both set only by the constructor.
 */
package com.apptimize;

public class KeyValuePair
{
    public final String key, value;

    public KeyValuePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
