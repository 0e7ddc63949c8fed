package com.apptimize;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties the SDK knows how to read and change on views. It finds a view's property by name, describes
 * a view's current property values for the editor, under the keys that {@link ViewNode} reads back, and reads a
 * property's value from the editor's JSON.
 */
public class WrapperConfig {
    private static final String TAG = WrapperConfig.class.getSimpleName();

    private final List<Property<?, ?, ?>> properties = new ArrayList<Property<?, ?, ?>>();

    public synchronized WrapperConfig register(Property<?, ?, ?> property) {
        properties.add(property);
        return this;
    }

    public synchronized Property getProperty(View view, String name) {
        for (Property<?, ?, ?> property : properties) {
            if (property.getName().equals(name) && property.appliesTo(view)) {
                return property;
            }
        }
        return null;
    }

    /** @return the named property's value for this value of the editor's JSON (the JSON value for no property) */
    public synchronized Object fromJson(String name, Object json) throws JSONException, ConversionException {
        for (Property<?, ?, ?> property : properties) {
            if (property.getName().equals(name)) {
                return property.fromJson(json);
            }
        }
        return json;
    }

    public synchronized JSONArray readProperties(View view) {
        JSONArray result = new JSONArray();
        for (Property<?, ?, ?> property : properties) {
            if (!property.appliesTo(view)) {
                continue;
            }
            try {
                JSONObject item = new JSONObject();
                item.put(ViewNode.strings[19], property.getName());
                item.put(ViewNode.strings[20], property.toJson(property.getValue(view)));
                result.put(item);
            } catch (PropertyException e) {
                Logger.warningThrowable(TAG, property.getName(), e);
            } catch (JSONException e) {
                Logger.warningThrowable(TAG, property.getName(), e);
            }
        }
        return result;
    }
}
