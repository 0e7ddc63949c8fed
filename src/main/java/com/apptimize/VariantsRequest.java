package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Posts a user's attributes and fetches the variants chosen for that user.
 */
class VariantsRequest extends ApiRequest<JSONObject> {
    final ApiClient client;

    VariantsRequest(ApiClient client, String userId, String userAttributes) {
        super(client.config.getVariantsUrl(), userId, userAttributes);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream inputStream) throws IOException {
        return client.parseResponse(inputStream);
    }
}
