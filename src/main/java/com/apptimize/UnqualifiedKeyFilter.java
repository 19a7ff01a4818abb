/*
 * Accepts a map entry only when KeyRegistry.INSTANCE finds no unqualified key for that entry's
 * key.
 */
package com.apptimize;

import java.util.Map;

final class UnqualifiedKeyFilter implements EntryPredicate {
    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        String key = entry.getKey();
        return KeyRegistry.INSTANCE.getUnqualifiedKey(key) == null;
    }
}
