package com.apptimize;

import org.json.JSONArray;

// The kinds of drawable a converter can describe, by their component type names.
class ConverterValueSource implements ValueSource<JSONArray> {
    final DrawableConverter converter;

    ConverterValueSource(DrawableConverter converter) {
        this.converter = converter;
    }
}
