/*
 * Task that, when run, writes a trace entry and then reports the stored test info to an
 * enrollment-change listener through onEnrolledInTest.
 */
package com.apptimize;

/**
 * Task that notifies a Apptimize.OnTestEnrollmentChangedListener of an event.
 **/
 class EnrollmentNotifier extends BaseTask {
    final ExperimentManager experimentManager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    /**
     * Trace label, built once at class load by the XOR routine below.
     */
    private static final String logTag = decode("");

    EnrollmentNotifier(ExperimentManager experimentManager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.experimentManager = experimentManager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    /**
     * Decodes an obfuscated string by XOR with a five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats with period five: characters 0 and 5 both use 88, and characters 4
            // and 9 both use 68.
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The trace comes before the callback, so it is recorded even if the listener throws.
        DebugLog.trace(logTag);
        // The listener runs on whatever thread executes this task. An exception it throws
        // propagates out of run.
        listener.onEnrolledInTest(testInfo);
    }
}
