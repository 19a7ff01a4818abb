package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

class UploadBatchTask extends BaseTask {
    final EventQueue queue;
    final List<JSONObject> batch;
    final HttpURLConnection connection;

    UploadBatchTask(EventQueue queue, List<JSONObject> batch, HttpURLConnection connection) {
        this.queue = queue;
        this.batch = batch;
        this.connection = connection;
    }

    @Override
    public void run() {
        queue.processBatch(batch, connection);
    }
}
