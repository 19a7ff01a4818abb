package com.apptimize;

import java.util.List;

class StyleUpdateTask extends Callback {
    final ActivityViewTracker viewTracker;
    final Integer styleVersion;
    final List styles;

    StyleUpdateTask(ActivityViewTracker activityviewtracker, Integer integer, List list) {
        viewTracker = activityviewtracker;
        styleVersion = integer;
        styles = list;
    }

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
