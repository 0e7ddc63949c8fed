package com.apptimize;

/**
 * What the engine needs from the runtime: its settings and the core that dispatches calls across processes.
 */
class RuntimeConfig {
    private final RuntimeSettings settings;
    private final ApptimizeCore mainDispatcher;

    RuntimeConfig(RuntimeSettings settings, ApptimizeCore mainDispatcher) {
        this.settings = settings;
        this.mainDispatcher = mainDispatcher;
    }

    RuntimeSettings getSettings() {
        return settings;
    }

    ApptimizeCore getMainDispatcher() {
        return mainDispatcher;
    }
}
