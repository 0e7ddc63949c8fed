package com.apptimize;

/**
 * The config last saved in the config store, offered to the enrollment controller.
 */
class ConfigStoreProvider implements ConfigDataSource {
    private final ConfigStore store;
    private ConfigState saved;

    ConfigStoreProvider(ConfigStore store) {
        this.store = store;
    }

    synchronized void save(ConfigState state) {
        saved = state;
    }

    @Override
    public synchronized ConfigState getState() {
        return saved;
    }
}
