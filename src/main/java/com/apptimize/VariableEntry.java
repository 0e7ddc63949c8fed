package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dynamic variable as sent to the live session: its name and current value.
 */
class VariableEntry extends JSONObject {
    static final String NAME_KEY = "name";
    static final String VALUE_KEY = "value";
    final ServerMessageHandler owner;

    VariableEntry(ServerMessageHandler owner, ApptimizeVar variable, String name, Object value) throws JSONException {
        this.owner = owner;
        put(NAME_KEY, name);
        put(VALUE_KEY, value == null ? JSONObject.NULL : JSONObject.wrap(value));
    }
}
