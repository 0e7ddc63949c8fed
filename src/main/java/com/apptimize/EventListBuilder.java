/*
 * A self-typed builder for event-list payloads: build hands the builder itself to the payload,
 * which reads the collected events through the static getEvents accessor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public abstract class EventListBuilder<T extends EventListBuilder<T>> extends PayloadBuilder<T, EventListPayload> {
    private List<Component> events = new ArrayList<>();

    public EventListBuilder(PayloadType type) {
        super(type);
    }

    @Override
    public EventListPayload build() {
        return new EventListPayload(this);
    }

    static List<Component> getEvents(EventListBuilder builder) {
        return builder.events;
    }
}
