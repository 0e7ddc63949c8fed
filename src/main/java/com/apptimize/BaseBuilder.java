/*
 * Base for builders of payloads that carry no fields of their own; build wraps the builder in an
 * EmptyPayload.
 */
package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends PayloadBuilder<T, EmptyPayload> {
    public BaseBuilder(PayloadType type) {
        super(type);
    }

    @Override
    public EmptyPayload build() {
        return new EmptyPayload(this);
    }
}
