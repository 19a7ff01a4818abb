/*
 * On success, posts a StyleCallback built from this task, which carries the style version and
 * style list, onto the view tracker's executor.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask extends Callback {
    final ActivityViewTracker viewTracker;
    final Integer styleVersion;
    final List styles;

    StyleUpdateTask(ActivityViewTracker viewTracker, Integer styleVersion, List styles) {
        this.viewTracker = viewTracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    /**
     * Failure is ignored, so no styles are posted.
     */
    @Override
    public void onFailure()
    {
    }

    @Override
    public void onSuccess()
    {
        viewTracker.executor.post(new StyleCallback(this));
    }
}
