/*
 * A self-typed builder of experiment-ids payloads. Callers add user ids and event records to the
 * live collections that the getters return, then build hands the builder to the payload.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ExperimentIdsPayloadBuilder<T extends ExperimentIdsPayloadBuilder<T>> extends PayloadBuilder<T, ExperimentIdsPayload> {
    private Collection<Long> userIds = new ArrayList<>();
    private Collection<EventRecord> events = new ArrayList<>();

    public ExperimentIdsPayloadBuilder(PayloadType type) {
        super(type);
    }

    public Collection<Long> getUserIds() {
        return userIds;
    }

    public Collection<EventRecord> getEvents() {
        return events;
    }

    @Override
    public ExperimentIdsPayload build() {
        return new ExperimentIdsPayload(this);
    }
}
