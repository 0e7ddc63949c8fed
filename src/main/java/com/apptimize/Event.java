/*
 * Holds a private copy of a trigger event's JSON as a leaf of the targeting tree. Both reading and
 * writing copy the object, so neither the source JSON nor a returned one can change the stored
 * state.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trigger event of a configuration, kept as read; a leaf of the configuration tree.
 */
public class Event implements TargetNode {
    private final JSONObject json;

    private Event(JSONObject json) {
        this.json = json;
    }

    public static Event fromJson(JSONObject json, EventSink owner) {
        try {
            // Round-trips through the string form to get an independent deep copy.
            return new Event(new JSONObject(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean matches(TargetNodeVisitor visitor) {
        return visitor.visitEvent(this);
    }

    @Override
    public List<TargetNode> getChildren() {
        return Collections.emptyList();
    }
}
