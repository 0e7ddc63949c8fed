/*
 * Keeps an ordered, synchronized list of SDK events, each stored as an unmodifiable map of its
 * data plus its type name.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own events (markers found, SDK disabled ...), kept for targeting.
 */
class EventLog {
    static final String TYPE_KEY = EventType.class.getSimpleName();
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

    synchronized void logWithData(EventType type, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<String, Object>();
        if (data != null) event.putAll(data);
        // This is put after the data, so the type name replaces any data entry under the same key.
        event.put(TYPE_KEY, type.name());
        events.add(Collections.unmodifiableMap(event));
    }

    void log(EventType type) {
        logWithData(type, null);
    }

    synchronized List<Map<String, Object>> getEvents() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<Map<String, Object>>(events);
    }
}
