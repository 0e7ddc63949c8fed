/*
 * Visitor that gathers variant keys into a set, so duplicates collapse. Which keys are added
 * depends on a RunState and a VisibilityState set through static setters.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class KeyCollector extends Visitor {
    private final Set<String> collectedKeys = new HashSet<String>();

    public KeyCollector() {}

    @Override
    public boolean visit(Variant variant) {
        // A running, non-visible status skips the variant. A running, visible status adds the key,
        // and returns at once when Flags.value is 0. Otherwise the key is added only if config is
        // not hidden.
        if (status.isRunning()) {
            if (!status.isVisible()) {
                return true;
            }

            collectedKeys.add(variant.getKey());
            if (Flags.value == 0) {
                return true;
            }
        }

        if (!config.isHidden()) {
            collectedKeys.add(variant.getKey());
        }

        return true;
    }

    static RunState setStatus(KeyCollector collector, RunState status) {
        collector.status = status;
        return status;
    }

    static VisibilityState setConfig(KeyCollector collector, VisibilityState config) {
        collector.config = config;
        return config;
    }

    /**
     * Returns the live set, not a copy.
     */
    static Set getCollectedKeys(KeyCollector collector) {
        return collector.collectedKeys;
    }

    private RunState status;
    private VisibilityState config;

}
