/*
 * Accepts or rejects one string-keyed map entry.
 */
package com.apptimize;

import java.util.Map;

interface EntryPredicate {
    boolean accept(Map.Entry<String, Object> entry);
}
