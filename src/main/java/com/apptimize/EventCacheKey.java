/*
 * A value key made of a class, a kind string and an optional index, with equality and hashing over
 * all three, so equal steps share one cache entry.
 */
package com.apptimize;

/**
 * Key of {@link EventCache}: class, kind and index of a path step.
 */
final class EventCacheKey {
    private final Class<?> type;
    private final String kind;
    private final Integer index;

    EventCacheKey(Class<?> type, String kind, Integer index) {
        this.type = type;
        this.kind = kind;
        this.index = index;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EventCacheKey)) {
            return false;
        }
        EventCacheKey key = (EventCacheKey) other;
        // The type and kind must be non-null, because equals and hashCode dereference them. A null
        // index equals only another null index, and it hashes as 0.
        return type.equals(key.type) && kind.equals(key.kind)
                && (index == null ? key.index == null : index.equals(key.index));
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + kind.hashCode()) * 31 + (index != null ? index.hashCode() : 0);
    }
}
