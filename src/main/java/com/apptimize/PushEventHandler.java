/*
 * Declares one callback per push channel event; each event except a reset carries its JSON data.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the events of the push channel.
 */
interface PushEventHandler {
    void handleUpdate(JSONObject data);

    void handleClose(JSONObject data);

    void handleMessage(JSONObject data);

    void handleDisconnect(JSONObject data);

    void handleOpen(JSONObject data);

    void handleStatus(JSONObject data);

    void handleReset();
}
