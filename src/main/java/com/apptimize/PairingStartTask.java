/*
 * Makes one GET request to the pairing URL in the startup task's DevicePairing settings. The
 * current code, device id, app version and API key are sent URL-encoded, and a null is sent as an
 * empty value. Only a 200 answer whose JSON has a true "paired" field sets pairingConfirmed. Any
 * other status, a false or missing field, or a logged I/O or JSON error leaves the flag as it was.
 * The connection is disconnected in every case.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

// Asks the pairing server whether this device's code has been paired: GET <pairingUrl>?code=&deviceId=&appVersion=&apiKey=
// answered by {"paired": true|false}
class PairingStartTask extends BaseTask {
    final StartupTask startupTask;

    PairingStartTask(StartupTask startupTask) {
        this.startupTask = startupTask;
    }

    @Override
    public void run() {
        DevicePairing pairing = startupTask.pairing;
        HttpURLConnection connection = null;
        try {
            String query = "?code=" + encode(pairing.pairingCode.get()) + "&deviceId=" + encode(pairing.deviceId)
                    + "&appVersion=" + encode(pairing.appVersion) + "&apiKey=" + encode(pairing.apiKey);
            connection = (HttpURLConnection) new URL(pairing.settings.pairingUrl + query).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The \\A delimiter makes next() return the whole body as one token. An empty body
                // has no token, so it is parsed as {} and reads as not paired.
                Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                if (new JSONObject(body.hasNext() ? body.next() : "{}").optBoolean("paired")) {
                    pairing.pairingConfirmed.set(true);
                }
            }
        } catch (IOException | JSONException e) {
            Logger.warningWithThrowable(DevicePairing.TAG, "Pairing check failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
