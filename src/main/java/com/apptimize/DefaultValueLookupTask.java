/*
 * Fills result once from the active variant of the loader's variable. result stays unchanged when
 * there is no manager or no variant, or when a numeric default meets a value with no numeric form.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// The variable's value from the active variant, converted to the type of its default
class DefaultValueLookupTask extends BaseTask {
    final DefaultValueLoader loader;
    final AtomicReference<Object> result;

    DefaultValueLookupTask(DefaultValueLoader loader, AtomicReference<Object> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager2 manager = Apptimize.manager();
        Variant variant = manager == null ? null : manager.findVariant(loader.apptimizeVar.getName());
        if (variant == null) {
            return;
        }
        Object defaultValue = loader.defaultValue;
        Double number = variant.getNumericValue();
        if (defaultValue instanceof Number) {
            if (number != null) {
                // The number follows the default's type. With default Integer 5, a value of 2.7
                // gives 2 because intValue truncates; defaults of other Number types get the
                // Double itself.
                result.set(defaultValue instanceof Integer ? (Object) number.intValue()
                        : defaultValue instanceof Long ? (Object) number.longValue()
                        : defaultValue instanceof Float ? (Object) number.floatValue() : number);
            }
        } else if (defaultValue instanceof Boolean) {
            // Boolean.valueOf returns true only for "true" in any case; any other text, or null,
            // gives false.
            result.set(Boolean.valueOf(variant.getValue()));
        } else {
            result.set(variant.getValue());
        }
    }
}
