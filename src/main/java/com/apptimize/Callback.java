/*
 * Abstract success/failure callback that can be wrapped as a FlushTask through toPromise or as a
 * CallbackFutureTask through toFuture.
 */
package com.apptimize;

public abstract class Callback {
    public abstract void onSuccess();

    public abstract void onFailure();

    public BaseTask toPromise() {
        return new FlushTask(this);
    }

    public BaseTask toFuture() {
        return new CallbackFutureTask(this);
    }
}
