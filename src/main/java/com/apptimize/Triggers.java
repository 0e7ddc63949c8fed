package com.apptimize;

import org.json.JSONObject;

/**
 * A configuration's group of trigger filter rules.
 */
public class Triggers extends Targeting {
    private Triggers(JSONObject json, EventSink owner) {
        super("triggers", json, owner);
    }

    public static Triggers fromJson(JSONObject json, EventSink owner) {
        return new Triggers(json, owner);
    }
}
