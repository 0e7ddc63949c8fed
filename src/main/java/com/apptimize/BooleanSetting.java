package com.apptimize;

/**
 * A switch that can be changed while the SDK runs.
 */
class BooleanSetting {
    private volatile boolean value;

    BooleanSetting(boolean value) {
        this.value = value;
    }

    boolean get() {
        return value;
    }
}
