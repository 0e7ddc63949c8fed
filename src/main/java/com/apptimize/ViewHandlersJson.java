package com.apptimize;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The event handlers of a view node for the editor: each event the node has bindings for, with their actions.
 */
class ViewHandlersJson extends org.json.JSONObject {

    ViewHandlersJson(ViewNode node, View view) {
        for (Binding binding : node.state.getBindings()) {
            try {
                JSONArray actions = optJSONArray(binding.getEvent());
                if (actions == null) {
                    actions = new JSONArray();
                    put(binding.getEvent(), actions);
                }
                actions.put(String.valueOf(binding.getAction()));
            } catch (JSONException e) {
                Logger.warningThrowable(ViewNode.TAG, view.getClass().getName(), e);
            }
        }
    }
}
