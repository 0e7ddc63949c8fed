package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keys known per experiment (for targeting and key resolution), and a config forced on this device (preview),
 * which it offers as a config source. Neither is ever set: there are no keys and no forced config.
 */
class ExperimentKeyStore implements ConfigDataSource {
    void setStateProvider(EvalContextProvider provider) {
    }

    ConfigDataSource getConfigProvider() {
        return this;
    }

    ExperimentKeyStore getKeyResolver() {
        return this;
    }

    Map<String, Set<String>> getKeys() {
        return new HashMap<String, Set<String>>();
    }

    @Override
    public ConfigState getState() {
        return null;
    }
}
