/*
 * Immutable value holding four key lists, one fallback key and two timestamps; the lists are
 * copied on construction and exposed read-only.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which SDK keys to fetch the config with, in which situation, and the poll intervals (ms).
 */
class ConfigSnapshot {
    private final List<String> cachedKeys;
    private final List<String> primaryKeys;
    private final List<String> secondaryKeys;
    private final List<String> defaultKeys;
    private final String fallbackKey;
    private final long latestTimestamp;
    private final long defaultTimestamp;

    ConfigSnapshot(List<String> cachedKeys, List<String> primaryKeys, List<String> secondaryKeys,
                   List<String> defaultKeys, String fallbackKey, long latestTimestamp, long defaultTimestamp) {
        this.cachedKeys = copy(cachedKeys);
        this.primaryKeys = copy(primaryKeys);
        this.secondaryKeys = copy(secondaryKeys);
        this.defaultKeys = copy(defaultKeys);
        this.fallbackKey = fallbackKey;
        this.latestTimestamp = latestTimestamp;
        this.defaultTimestamp = defaultTimestamp;
    }

    private static List<String> copy(List<String> keys) {
        // A null list becomes an empty one, and any other is copied and wrapped read-only, so
        // later changes to the caller's list never show here and the getters can hand the lists
        // out directly.
        return keys == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(keys));
    }

    List<String> getCachedKeys() {
        return cachedKeys;
    }

    List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    List<String> getSecondaryKeys() {
        return secondaryKeys;
    }

    List<String> getDefaultKeys() {
        return defaultKeys;
    }

    String getFallbackKey() {
        return fallbackKey;
    }

    long getLatestTimestamp() {
        return latestTimestamp;
    }

    long getDefaultTimestamp() {
        return defaultTimestamp;
    }

    boolean isEmpty() {
        // Only the four key lists count: a snapshot with a fallback key and timestamps but no
        // listed keys is still empty.
        return cachedKeys.isEmpty() && primaryKeys.isEmpty() && secondaryKeys.isEmpty() && defaultKeys.isEmpty();
    }

    @Override
    public String toString() {
        // Fields in declaration order, separated by spaces; a null fallback key prints as null.
        return cachedKeys + " " + primaryKeys + " " + secondaryKeys + " " + defaultKeys + " " + fallbackKey
                + " " + latestTimestamp + " " + defaultTimestamp;
    }
}
