package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keys known per experiment (for targeting and key resolution), and a config forced on this device (preview),
 * which it offers as a config source.
 */
class ExperimentKeyStore implements ConfigDataSource {
    private final Map<String, Set<String>> keys = new HashMap<String, Set<String>>();
    private EvalContextProvider stateProvider;
    private ConfigState forcedState;

    synchronized void setStateProvider(EvalContextProvider provider) {
        stateProvider = provider;
    }

    ConfigDataSource getConfigProvider() {
        return this;
    }

    ExperimentKeyStore getKeyResolver() {
        return this;
    }

    synchronized Map<String, Set<String>> getKeys() {
        return new HashMap<String, Set<String>>(keys);
    }

    @Override
    public synchronized ConfigState getState() {
        return forcedState;
    }
}
