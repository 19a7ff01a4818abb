package com.apptimize;

// The root binding of an activity, a view (with its activity class) or an object (with its adapter position).
final class RootFactory {
    private RootFactory() {
    }

    static Experiment create(String kind, Class<?> target, Class<?> ownerActivity) {
        // A null position marks a binding that has no adapter position.
        return new Experiment(kind, target, ownerActivity, null);
    }

    static Experiment createWithPosition(String kind, Class<?> target, Class<?> owner, Integer position) {
        return new Experiment(kind, target, owner, position);
    }
}
