package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * A string map compared as a pattern against other maps (MATCHES_ANY_MAP filter rules).
 */
class MapComponent {
    private final Map<String, String> entries;

    MapComponent(Map<String, String> entries) {
        this.entries = entries != null ? entries : Collections.<String, String>emptyMap();
    }

    /**
     * Returns -1 unless every entry of this map is in the other one (values compared as the
     * options say), else the number of the other map's further entries.
     */
    int compare(MapComponent other, ComparisonOptions options) {
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            Object value = other.entries.get(entry.getKey());
            String actual = value != null ? value.toString() : null;
            String expected = entry.getValue();
            if (actual == null || expected == null) {
                if (actual != expected) {
                    return -1;
                }
            } else if (options.ignoreCase ? !actual.equalsIgnoreCase(expected) : !actual.equals(expected)) {
                return -1;
            }
        }
        return other.entries.size() - entries.size();
    }
}
