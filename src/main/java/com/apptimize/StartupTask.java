/*
 * Tries the SDK keys in list order, asking the ApiClient for user data for each one. It stops at
 * the first key whose fetch delivers a non-null response, which is stored in the SessionController
 * cache together with the connection and the given source.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Fetches the data for the first SDK key that succeeds and caches it, so the session
 * controller loads it once it exists.
 */
class StartupTask implements Runnable {
    private final List<String> sdkKeys;
    private final ApiClient client;
    private final String source;

    StartupTask(List<String> sdkKeys, ApiClient client, String source) {
        this.sdkKeys = sdkKeys;
        this.client = client;
        this.source = source;
    }

    @Override
    public void run() {
        // The flag is final and atomic so the anonymous handler can set it. The loop reads it only
        // after fetchUserData returns, so it stops early only if onSuccess ran before that return.
        final AtomicBoolean loaded = new AtomicBoolean(false);
        for (String sdkKey : sdkKeys) {
            // Skipped, not-modified and failed results leave the flag false, so the next key is
            // tried.
            client.fetchUserData(sdkKey, null, new ResponseHandler<JSONObject>() {
                @Override
                public void onSkipped() {
                }

                @Override
                public void onNotModified() {
                }

                @Override
                public void onSuccess(JSONObject response, HttpURLConnection connection) {
                    // A null response counts as no data, so nothing is cached and the loop goes on
                    // to the next key.
                    if (response != null) {
                        SessionController.storeCached(response, connection, source);
                        loaded.set(true);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
            if (loaded.get()) {
                return;
            }
        }
    }
}
