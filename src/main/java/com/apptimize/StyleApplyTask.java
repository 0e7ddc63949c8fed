package com.apptimize;

import org.json.JSONObject;

/**
 * Installs a new set of styles and applies it to every tracked record, on the UI thread of the current activity
 * (see {@link StyleActivityListener}).
 */
class StyleApplyTask extends BaseTask {
    final ConnectionManager host;
    final Integer styleVersion;
    final JSONObject styles;

    StyleApplyTask(ConnectionManager host, JSONObject styles) {
        this.host = host;
        this.styleVersion = host.styleStore.nextVersion();
        this.styles = styles;
    }

    @Override
    public void run() {
        host.nodeContext.getSession().runWithActivity(new StyleActivityListener(this));
    }
}
