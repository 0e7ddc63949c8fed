package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * A named property of a view, read and written through a {@link ViewBinder}, its values turned into the editor's
 * JSON and back by a {@link TypeConverter}. Properties are equal when their names are.
 *
 * @param <S> the type of the value in the editor's JSON
 * @param <T> the type of the value the binder reads and writes
 * @param <V> the class of view that has the property
 */
public class Property<S, T, V> {
    private final String name;
    private final ViewBinder binder;
    private final TypeConverter converter;

    public Property(String name, ViewBinder<T, ?> binder, TypeConverter<S, T> converter) {
        this.name = name;
        this.binder = binder;
        this.converter = converter;
    }

    public String getName() {
        return name;
    }

    public boolean appliesTo(View view) {
        return binder.getViewClass().isInstance(view);
    }

    public Object getValue(View view) throws PropertyException {
        if (!appliesTo(view)) {
            throw new PropertyException(name + " " + view.getClass().getName());
        }
        try {
            return binder.toState(view);
        } catch (RuntimeException e) {
            throw new PropertyException(name, e);
        }
    }

    public void setValue(View view, Object value) throws PropertyException {
        if (!appliesTo(view)) {
            throw new PropertyException(name + " " + view.getClass().getName());
        }
        try {
            binder.apply(view, value);
        } catch (RuntimeException e) {
            throw new PropertyException(name, e);
        }
    }

    public Object toJson(Object value) {
        return converter.toJson(value);
    }

    public Object fromJson(Object json) throws JSONException, ConversionException {
        return converter.fromJson(json);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Property && name.equals(((Property) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
