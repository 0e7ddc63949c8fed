package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page filter of a visual experiment: the rule that decides it.
 */
public class Filter {
    final Rule condition;
    private final JSONObject json;

    private Filter(JSONObject json, Rule condition) {
        this.json = json;
        this.condition = condition;
    }

    public static Filter fromJson(JSONObject json) throws JSONException {
        return new Filter(json, new Rule(json.getJSONObject("condition")));
    }

    public JSONObject toJson() {
        return json;
    }
}
