package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request {@link ApiClient} executes: its address, the optional user header, the optional
 * body (sent compressed with POST), and how the response is read.
 */
abstract class ApiRequest<T> {
    final String name;
    final String url;
    final String userId;
    final String body;

    ApiRequest(String url, String userId, String body) {
        this.name = getClass().getSimpleName();
        this.url = url;
        this.userId = userId;
        this.body = body;
    }

    abstract T parse(InputStream inputStream) throws IOException;
}
