/*
 * Keeps a configuration's options as a JSON copy made through its text form, both when it is read
 * in and when it is handed out.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free-form options of a configuration, kept as read.
 */
public class ConfigOptions extends JsonModel {
    private final JSONObject options;

    private ConfigOptions(JSONObject options) {
        this.options = options;
    }

    public static ConfigOptions fromJson(JSONObject json) {
        try {
            return new ConfigOptions(new JSONObject(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            // A fresh copy on each call, so a caller editing the result cannot change the stored
            // options.
            return new JSONObject(options.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
