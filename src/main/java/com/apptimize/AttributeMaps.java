package com.apptimize;

import java.util.Map;

/**
 * Helpers for attribute maps.
 */
final class AttributeMaps {
    private AttributeMaps() {
    }

    /** @return true when both maps are null, or hold the same entries */
    static boolean areEqual(Map<?, ?> first, Map<?, ?> second) {
        return SessionIds.equalsNullSafe(first, second);
    }
}
