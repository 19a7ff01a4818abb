package com.apptimize;

// Shows the previewed records once their images are in, unless the state moved on meanwhile.
class StyleCallback extends BaseTask {
    final StyleUpdateTask task;

    StyleCallback(StyleUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ActivityViewTracker tracker = task.viewTracker;
        if (!task.styleVersion.equals(tracker.viewState.getId())) {
            Logger.debug(ActivityViewTracker.TAG, "stale preview dropped");
            return;
        }
        tracker.variantManager.setPreview(task.styles);
        tracker.flushEdits();
    }
}
