/*
 * A syncable record that writes one name–value pair into a given JSON object. A failed put is
 * logged with the name and value and is not rethrown.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A record that sets one named property to a value.
public class FieldRecord extends SyncableRecord {
    private final String name;
    private final Object value;

    public FieldRecord(JSONObject responseJSON, String name, Object value) {
        super(responseJSON);
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void populateJson(JSONObject json) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // The caller's json keeps whatever it held before, without this field.
            Logger.warningGatedThrowable(name, String.valueOf(value), e);
        }
    }
}
