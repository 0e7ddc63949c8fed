/*
 * Handles a connection's lifecycle for the ServerMessageHandler given at construction, reading
 * that handler's transport, version, key, config and listener. On connect it sends a detailed
 * first message and then a one-entry second message, asks the owner to send its variables and
 * keys, and passes the transport to Reporter. On disconnect it marks the owner as not started and
 * clears Reporter. Each incoming message goes to the owner together with its config.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigSyncTask implements SyncListener {
    final ServerMessageHandler owner;

    ConfigSyncTask(ServerMessageHandler messageHandler) {
        owner = messageHandler;
    }

    @Override
    public void onConnected() {
        JSONObject message = new JSONObject();
        // If any put throws, the error is logged and the method returns before anything is sent,
        // so no message, variables, keys or report go out.
        try {
            message.put(keys[3], keys[10]);
            message.put(keys[6], CommonUtils.getLabel());
            message.put(keys[9], keys[12]);
            message.put(keys[4], owner.appVersion);
            message.put(keys[8], owner.appKey);
            message.put(keys[1], new KeyedJsonObject(this));
            message.put(keys[2], new DeviceInfo(this));
        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(ServerMessageHandler.logTag, keys[14], e);
            return;
        }
        ApptimizeLogger.verbose(ServerMessageHandler.logTag, keys[5] + message.toString());
        owner.transport.send(message);

        JSONObject nextMessage = new JSONObject();
        // A failure here also returns early. The first message has already been sent, but the
        // variables, keys and report are skipped.
        try {
            nextMessage.put(keys[7], keys[11]);
        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(ServerMessageHandler.logTag, keys[13], e);
            return;
        }
        owner.transport.send(nextMessage);

        owner.sendVariables();
        owner.sendKeys();

        Reporter.report(owner.transport);
    }

    @Override
    public void onDisconnected() {
        ApptimizeLogger.debugBoth(ServerMessageHandler.logTag, keys[0]);

        // setStarted is static on ServerMessageHandler, so the owner is passed in explicitly.
        ServerMessageHandler.setStarted(owner, false);

        Reporter.clear();

        // The listener is optional; without one, disconnect only logs, resets the started flag and
        // clears Reporter.
        if (owner.listener != null) {
            owner.listener.sendSessionPayload();
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        owner.handleMessage(message, owner.config);
    }

    private static final String[] keys;
    static {
        String[] keysNotOb = new String[15];

        keysNotOb[0] = decode("");
        keysNotOb[1] = decode("");
        keysNotOb[2] = decode("");
        keysNotOb[3] = decode("");
        keysNotOb[4] = decode("");
        keysNotOb[5] = decode("");
        keysNotOb[6] = decode("");
        keysNotOb[7] = decode("");
        keysNotOb[8] = decode("");
        keysNotOb[9] = decode("");
        keysNotOb[10] = decode("");
        keysNotOb[11] = decode("");
        keysNotOb[12] = decode("");
        keysNotOb[13] = decode("");
        keysNotOb[14] = decode("");
        keys = keysNotOb;
    }

    // XORs each character with a key that repeats every five positions.
    private static String decode(String s) {
        char[] c = s.toCharArray();
        int x = 0;
        while (x < c.length) {
            int key;
            switch (x % 5) {
                case 0: key = 79; break;
                case 1: key = 105; break;
                case 2: key = 44; break;
                case 3: key = 72; break;
                default: key = 15; break;
            }
            c[x] = (char) (c[x] ^ key);
            x++;
        }
        return new String(c).intern();
    }
}
