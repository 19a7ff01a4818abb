package com.apptimize;

/**
 * ValueResolver resolves a key to a value.
 */
public interface ValueResolver
{
    /**
     * Returns the value for the given key.
     *
     * @param key the key to resolve
     *
     * @return the resolved value
     */
    Object resolve(String key);
}
