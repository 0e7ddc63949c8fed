package com.apptimize;

import org.json.JSONObject;

public class PlaceholderSerializer implements TypeConverter<Object, PlaceholderComponent> {
    @Override
    public Class<Object> getFromType() {
        return Object.class;
    }

    @Override
    public Class<PlaceholderComponent> getToType() {
        return PlaceholderComponent.class;
    }

    @Override
    public Object serialize(PlaceholderComponent obj) {
        return JSONObject.NULL;
    }

    @Override
    public PlaceholderComponent deserialize(Object json) {
        return new PlaceholderComponent();
    }
}
