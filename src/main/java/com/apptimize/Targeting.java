/*
 * Reads the rule objects listed under one key of a JSON config into a read-only list of
 * FilterRule, and writes them back under the same key. fromJson uses the key "targeting", and
 * Triggers reuses the constructor with "triggers".
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A configuration's group of targeting filter rules, kept under its own key.
 */
public class Targeting {
    private final String key;
    private final List<FilterRule> conditions;

    protected Targeting(String key, JSONObject json, EventSink owner) {
        this.key = key;
        List<FilterRule> rules = new ArrayList<FilterRule>();
        JSONArray array = json.optJSONArray(key);
        // optJSONArray gives null when the key is missing or is not an array, and then the list
        // stays empty instead of failing.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject rule = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so positions in the list can
                // differ from those in the array.
                if (rule != null) {
                    rules.add(FilterRule.fromJson(rule, owner));
                }
            }
        }
        this.conditions = Collections.unmodifiableList(rules);
    }

    public static Targeting fromJson(JSONObject json, EventSink owner) {
        return new Targeting("targeting", json, owner);
    }

    public void writeTo(JSONObject json) {
        // An empty list writes nothing, so a config read without rules is written back without the
        // key.
        if (!conditions.isEmpty()) {
            JsonUtil.put(json, key, FilterRule.toJsonArray(conditions));
        }
    }

    public List<FilterRule> getConditions() {
        return conditions;
    }
}
