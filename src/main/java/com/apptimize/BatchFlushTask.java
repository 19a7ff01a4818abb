/*
 * A task that takes the callback list registered under one batch number out of the loader's
 * callbacks map and calls onSuccess on each entry.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchFlushTask extends BaseTask
{
    final ImageLoader loader;

    final int batchNumber;

    BatchFlushTask(ImageLoader loader, int batchNumber)
    {
        this.loader = loader;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run()
    {
        boolean debug = ImageLoader.debugFlag;

        // The list is removed rather than read, so each batch's callbacks fire at most once. A
        // missing or already flushed batch returns here.
        List<Callback> callbackList = loader.callbacks.remove(Integer.valueOf(batchNumber));

        if(callbackList == null)
        {
            return;
        }

        Iterator<Callback> iter = callbackList.iterator();

        while(iter.hasNext())
        {
            Callback cb = iter.next();

            cb.onSuccess();

            // When ImageLoader.debugFlag is set, only the first callback is notified.
            if(debug)
            {
                break;
            }
        }
    }
}
