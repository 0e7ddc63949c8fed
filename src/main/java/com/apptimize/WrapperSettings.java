package com.apptimize;

/**
 * Runs the actions of the visual changes: the changes of a node's state and the actions of its event bindings.
 * A failing action is logged and does not stop the others.
 */
public class WrapperSettings {
    private static final String TAG = WrapperSettings.class.getSimpleName();

    public void execute(Runnable action) {
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (RuntimeException e) {
            Logger.warningThrowable(TAG, action.toString(), e);
        }
    }
}
