package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * What a state needs to turn a change into an action on one view: the known properties, the view, and the map
 * where the view's original values are kept (so that they can be restored).
 */
public class ViewContext {
    private static final String TAG = ViewContext.class.getSimpleName();

    private final WrapperConfig properties;
    private final View view;
    private final Map<Property<?, ?, ?>, Object> values;

    public ViewContext(WrapperConfig properties, View view, Map<Property<?, ?, ?>, Object> values) {
        this.properties = properties;
        this.view = view;
        this.values = values;
    }

    /** @return an action that sets the named property of the view, keeping its original value first */
    public Runnable change(final String propertyName, final Object value) {
        return new Runnable() {
            @Override
            public void run() {
                Property property = properties.getProperty(view, propertyName);
                if (property == null) {
                    Logger.warningGated(TAG, propertyName);
                    return;
                }
                try {
                    if (!values.containsKey(property)) {
                        values.put(property, property.getValue(view));
                    }
                    property.setValue(view, value);
                } catch (PropertyException e) {
                    Logger.warningThrowable(TAG, propertyName, e);
                }
            }

            @Override
            public String toString() {
                return propertyName + "=" + value;
            }
        };
    }
}
