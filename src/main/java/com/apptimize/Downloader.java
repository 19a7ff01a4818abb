/*
 * Runs on the caller's thread, and only a 200 reply has its body read; any other code goes to
 * onFailure with the open connection. When a file path is set, the body is saved to that file
 * first and then parsed back from it. The connection is disconnected in the finally on every path.
 */
package com.apptimize;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a URL, optionally into a file, and hands the parsed body to a ResponseHandler.
class Downloader {
    static final String TAG = Downloader.class.getSimpleName();

    <T> void download(ResponseParser<T> parser, ResponseHandler<T> handler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(parser.url).openConnection();
            connection.setRequestProperty("Accept", parser.type);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                handler.onFailure(connection);
                return;
            }
            InputStream in = connection.getInputStream();
            try {
                if (parser.filePath != null) {
                    OutputStream out = new FileOutputStream(parser.filePath);
                    try {
                        out.write(CryptoUtil.readAll(in));
                    } finally {
                        out.close();
                    }
                    // The network stream is closed before the file stream replaces it, and the
                    // finally below closes the file stream.
                    in.close();
                    in = new FileInputStream(parser.filePath);
                }
                T result = parser.parse(in);
                // If the thread was interrupted during the download, the result goes to onCancel
                // instead of onSuccess; isInterrupted leaves the flag set.
                if (Thread.currentThread().isInterrupted()) {
                    handler.onCancel();
                } else {
                    handler.onSuccess(result, connection);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An IOException from connecting, reading, writing the file or parsing is logged and
            // then reported through onError.
            Logger.warningWithThrowable(TAG, "Download failed: " + parser.url, e);
            handler.onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
