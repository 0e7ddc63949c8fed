package com.apptimize;

/**
 * What a cached path step is made from.
 */
final class EventDefinition {
    final Class<?> type;
    final Integer index;
    final String kind;

    EventDefinition(Class<?> type, Integer index, String kind) {
        this.type = type;
        this.index = index;
        this.kind = kind;
    }
}
