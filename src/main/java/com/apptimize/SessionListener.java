package com.apptimize;

import java.util.Map;

/**
 * Told of enrollments and tracked events as they happen.
 */
public interface SessionListener {
    void onEnrollmentChanged(long testId);

    void onEventTracked(String eventName, EventType type, Map<String, Object> values);
}
