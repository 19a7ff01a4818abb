/*
 * A HashSet of strings that is created with one entry already added.
 */
package com.apptimize;

import java.util.HashSet;

class NameSet extends HashSet<String> {
    NameSet() {
        add("");
    }
}
