package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;

// A weak view reference that is equal to another one for the same view.
class ViewReference extends WeakReference<View> {
    private final int hash;

    ViewReference(View view) {
        super(view);
        // The hash is fixed at creation, so the entry can still be found and removed after the
        // view is collected.
        hash = System.identityHashCode(view);
    }

    @Override
    public boolean equals(Object other) {
        // Once cleared, a reference equals only itself.
        return other == this || other instanceof ViewReference && get() != null && get() == ((ViewReference) other).get();
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
