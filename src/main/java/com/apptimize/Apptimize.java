package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Public facade of the SDK: the listener interfaces an app registers and the state shared with the SDK's tasks.
 */
public final class Apptimize {
    private static final String TAG = Apptimize.class.getSimpleName();

    static boolean earlyExit;
    static boolean controlFlag;
    static boolean debugFlag;

    /** Decides whether a call is blocked before it runs (null: nothing is blocked). */
    static CallGuard callGuard;
    static Object guardTarget;

    /** The running SDK instance; null until the SDK has been started. */
    static ApptimizeManager attributeStore;

    /** Internal attributes recorded before the SDK was started; applied at start. */
    static final Map<String, Object> pendingAttributes = new HashMap<String, Object>();

    private Apptimize() {
    }

    static void logWarning(String message) {
        ApptimizeLogger.warning(TAG, message);
    }

    /** The session was paused (opted out): stop tracking in the running instance. */
    static void handleSessionPaused() {
        ApptimizeManager manager = attributeStore;
        if (manager != null && manager.getStore() != null) {
            manager.getStore().shutdownTracking();
        }
    }

    interface CallGuard {
        boolean blocks(ApptimizeOptions.LogLevel level, Object target, String tag);
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
