package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the payload builders: the fields every recorded payload carries.
 */
public abstract class PayloadBuilder<T extends PayloadBuilder<T, P>, P extends BasePayload> {
    private final PayloadType type;
    private String userId;
    private long sequenceNumber = -1;
    private long timestamp = -1;
    private long endTimestamp = -1;
    private long recordedTime = -1;
    private Map<String, Object> attributes = Collections.emptyMap();

    public PayloadBuilder(PayloadType type) {
        this.type = type;
    }

    public abstract P build();

    protected abstract T self();

    public T setUserId(String userId) {
        this.userId = userId;
        return self();
    }

    public T setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return self();
    }

    /** Time the event happened. */
    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    /** Time the event ended (same as the timestamp for an instant event). */
    public T setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
        return self();
    }

    /** Time the event is recorded under, kept increasing by the dispatcher. */
    public T setRecordedTime(long recordedTime) {
        this.recordedTime = recordedTime;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    public PayloadType getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public long getRecordedTime() {
        return recordedTime;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
