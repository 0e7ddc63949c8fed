package com.apptimize;

import org.json.JSONException;

// Converts between a JSON-side value (J) and a model value (T).
public interface TypeConverter<J, T> {
    J toJson(T value);

    T fromJson(J json) throws JSONException, ConversionException;

    Class<J> getInputType();

    Class<T> getOutputType();
}
