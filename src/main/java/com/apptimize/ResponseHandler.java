package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Receives the outcome of a request executed by {@link ApiClient}.
 */
public interface ResponseHandler<T> {
    /** The request was not sent because the SDK is offline. */
    void onSkipped();

    /** The server answered that the cached data is still current. */
    void onNotModified();

    void onSuccess(T response, HttpURLConnection connection);

    void onFailure();
}
