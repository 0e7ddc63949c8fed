package com.apptimize;

import org.json.JSONException;

/**
 * One named part of a BackedStore: supplies the value to save and takes the value loaded.
 */
abstract class JsonCallback<T> {
    /** Name the value is stored under. */
    public abstract String getTag();

    /** Current value to save; null saves nothing. */
    public abstract T getConfig() throws JSONException;

    /** Takes the loaded value (null when none was stored). */
    public abstract void setConfig(T value) throws JSONException;

    /** Whether the stored value is kept when getConfig() gives null (read-only parts). */
    public boolean isRequired() {
        return false;
    }
}
