package com.apptimize;

public abstract class SingleEventPayloadBuilder<T extends SingleEventPayloadBuilder<T>> extends PayloadBuilder<T, SingleEventPayload> {
    private long eventId;
    private EventRecord event;

    public SingleEventPayloadBuilder(PayloadType type) {
        super(type);
    }

    public long getEventId() {
        return eventId;
    }

    public EventRecord getEvent() {
        return event;
    }

    @Override
    public SingleEventPayload build() {
        return new SingleEventPayload(this);
    }
}
