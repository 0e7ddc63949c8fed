package com.apptimize;

/**
 * The config store among the enrollment controller's config sources; it keeps intervals and keys, no config state.
 */
class ConfigStoreProvider {
    ConfigStoreProvider(ConfigStore store) {
    }
}
