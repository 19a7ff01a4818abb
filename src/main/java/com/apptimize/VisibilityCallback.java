/*
 * Reports a visibility check's outcome to the check's owner by passing true to onCheckResult on
 * success and false on failure.
 */
package com.apptimize;

class VisibilityCallback extends Callback
{
    final VisibilityCheck check;

    VisibilityCallback(final VisibilityCheck check) {
        super();
        this.check = check;
    }

    @Override
    public void onSuccess() {
        this.check.owner.onCheckResult(true);
    }

    @Override
    public void onFailure() {
        this.check.owner.onCheckResult(false);
    }
}
