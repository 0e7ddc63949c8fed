package com.apptimize;

import org.json.JSONObject;

/**
 * The styles of the visual changes and their version. Each new set of styles takes a new version first
 * ({@link #nextVersion}); a {@link StyleApplyTask} installs its styles only if no newer version was taken since.
 */
class StyleStore {
    private int version;
    private JSONObject styles;

    synchronized Integer nextVersion() {
        return ++version;
    }

    synchronized Integer getVersion() {
        return version;
    }

    synchronized void setStyles(JSONObject styles) {
        this.styles = styles;
    }
}
