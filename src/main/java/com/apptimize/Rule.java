package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual rule: property values to set, each a resource request, kept with the JSON it was read from.
 */
public class Rule {
    final List<Request> requests;
    private final JSONObject json;

    Rule(JSONObject json) throws JSONException {
        this.json = json;
        List<Request> list = new ArrayList<Request>();
        JSONObject properties = json.optJSONObject("properties");
        if (properties != null) {
            Iterator<String> names = properties.keys();
            while (names.hasNext()) {
                String name = names.next();
                list.add(new Request(new FieldRecord(properties, name, properties.get(name))));
            }
        }
        this.requests = Collections.unmodifiableList(list);
    }

    /** A rule with actions is a RuleGroup; null gives null. */
    static Rule fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        return json.has("actions") ? new RuleGroup(json) : new Rule(json);
    }
}
