package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature flags known to this device, for targeting.
 */
class FlagStore {
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<String, Boolean>(flags);
    }
}
