/*
 * Describes one view-path step and renders it as JSON or text; a list of steps becomes a JSON
 * array or a slash-joined path.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a view path: the class of the view or fragment, its kind, and its index among its siblings.
 */
public class Component {
    static final String CLASS_KEY = "class";
    static final String KIND_KEY = "kind";
    static final String INDEX_KEY = "index";
    static final String SEPARATOR = "/";

    private final Class<?> type;
    private final String kind;
    private final Integer index;

    public Component(Class<?> type, String kind, Integer index) {
        this.type = type;
        this.kind = kind;
        this.index = index;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CLASS_KEY, type.getName());
        // putOpt skips a null kind or index, so the JSON then holds only the class name.
        json.putOpt(KIND_KEY, kind);
        json.putOpt(INDEX_KEY, index);
        return json;
    }

    static JSONArray toJsonArray(List<Component> components) throws JSONException {
        JSONArray array = new JSONArray();
        for (Component component : components) {
            array.put(component.toJson());
        }
        return array;
    }

    /** @return the path as one string, root first */
    static String joinPath(List<Component> path) {
        StringBuilder joined = new StringBuilder();
        for (Component component : path) {
            // Each step gets a leading separator: an empty path gives an empty string, and steps A
            // and B give /A/B.
            joined.append(SEPARATOR).append(component);
        }
        return joined.toString();
    }

    @Override
    public String toString() {
        // For example, class com.example.Row with kind list and index 2 prints as
        // com.example.Row:list[2]; with both null, only the class name prints.
        return type.getName() + (kind != null ? ":" + kind : "") + (index != null ? "[" + index + "]" : "");
    }
}
