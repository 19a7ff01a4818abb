/*
 * Callbacks for the outcome of one HTTP request. Only success carries a parsed result, and cancel
 * and error receive no connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

interface ResponseHandler<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);

    void onCancel();

    void onError();
}
