package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

// Asks the remote editor for an image; the editor's reply reaches ImageCache.onImageReceived.
public class RemoteController {
    // Message keys, hidden like the other strings of this tree.
    private static final String[] KEYS = {"", "", ""};

    final ServerMessageHandler editor;

    public RemoteController(ServerMessageHandler editor) {
        this.editor = editor;
    }

    public void requestImage(URI uri) {
        JSONObject message = new JSONObject();
        try {
            message.put(KEYS[0], KEYS[1]);
            message.put(KEYS[2], uri.toString());
        } catch (JSONException e) {
            Logger.warningGatedThrowable(ImageCache.TAG, uri.toString(), e);
            return;
        }
        editor.sendMessage(message);
    }
}
