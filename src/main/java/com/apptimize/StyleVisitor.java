package com.apptimize;

import java.util.List;

// Walks the style tree of a config for one user: the variants the user qualifies for, then the
// resource-valued bindings of its records. A visit returning false stops the walk.
abstract class StyleVisitor {
    abstract boolean visitStyleGroup(VariantRef group);

    abstract boolean visitStyleItem(StyleItem item);

    void walk(ExperimentConfig config, EvalContext context) {
        for (List<Variant> variants : config.values.values()) {
            for (Variant variant : variants) {
                if (variant.matches(context) && !visitStyleGroup(variant)) {
                    return;
                }
            }
        }
        for (Snapshot snapshot : ExperimentRecord.toSnapshots(config.getRecords())) {
            if (snapshot instanceof BindingSnapshot && ImageLoader.isKnownKey(((BindingSnapshot) snapshot).getKey())
                    && !visitStyleItem(new StyleItem(String.valueOf(((BindingSnapshot) snapshot).getValue())))) {
                return;
            }
        }
    }
}
