/*
 * Fills itself at construction with the build's model, manufacturer, OS release and API level,
 * plus the app version taken from the sync task's owner.
 */
package com.apptimize;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device part of the live preview's hello message.
 */
class DeviceInfo extends JSONObject {
    final ConfigSyncTask task;

    DeviceInfo(ConfigSyncTask task) throws JSONException {
        this.task = task;
        put("model", Build.MODEL);
        put("manufacturer", Build.MANUFACTURER);
        put("osVersion", Build.VERSION.RELEASE);
        put("sdkInt", Build.VERSION.SDK_INT);
        // A null app version leaves the key out, since put with a null value removes the mapping.
        put("appVersion", task.owner.appVersion);
    }
}
