package com.apptimize;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * On the dispatcher thread: parses a fetched config and hands its tests to the experiment manager.
 */
class SendConfigTask extends BaseTask {
    final SessionController controller;
    final JSONObject json;
    final String source;

    SendConfigTask(SessionController controller, JSONObject json, HttpURLConnection connection, String source) {
        this.controller = controller;
        this.json = json;
        this.source = source;
    }

    @Override
    public void run() {
        ExperimentConfig config;
        try {
            config = ExperimentConfig.fromJson(json, null);
        } catch (org.json.JSONException e) {
            Logger.errorThrowable(SendConfigTask.class.getSimpleName(), source, e);
            return;
        }
        TestSetState testSet = new TestSetState(0, Collections.emptyList(), config, null);
        controller.userProfile.processEvent(testSet, null, source, true);
    }
}
