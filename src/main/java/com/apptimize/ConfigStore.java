package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Holds the current {@link ConfigSnapshot} and the config overrides; tells its controller when the
 * snapshot changes so that the poll interval follows it.
 */
class ConfigStore {
    private ConfigSnapshot snapshot;
    private Map<String, Object> overrides = Collections.emptyMap();
    private SessionController listener;

    ConfigStore(ConfigSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    synchronized void setListener(SessionController listener) {
        this.listener = listener;
    }

    synchronized ConfigSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Applies the current snapshot to the controller.
     */
    void refresh() {
        SessionController currentListener;
        synchronized (this) {
            currentListener = listener;
        }
        if (currentListener != null) {
            currentListener.fetchConfigTimestamp();
        }
    }

    synchronized Map<String, Object> getOverrides() {
        return overrides;
    }
}
