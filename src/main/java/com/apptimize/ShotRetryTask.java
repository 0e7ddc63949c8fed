package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a message for a shot and sends it.
 * On failure the owner's scheduler is called with a 200 ms delay.
 **/
 class ShotRetryTask extends BaseTask {
    final ScreenshotStreamer owner;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ShotRetryTask(ScreenshotStreamer owner, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.owner = owner;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            int attempt = owner.sentCount + 1;
            JSONObject message = owner.buildShotMessage(shotBitmap, owner.options, attempt, viewHierarchy);
            if (message != null) {
                owner.send(message);
                owner.sentCount = attempt;
            }
        } catch (ShotException ex) {
            owner.scheduler.schedule(200L);
        }
    }
}
