/*
 * Describes one editable view property and moves values between a view and their JSON form.
 * getValue reads through the accessor and then applies the converter's toNumber. setValue applies
 * fromNumber before writing. Both steps are skipped when there is no converter. of takes the view
 * class from the MethodSelector's owner, and create fixes the kind to NUMBER with no converter.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

// One editable view property: its name, JSON kind, JSON<->view converter, accessor and view class.
class PropertyKey {
    final String name;
    final ValueHolder kind;
    final ValueConverter converter;
    final Accessors accessor;
    final Class<?> viewClass;

    PropertyKey(String name, ValueHolder kind, ValueConverter converter, Accessors accessor, Class<?> viewClass) {
        this.name = name;
        this.kind = kind;
        this.converter = converter;
        this.accessor = accessor;
        this.viewClass = viewClass;
    }

    static PropertyKey of(String name, ValueHolder kind, ValueConverter<?, ?> converter, MethodSelector accessor) {
        return new PropertyKey(name, kind, converter, accessor, accessor.owner);
    }

    static PropertyKey create(String name, Accessors accessor, Class<? extends View> viewClass) {
        return new PropertyKey(name, ValueHolder.NUMBER, null, accessor, viewClass);
    }

    public String getName() {
        return name;
    }

    public Object getValue(View view) throws JSONException {
        Object value = accessor.get(view);
        return converter == null ? value : converter.toNumber(value);
    }

    public void setValue(View view, Object value) {
        try {
            accessor.set(view, converter == null ? value : converter.fromNumber(value));
        } catch (JSONException | ClassCastException e) {
            throw new ViewAccessException(name, e);
        }
    }
}
