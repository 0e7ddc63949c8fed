package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view of a given class.
 *
 * @param <T> the type of the property's value
 * @param <V> the class of view that has the property
 */
public interface ViewBinder<T, V extends View> {

    Class<V> getViewClass();

    /** @return the setter through which the app changes the property */
    Method getMethod() throws NoSuchMethodException;

    void apply(V view, T value);

    T toState(V view);
}
