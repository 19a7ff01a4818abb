package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class RequestCallback implements ResponseHandler<JSONObject> {
    final RequestTask task;
    final AtomicReference success;
    final String urlsHash;

    RequestCallback(RequestTask task, AtomicReference success, String urlsHash) {
        this.task = task;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject payload, HttpURLConnection connection) {
        this.task.recordCompletion();
        this.success.set(RequestStatus.SUCCESS);
        this.task.handleSuccess(payload, connection, this.urlsHash);
        this.task.notifyFinished();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        this.task.recordFailure();
        this.success.set(RequestStatus.FAILURE);
        this.task.handleFailure(connection);
        this.task.notifyFinished();
    }

    @Override
    public void onCancel() {
        this.task.recordCompletion();
        this.success.set(RequestStatus.CANCELLED);
        this.task.handleCancel();
        this.task.notifyFinished();
    }

    @Override
    public void onError() {
        this.task.recordCompletion();
        this.success.set(RequestStatus.ERROR);
        this.task.handleError();
        this.task.notifyFinished();
    }
}
