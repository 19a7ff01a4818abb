/*
 * A task that passes the tracker's current viewState to update on each view returned by
 * getAllViews. With ActivityViewTracker.debug set, only the first view is updated.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifyTask2 extends BaseTask
{
    final ActivityViewOwner owner;

    ListenerNotifyTask2(ActivityViewOwner owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        boolean debug = ActivityViewTracker.debug;

        Iterator<ViewExtension> it = owner.tracker.getAllViews().iterator();

        while(it.hasNext())
        {
            it.next().update(owner.tracker.viewState);

            if(debug)
            {
                break;
            }
        }
    }
}
