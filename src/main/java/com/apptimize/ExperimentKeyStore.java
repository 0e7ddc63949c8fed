package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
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

    synchronized EvalContext currentContext() {
        return stateProvider == null ? null : stateProvider.provide();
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

    synchronized void addKeys(String experimentName, Set<String> experimentKeys) {
        Set<String> set = keys.get(experimentName);
        if (set == null) keys.put(experimentName, set = new HashSet<String>());
        set.addAll(experimentKeys);
    }

    synchronized Set<String> resolve(String experimentName) {
        Set<String> set = keys.get(experimentName);
        return set == null ? new HashSet<String>() : new HashSet<String>(set);
    }

    synchronized void setForcedState(ConfigState state) {
        forcedState = state;
    }

    @Override
    public synchronized ConfigState getState() {
        return forcedState;
    }
}
