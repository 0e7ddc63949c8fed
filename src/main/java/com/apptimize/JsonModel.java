package com.apptimize;

import org.json.JSONObject;

/**
 * A model object that serializes itself to JSON.
 */
abstract class JsonModel {
    public abstract JSONObject toJson() throws org.json.JSONException;
}
