/*
 * Declares callbacks for readiness, incoming messages, start and stop, flushing, queueing payload
 * builders with a delivery mode, and sending JSON object lists over an HTTP connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface SyncCallback {
    boolean isReady();

    void onMessage(String message);

    void onStart();

    void onStop();

    void flush();

    void enqueue(PayloadBuilder<?, ?> request, DeliveryMode mode);

    void send(List<JSONObject> payload, HttpURLConnection connection);
}
