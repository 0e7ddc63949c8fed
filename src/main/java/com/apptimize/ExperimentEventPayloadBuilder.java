/*
 * A self-typed builder of experiment-event payloads, holding a variant id, user ids and event
 * records; build passes the builder itself to the payload.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ExperimentEventPayloadBuilder<T extends ExperimentEventPayloadBuilder<T>> extends PayloadBuilder<T, ExperimentEventPayload> {
    private int variantId;
    /**
     * The getters return these live collections, so callers fill them before calling build.
     */
    private Collection<Long> userIds = new ArrayList<>();
    private Collection<EventRecord> events = new ArrayList<>();

    public ExperimentEventPayloadBuilder(PayloadType type) {
        super(type);
    }

    public int getVariantId() {
        return variantId;
    }

    public Collection<Long> getUserIds() {
        return userIds;
    }

    public Collection<EventRecord> getEvents() {
        return events;
    }

    @Override
    public ExperimentEventPayload build() {
        return new ExperimentEventPayload(this);
    }
}
