/*
 * Gathers a name and a property map for an AttributesPayload. The setters return self() for
 * chaining, and build passes the builder to the payload constructor, which reads the private
 * fields through the static getters.
 */
package com.apptimize;

import java.util.Map;

public abstract class PropertiesBuilder<T extends PropertiesBuilder<T>> extends PayloadBuilder<T, AttributesPayload> {
    private String name;
    private Map<String, Object> properties;

    public PropertiesBuilder(PayloadType type) {
        super(type);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    /**
     * The map is kept by reference, not copied; unset fields read as null.
     */
    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return self();
    }

    @Override
    public AttributesPayload build() {
        return new AttributesPayload(this);
    }

    static String getName(PropertiesBuilder builder) {
        return builder.name;
    }

    static Map getProperties(PropertiesBuilder builder) {
        return builder.properties;
    }
}
