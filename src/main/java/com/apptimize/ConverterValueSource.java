package com.apptimize;

import org.json.JSONArray;

// The kinds of drawable a converter can describe, by their component type names.
class ConverterValueSource implements ValueSource<JSONArray> {
    final DrawableConverter converter;

    ConverterValueSource(DrawableConverter converter) {
        this.converter = converter;
    }

    @Override
    public JSONArray get() {
        JSONArray array = new JSONArray();
        for (Class<?> type : converter.getComponentTypes()) {
            array.put(type.getSimpleName());
        }
        return array;
    }
}
