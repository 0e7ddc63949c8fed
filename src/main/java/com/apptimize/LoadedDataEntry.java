/*
 * Data entry rebuilt from its stored JSON form of kind, name and value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session entry that is in storage (read back, or written since).
 */
class LoadedDataEntry extends DataEntry {
    LoadedDataEntry(Kind kind, String name, double value) {
        super(kind, name, value);
    }

    static LoadedDataEntry fromJson(JSONObject json) throws JSONException {
        Kind kind;
        try {
            // valueOf rejects an unknown kind name with IllegalArgumentException; rethrowing it as
            // JSONException gives callers one failure type for bad stored data.
            kind = Kind.valueOf(json.getString("kind"));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        return new LoadedDataEntry(kind, json.getString("name"), json.getDouble("value"));
    }
}
