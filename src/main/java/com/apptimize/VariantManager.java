/*
 * Tracks what the dashboard previews or edits and lays it over the current view state. setPreview
 * and applyEdits store lists of experiment records under the object's lock. refresh runs on the
 * dispatcher's thread: it turns both lists into bindings, sets them as the overlay of the
 * tracker's state and pushes that state to every tracked view. Changing the current id discards
 * the edits, and clear drops all three. An image request becomes a message to the reporter, but
 * only when there is a reporter and device pairing is on.
 */
package com.apptimize;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The variant previewed or edited from the dashboard: shown over the current state, images asked from the server.
class VariantManager implements ImageRequestListener {
    final ActivityViewTracker tracker;
    final EventReporter reporter;
    final ApptimizeOptions options;
    final EventDispatcher executor;
    private String currentId;
    private List<ExperimentRecord> preview = Collections.emptyList();
    private List<ExperimentRecord> edits = Collections.emptyList();
    private ScreenshotUploader uploader;

    VariantManager(ActivityViewTracker tracker, EventReporter reporter, ApptimizeOptions options, EventDispatcher executor) {
        this.tracker = tracker;
        this.reporter = reporter;
        this.options = options;
        this.executor = executor;
    }

    synchronized void setCurrentId(String id) {
        // Edits belong to one id. Moving to another id, or from none to an id, throws them away,
        // while setting the same id again keeps them.
        if (!id.equals(currentId)) {
            edits = Collections.emptyList();
        }
        currentId = id;
    }

    synchronized void setPreview(List<ExperimentRecord> records) {
        preview = records;
    }

    synchronized void applyEdits(JSONObject json) {
        try {
            edits = ExperimentRecord.fromJson(json.getJSONArray(ActivityViewTracker.STRINGS[3]));
        } catch (JSONException e) {
            // On malformed JSON the previous edits stay in place and only a warning is logged.
            Logger.warningTaggedWithThrowable(ActivityViewTracker.TAG, json.toString(), e);
        }
    }

    void refresh() {
        executor.checkThread();
        List<BindingSnapshot> overlay;
        // Both lists are read under the lock, so setPreview or applyEdits can't replace one of
        // them between the two reads. The edits' bindings are appended after the preview's.
        synchronized (this) {
            overlay = ViewState.bindingsOf(preview);
            overlay.addAll(ViewState.bindingsOf(edits));
        }
        tracker.viewState = tracker.viewState.withOverlay(overlay);
        for (ViewExtension view : tracker.getAllViews()) {
            view.update(tracker.viewState);
        }
    }

    // the preview ends: back to the current state alone
    synchronized void clear() {
        currentId = null;
        preview = Collections.emptyList();
        edits = Collections.emptyList();
    }

    synchronized ScreenshotUploader getUploader() {
        // Created on first use and reused after that.
        if (uploader == null) {
            uploader = new ScreenshotUploader(tracker, ServerUrls.getDefault());
        }
        return uploader;
    }

    @Override
    public void requestImage(URI uri) {
        if (reporter == null || !options.isDevicePairingEnabled()) {
            return;
        }
        try {
            reporter.sendMessage(new JSONObject().put("type", "imageRequest").put("uri", uri.toString()));
        } catch (JSONException e) {
            Logger.warningTaggedWithThrowable(ActivityViewTracker.TAG, uri.toString(), e);
        }
    }
}
