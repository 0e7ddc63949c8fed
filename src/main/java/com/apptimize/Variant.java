/*
 * Parses a variant from JSON once: a required key, an optional main rule and a list of further
 * rules. toJson returns the same object it was built from, not a rebuilt one.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of a visual experiment: its key, its main rule and its further rules.
 */
public class Variant {
    private final JSONObject json;
    private final String key;
    private final Rule mainRule;
    private final List<Rule> rules;

    private Variant(JSONObject json) throws JSONException {
        this.json = json;
        // getString throws JSONException when "key" is missing, so a variant without a key fails
        // to parse.
        this.key = json.getString("key");
        this.mainRule = Rule.fromJson(json.optJSONObject("main"));
        List<Rule> list = new ArrayList<Rule>();
        // A missing "rules" entry, or one that is not an array, leaves an empty list.
        JSONArray array = json.optJSONArray("rules");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Unlike Targeting, an entry of rules that is not an object makes getJSONObject
                // throw, which fails the whole variant.
                list.add(Rule.fromJson(array.getJSONObject(i)));
            }
        }
        this.rules = Collections.unmodifiableList(list);
    }

    public static Variant fromJson(JSONObject json, AppRuntime runtime) throws JSONException {
        return new Variant(json);
    }

    public JSONObject toJson() {
        // The same object passed to fromJson is returned, so the caller's changes to it are
        // visible through this variant too.
        return json;
    }

    public String getKey() {
        return key;
    }

    public Rule getMainRule() {
        return mainRule;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
