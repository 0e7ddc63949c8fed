/*
 * Collects a name, an EventType handler and a map of extras through chained setters, each
 * returning self() so subclasses keep their own type. build passes the builder itself to
 * CustomAttributesPayload, which reads the private fields through the static package-level
 * getters.
 */
package com.apptimize;

import java.util.Map;

public abstract class ExtrasBuilder<T extends ExtrasBuilder<T>> extends PayloadBuilder<T, CustomAttributesPayload> {
    private String name;
    private EventType eventType;
    private Map<String, Object> extras;

    public ExtrasBuilder(PayloadType type) {
        super(type);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setHandler(EventType eventType) {
        this.eventType = eventType;
        return self();
    }

    /**
     * Keeps the caller's map reference as given, so later changes to that map show through the
     * getter.
     */
    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return self();
    }

    @Override
    public CustomAttributesPayload build() {
        return new CustomAttributesPayload(this);
    }

    /**
     * The static accessors take a raw builder so any parameterization can be read; a field whose
     * setter was never called reads as null.
     */
    static String getName(ExtrasBuilder builder) {
        return builder.name;
    }

    static EventType getHandler(ExtrasBuilder builder) {
        return builder.eventType;
    }

    static Map getExtras(ExtrasBuilder builder) {
        return builder.extras;
    }
}
