package com.apptimize;

// One element of an OverrideRule
interface Rule {
    /**
     * Example: quote("a") gives 'a'. The key is not escaped.
     */
    static String quote(String key) {
        return "'" + key + "'";
    }
}
