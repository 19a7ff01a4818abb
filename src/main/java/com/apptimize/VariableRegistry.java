/*
 * Holds every registered variable in one static map shared by all threads, with one list per name.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// The declared dynamic variables, grouped by name.
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new ConcurrentHashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    static void register(ApptimizeVar variable) {
        // computeIfAbsent makes concurrent first registrations of a name share one list.
        variables.computeIfAbsent(variable.getName(), name -> new CopyOnWriteArrayList<ApptimizeVar>()).add(variable);
    }

    static Map<String, List<ApptimizeVar>> getVariables() {
        return variables;
    }
}
