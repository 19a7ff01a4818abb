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
        this.outer.owner.onCheckResult(true);
    }

    @Override
    public void onFailure() {
        this.outer.owner.onCheckResult(false);
    }
}
