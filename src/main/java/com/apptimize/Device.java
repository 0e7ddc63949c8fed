package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device a session ran on (its device info, see ExternalStorageDirs.createDeviceInfo).
 */
class Device {
    private static final String TAG = Device.class.getSimpleName();
    private static Device current;

    private final JSONObject info;

    private Device(JSONObject info) {
        this.info = info;
    }

    /** This device; its info is read once the SDK has the app's context (CommonUtils.configure). */
    static synchronized Device current() {
        if (current == null) {
            Context context = CommonUtils.context;
            if (context == null) {
                return new Device(new JSONObject());
            }
            try {
                current = new Device(ExternalStorageDirs.createDeviceInfo(context, ExternalStorageDirs.isDebuggable(context, null)));
            } catch (JSONException e) {
                ApptimizeLogger.warningThrowable(TAG, TAG, e);
                return new Device(new JSONObject());
            }
        }
        return current;
    }

    static Device fromJson(JSONObject json) {
        return new Device(json);
    }

    JSONObject toJson() {
        return info;
    }

    /** Whether the session's data is all stored; nothing on the device depends on it. */
    void onDataReady() {
    }

    void onDataPending() {
    }
}
