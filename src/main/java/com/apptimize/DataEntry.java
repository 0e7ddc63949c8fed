package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a session's data: an enrollment, an event count or a value, by name.
 * A plain entry is not stored yet; one read back from storage is a {@link LoadedDataEntry}.
 */
class DataEntry {
    enum Kind {
        ENROLLMENT,
        EVENT,
        VALUE
    }

    final Kind kind;
    final String name;
    final double value;

    DataEntry(Kind kind, String name, double value) {
        this.kind = kind;
        this.name = name;
        this.value = value;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", kind.name());
        json.put("name", name);
        json.put("value", value);
        return json;
    }
}
