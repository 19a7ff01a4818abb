package com.apptimize;

import java.util.HashSet;

// The property keys whose values hold images.
class KnownKeySet extends HashSet<String> {
    /**
     * Every new set begins with this one entry; callers add the rest.
     */
    KnownKeySet() {
        add("");
    }
}
