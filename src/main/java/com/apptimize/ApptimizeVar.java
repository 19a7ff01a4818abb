package com.apptimize;

// A named dynamic variable whose value comes from the active variant
public class ApptimizeVar<T> {
    final String name;
    final T defaultValue;

    public ApptimizeVar(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        // Every instance registers under its name; lookups by name take the first entry of that
        // name's list.
        VariableRegistry.register(this);
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public T value() {
        return (T) new DefaultValueLoader(defaultValue, this, null).load();
    }
}
