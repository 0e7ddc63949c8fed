/*
 * Reduces a request's outcome to one shared reference: success stores the connection, while
 * skipped, not-modified and failed outcomes store null, replacing any earlier value.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection of a successful request; it stays empty on any other outcome.
 */
class ConnectionResponseHandler implements ResponseHandler<HttpURLConnection> {
    final ApiClient client;
    private final AtomicReference<HttpURLConnection> responseRef;

    ConnectionResponseHandler(ApiClient client, AtomicReference<HttpURLConnection> responseRef) {
        this.client = client;
        this.responseRef = responseRef;
    }

    @Override
    public void onSkipped() {
        responseRef.set(null);
    }

    @Override
    public void onNotModified() {
        responseRef.set(null);
    }

    @Override
    public void onSuccess(HttpURLConnection response, HttpURLConnection connection) {
        // The parsed response is ignored in favour of the connection, whose status and headers are
        // the result; ConnectionRequest.parse returns null anyway.
        responseRef.set(connection);
    }

    @Override
    public void onFailure() {
        responseRef.set(null);
    }
}
