package com.apptimize;

import org.json.JSONObject;

// Receives the preview and editor commands of the server.
interface ReportListener {
    /**
     * Takes no message, unlike the other methods, which each receive one server command.
     */
    void onChanged();

    void processEvent(JSONObject message);

    void processRecord(JSONObject message);

    void processReport(JSONObject message);

    void processEntry(JSONObject message);

    void processItem(JSONObject message);

    void applyState(JSONObject message);
}
