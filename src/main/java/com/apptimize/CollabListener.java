package com.apptimize;

import org.json.JSONObject;

/**
 * Receives what the server of a live session asks the app to do.
 */
interface CollabListener {
    void refresh();

    void update(JSONObject message);

    void show(JSONObject message);

    void start(JSONObject message);

    void stop(JSONObject message);

    void clear(JSONObject message);

    void record(JSONObject message);

    /** The connection dropped; send the session state again when it is back. */
    void sendSessionPayload();
}
