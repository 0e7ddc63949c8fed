package com.apptimize;

/**
 * Runs after an attribute change was re-evaluated: logs what changed and tells the config listeners.
 */
class UpdateCallback extends AttributesAppliedTask {
    private static final String TAG = UpdateCallback.class.getSimpleName();
    final String message;

    UpdateCallback(ExperimentManager manager, String message) {
        super(manager);
        this.message = message;
    }

    @Override
    public void run() {
        ApptimizeLogger.debugGated(TAG, message);
        super.run();
    }
}
