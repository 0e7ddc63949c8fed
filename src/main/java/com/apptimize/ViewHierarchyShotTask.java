/*
 * Task that puts a view hierarchy and the owner's stream id into a JSON message and sends it
 * through the owner. It then hands the activity, bitmap and hierarchy to postHierarchyShot with
 * false as the last argument. A JSON failure only logs a warning, so the shot is passed on whether
 * or not the message was built.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the view hierarchy as a message and then passes the shot on to the owner.
 **/
 class ViewHierarchyShotTask extends BaseTask {
    /**
     * Built once at class load. Indices 4, 1 and 3 are used as JSON keys, index 0 as a value and
     * index 2 as the warning text.
     */
    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    final ScreenshotStreamer owner;
    final JSONArray viewHierarchy;
    final Activity activity;
    final Bitmap shotBitmap;

    ViewHierarchyShotTask(ScreenshotStreamer owner, JSONArray viewHierarchy, Activity activity, Bitmap shotBitmap) {
        this.owner = owner;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    /**
     * Decodes an obfuscated string by XOR with a five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // With period five, index 8 uses the key for index 3, which is 93.
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put(messages[4], messages[0]);
            message.put(messages[1], viewHierarchy);
            message.put(messages[3], owner.streamId);
            // send sits inside the try, so it is skipped when any put fails. An exception from
            // send other than JSONException propagates and skips postHierarchyShot.
            owner.send(message);
        } catch (JSONException ex) {
            ApptimizeLogger.warning(ScreenshotStreamer.tag, messages[2]);
        }

        // Reached after a successful send and also after a logged JSON failure.
        owner.postHierarchyShot(activity, shotBitmap, viewHierarchy, false);
    }

}
