/*
 * Passes the outcome of a request to its RequestTask. Every callback follows the same order:
 * record the result on the task, store the outcome in the shared status reference, run the task's
 * matching handler, and then notify the task that it has finished.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class RequestCallback implements ResponseHandler<JSONObject> {
    final RequestTask task;
    /**
     * Shared with whoever created this callback. It is set before the handler and the finished
     * notice run.
     */
    final AtomicReference status;
    final String urlsHash;

    RequestCallback(RequestTask task, AtomicReference status, String urlsHash) {
        this.task = task;
        this.status = status;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject payload, HttpURLConnection connection) {
        this.task.recordCompletion();
        this.status.set(RequestStatus.SUCCESS);
        this.task.handleSuccess(payload, connection, this.urlsHash);
        this.task.notifyFinished();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        // Only the failure path calls recordFailure; success, cancel and error all call
        // recordCompletion.
        this.task.recordFailure();
        this.status.set(RequestStatus.FAILURE);
        this.task.handleFailure(connection);
        this.task.notifyFinished();
    }

    @Override
    public void onCancel() {
        this.task.recordCompletion();
        this.status.set(RequestStatus.CANCELLED);
        this.task.handleCancel();
        this.task.notifyFinished();
    }

    @Override
    public void onError() {
        this.task.recordCompletion();
        this.status.set(RequestStatus.ERROR);
        this.task.handleError();
        this.task.notifyFinished();
    }
}
