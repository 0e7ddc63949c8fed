/*
 * Builds a rule whose actions come from the JSON "actions" array, after the base Rule has read its
 * properties; each action wraps the rule parsed from its entry's "target".
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual rule made of actions.
 */
public class RuleGroup extends Rule {
    private final List<Action> actions;

    RuleGroup(JSONObject json) throws JSONException {
        super(json);
        List<Action> list = new ArrayList<Action>();
        // getJSONArray throws JSONException when "actions" is missing or not an array, which fails
        // the whole construction.
        JSONArray array = json.getJSONArray("actions");
        for (int i = 0; i < array.length(); i++) {
            // A missing target gives an action wrapping null; a target with its own actions nests
            // another RuleGroup.
            list.add(new Action(Rule.fromJson(array.getJSONObject(i).optJSONObject("target"))));
        }
        this.actions = Collections.unmodifiableList(list);
    }

    public List<Action> getActions() {
        return actions;
    }
}
