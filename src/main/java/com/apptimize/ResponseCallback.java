package com.apptimize;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Outcome of a config fetch for one SDK key: a new config is stored and loaded; an unchanged one
 * also counts as a success.
 */
class ResponseCallback implements ResponseHandler<JSONObject> {
    final AtomicBoolean ok;
    final String source;

    ResponseCallback(SessionController controller, AtomicBoolean ok, String source) {
        this.ok = ok;
        this.source = source;
    }

    @Override
    public void onSkipped() {
    }

    @Override
    public void onNotModified() {
        ok.set(true);
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        if (response == null) {
            return;
        }
        ok.set(true);
        SessionController.storeCached(response, connection, source);
    }

    @Override
    public void onFailure() {
    }
}
