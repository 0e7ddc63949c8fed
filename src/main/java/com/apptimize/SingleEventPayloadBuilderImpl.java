package com.apptimize;

class SingleEventPayloadBuilderImpl extends SingleEventPayloadBuilder<SingleEventPayloadBuilderImpl> {

    protected SingleEventPayloadBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected SingleEventPayloadBuilderImpl self() {
        return this;
    }
}
