/*
 * Base class for parsed server metadata. The constructor reads the id, protocol version and
 * recipient URLs from the JSON it is given, and subclasses supply the records.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Envelope of the server metadata; it keeps its JSON so that it is written back unchanged.
abstract class Metadata {
    private final JSONObject json;
    private final int id;
    private final int protocolVersion;
    private final List<String> recipients = new ArrayList<>();

    Metadata(JSONObject json) throws JSONException {
        this.json = json;
        // getInt throws JSONException when "id" is missing or not numeric, so construction fails.
        this.id = json.getInt("id");
        // optInt gives 0 when the key is absent.
        this.protocolVersion = json.optInt("protocolVersion");
        JSONArray urls = json.optJSONArray("recipients");
        // A missing recipients array leaves the list empty and does not fail.
        for (int i = 0; urls != null && i < urls.length(); i++) {
            recipients.add(urls.getString(i));
        }
    }

    int getId() {
        return id;
    }

    /**
     * The sequence number is the id itself.
     */
    int getSequenceNumber() {
        return id;
    }

    int getProtocolVersion() {
        return protocolVersion;
    }

    List<String> getRecipients() {
        // This returns the internal list itself, so changes the caller makes show up here.
        return recipients;
    }

    abstract List<ExperimentRecord> getRecords();

    JSONObject toJson() {
        return json;
    }
}
