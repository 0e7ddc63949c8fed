/*
 * Wraps either a config record or a plain event list. getEvents reads components from the config
 * when one is set and otherwise returns the stored list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class EventSource {
    private final ObjectRecord config;
    private final List<Component> events;

    public EventSource(ObjectRecord config, List<Component> events) {
        this.config = config;
        // A null list is kept as null rather than made empty, so a source with neither config nor
        // events returns null from getEvents.
        this.events = events != null ? new ArrayList<>(events) : null;
    }

    public static EventSource fromConfig(ObjectRecord config) {
        return new EventSource(config, null);
    }

    public static EventSource fromEvents(List<Component> events) {
        return new EventSource(null, events);
    }

    public ObjectRecord getConfig() {
        return config;
    }

    public List<Component> getEvents() {
        return config != null ? config.getComponents() : events;
    }
}
