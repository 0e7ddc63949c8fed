package com.apptimize;

/**
 * One poll for the config: tries the SDK keys, then checks how old the local config is.
 */
class SessionTask extends BaseTask {
    final SessionController controller;

    SessionTask(SessionController controller, AppRuntime environment) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.logStart();
        if (controller.tryKeys()) {
            controller.onReady();
        } else {
            controller.logNoop();
        }
        controller.checkExpiry();
    }
}
