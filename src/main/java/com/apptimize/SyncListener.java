/*
 * Callbacks for a connection: when it opens, when it closes, and for each incoming JSON message.
 */
package com.apptimize;

import org.json.JSONObject;

interface SyncListener {
    void onConnected();

    void onDisconnected();

    void onMessage(JSONObject message);
}
