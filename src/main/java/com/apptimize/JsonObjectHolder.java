package com.apptimize;

import org.json.JSONObject;

/**
 * Holds a reference to a raw JSONObject.
 */
class JsonObjectHolder extends JsonModel {
    private JSONObject json;

    private JsonObjectHolder(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
