package com.apptimize;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

// The preview server's commands, run on the main thread against the tracker.
class TrackerVariantSource implements VariantSource {
    final ActivityViewTracker tracker;

    TrackerVariantSource(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void refresh() {
        tracker.executor.post(new BaseTask() {
            @Override
            public void run() {
                tracker.flushEdits();
            }
        });
    }

    @Override
    public void onChanged() {
        refresh();
    }

    // preview a variant configuration
    @Override
    public void processEvent(final JSONObject message) {
        new DispatchCoordinator(tracker.executor, new ActivityTask() {
            @Override
            public void execute(Activity activity) {
                tracker.applyJsonConfig(activity, message);
            }
        }).start();
    }

    // send the view tree of the current screen
    @Override
    public void processRecord(JSONObject message) {
        new DispatchCoordinator(tracker.executor, new ActivityTask() {
            @Override
            public void execute(Activity activity) {
                try {
                    tracker.variantManager.reporter.sendMessage(new JSONObject().put("type", "views").put("views", tracker.collectViewData(activity)));
                } catch (JSONException e) {
                    Logger.warningTaggedWithThrowable(ActivityViewTracker.TAG, String.valueOf(activity), e);
                }
            }
        }).start();
    }

    // upload a screenshot
    @Override
    public void processReport(JSONObject message) {
        new DispatchCoordinator(tracker.executor, new ActivityTask() {
            @Override
            public void execute(Activity activity) {
                new ActivityStartTask(tracker.variantManager.getUploader(), activity).run();
            }
        }).start();
    }

    // an image the server sent back
    @Override
    public void processEntry(JSONObject message) {
        tracker.imageLoader.handleResponse(message);
    }

    // end the preview
    @Override
    public void processItem(JSONObject message) {
        tracker.variantManager.clear();
        refresh();
    }

    // live edits; the reporter calls onChanged next
    @Override
    public void applyState(final JSONObject message) {
        tracker.executor.post(new BaseTask() {
            @Override
            public void run() {
                tracker.applyEdits(message);
            }
        });
    }
}
