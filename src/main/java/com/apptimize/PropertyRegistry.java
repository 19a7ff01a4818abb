/*
 * Holds the registered PropertyKeys under this object's lock and answers two queries. lookup finds
 * the key for a view and a name. propertiesOf lists every key whose class the view is an instance
 * of, in the order the keys were added.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Editable properties by view class; duplicate and blank names are kept, the most specific class wins.
class PropertyRegistry {
    private final List<PropertyKey> keys = new ArrayList<PropertyKey>();
    NodeFactory factory;

    synchronized void add(PropertyKey key) {
        keys.add(key);
    }

    void setFactory(NodeFactory factory) {
        this.factory = factory;
    }

    synchronized PropertyKey lookup(View view, String name) {
        // Walks from the view's own class up to Object and returns the first exact class match. A
        // key on TextView therefore beats a View key of the same name, and among duplicates on one
        // class the earliest added wins.
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            for (PropertyKey key : keys) {
                if (key.viewClass == c && key.name.equals(name)) {
                    return key;
                }
            }
        }
        return null;
    }

    synchronized List<PropertyKey> propertiesOf(View view) {
        List<PropertyKey> found = new ArrayList<PropertyKey>();
        for (PropertyKey key : keys) {
            if (key.viewClass.isInstance(view)) {
                found.add(key);
            }
        }
        return found;
    }
}
