/*
 * Reads and writes one view property through reflection: toState calls the public no-argument
 * getter by name and returns its result, and apply finds the public one-argument setter and calls
 * it with the value. Lookup or access failures and exceptions thrown by the getter or setter are
 * all rethrown as IllegalStateException carrying the method name.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@link ViewBinder} over a public getter and setter pair of the view class.
 */
public class MethodBinder<T, V extends View> implements ViewBinder<T, V> {
    private final Class<V> viewClass;
    private final Class<T> valueClass;
    private final String getterName;
    private final String setterName;

    public MethodBinder(Class<V> viewClass, Class<T> valueClass, String getterName, String setterName) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.getterName = getterName;
        this.setterName = setterName;
    }

    @Override
    public Class<V> getViewClass() {
        return viewClass;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Class.getMethod matches parameter types exactly and only finds public methods, so
        // valueClass must equal the setter's declared type; Integer.class does not match a setter
        // taking int.
        return viewClass.getMethod(setterName, valueClass);
    }

    @Override
    public void apply(V view, T value) {
        try {
            // The setter is looked up again on every apply.
            getMethod().invoke(view, value);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(setterName, e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception the setter itself threw, so the cause is the real error, not
            // the reflection wrapper.
            throw new IllegalStateException(setterName, e.getCause());
        }
    }

    @Override
    public T toState(V view) {
        try {
            // The cast is unchecked, so a getter returning another type fails only where the
            // caller uses the value.
            return (T) viewClass.getMethod(getterName).invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(getterName, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(getterName, e.getCause());
        }
    }
}
