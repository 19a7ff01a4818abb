/*
 * A task that registers a fragment in the tracker's object cache. It then either attaches
 * listeners for the fragment's object view to the root, or resets the fragment's bindings and
 * attaches null to the root.
 */
package com.apptimize;

import android.view.View;

class FragmentVisibilityTask extends BaseTask
{
    final ActivityViewTracker tracker;

    final Object fragment;

    final View root;

    final Integer pageAdapterPosition;

    FragmentVisibilityTask(ActivityViewTracker tracker, Object fragment, View root, Integer pageAdapterPosition)
    {
        this.tracker = tracker;

        this.fragment = fragment;

        this.root = root;

        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run()
    {
        tracker.objectCache.register(fragment);

        Boolean enabled = tracker.enabledByKey.get(fragment);

        // A fragment passes when filtering is off or when enabledByKey maps it to true. A missing
        // entry counts as disabled.
        if(!tracker.filterEnabled || (enabled != null && enabled))
        {
            tracker.attachListeners(tracker.getOrCreateObjectView(fragment, root, pageAdapterPosition), root);

            // With ActivityViewTracker.debug set, the enabled path also falls through to the reset
            // below.
            if(!ActivityViewTracker.debug)
            {
                return;
            }
        }

        // reset the fragment and clear the view applied to its root
        tracker.getObjectBindings(fragment, pageAdapterPosition);

        tracker.attachListeners(null, root);
    }
}
