package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Fetches the data for an SDK key; the token of the last response goes with it so the server
 * can answer that nothing changed.
 */
class UserDataRequest extends ApiRequest<JSONObject> {
    final ApiClient client;

    UserDataRequest(ApiClient client, String sdkKey, String token) {
        super(client.config.getUserDataUrl(sdkKey), token, null);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream inputStream) throws IOException {
        return client.parseResponse(inputStream);
    }
}
