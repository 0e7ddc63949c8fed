package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends PayloadBuilder<T, EmptyPayload> {
    public BaseBuilder(PayloadType manager) {
        super(manager);
    }

    @Override
    public EmptyPayload build() {
        return new EmptyPayload(this);
    }
}
