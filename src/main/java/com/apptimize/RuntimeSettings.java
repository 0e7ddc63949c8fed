package com.apptimize;

/**
 * Settings that change while the SDK runs: the user key the config is fetched for.
 */
class RuntimeSettings {
    private volatile String userKey;

    RuntimeSettings(String userKey) {
        this.userKey = userKey;
    }

    String getUserKey() {
        return userKey;
    }
}
