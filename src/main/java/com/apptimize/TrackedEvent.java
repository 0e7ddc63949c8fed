package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An event waiting for upload: a tracked event with its values, or an enrollment (then {@link #enrollment} is set).
 */
class TrackedEvent {
    final String name;
    final EventType type;
    final Map<String, Object> values;
    final TestKey enrollment;
    final String userId;
    final long timestamp;

    TrackedEvent(String name, EventType type, Map<String, Object> values, TestKey enrollment, String userId, long timestamp) {
        this.name = name;
        this.type = type;
        this.values = values == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(values));
        this.enrollment = enrollment;
        this.userId = userId;
        this.timestamp = timestamp;
    }
}
