package com.apptimize;

class VisibilityCallback extends Callback
{
    final VisibilityCheck outer;

    VisibilityCallback(final VisibilityCheck outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onSuccess() {
        VisibilityTracker.access$300(this.outer.owner, true);
    }

    @Override
    public void onFailure() {
        VisibilityTracker.access$300(this.outer.owner, false);
    }
}
