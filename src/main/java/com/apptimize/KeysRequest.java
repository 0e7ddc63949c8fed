/*
 * Request that parses the response body as one JSON object and returns the set of its top-level
 * key names, dropping the values.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fetches a JSON object and returns its keys.
 */
class KeysRequest extends ApiRequest<Set<String>> {
    final ApiClient client;

    KeysRequest(ApiClient client, String url) {
        super(url, null, null);
        this.client = client;
    }

    @Override
    Set<String> parse(InputStream inputStream) throws IOException {
        JSONObject json = client.parseResponse(inputStream);
        // No parsed object gives null rather than an empty set, so callers can tell the two cases
        // apart.
        if (json == null) {
            return null;
        }
        Set<String> keys = new HashSet<String>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }
}
