package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A request whose result is the connection itself (its status and headers); the body is read and dropped.
 */
class ConnectionRequest extends ApiRequest<HttpURLConnection> {
    final ApiClient client;

    ConnectionRequest(ApiClient client, String url, String userId, String body) {
        super(url, userId, body);
        this.client = client;
    }

    @Override
    HttpURLConnection parse(InputStream inputStream) throws IOException {
        PayloadUtils.readAll(inputStream);
        return null;
    }
}
