/*
 * Converts any JSON value into a new PlaceholderComponent and any component into JSONObject.NULL,
 * ignoring the argument in both directions.
 */
package com.apptimize;

import org.json.JSONObject;

public class PlaceholderSerializer implements TypeConverter<Object, PlaceholderComponent> {
    @Override
    public Class<Object> getInputType() {
        return Object.class;
    }

    @Override
    public Class<PlaceholderComponent> getOutputType() {
        return PlaceholderComponent.class;
    }

    @Override
    public Object toJson(PlaceholderComponent component) {
        return JSONObject.NULL;
    }

    @Override
    public PlaceholderComponent fromJson(Object json) {
        return new PlaceholderComponent();
    }
}
