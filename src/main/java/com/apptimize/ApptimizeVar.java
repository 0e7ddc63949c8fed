package com.apptimize;

/**
 * A dynamic variable: a typed value whose default the app gives and that an experiment may override.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        VariableRegistry.register(this);
    }

    /** A variable whose type is its default value's class. */
    public static <T> ApptimizeVar<T> of(String name, T defaultValue) {
        return new ApptimizeVar<T>(name, defaultValue.getClass().getSimpleName(), null, defaultValue);
    }

    /** The current value: the experiment's value when the user is enrolled, else the default. */
    public T value() {
        ApptimizeManager manager = Apptimize.attributeStore;
        return manager == null ? defaultValue : manager.getVariableValue(this);
    }
}
