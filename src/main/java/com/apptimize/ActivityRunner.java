package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Helper for running tasks on activities.
 * Callbacks that need an activity are queued until one is available.
 */
public class ActivityRunner {
    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    /**
     * A log tag.
     */
    static final String tag = ActivityRunner.class.getSimpleName();
    private final ActivityLifecycleTracker activityTracker = new ActivityLifecycleTracker(this);
    private final TaskQueue mainQueue = new TaskQueue(ThreadPools.worker);
    /**
     * Thread currently running tasks for this runner.
     */
    Thread runningThread = null;
    private boolean running = false;
    /**
     * Activity currently being processed.
     */
    private Activity currentActivity = null;

    /**
     * Decodes an obfuscated string by XOR with a five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Notify activity has been resumed.
     *
     * @param activity The activity.
     */
    public void onActivityResumed(Activity activity) {
        activityTracker.onResumed(activity);
        runOnActivity();
    }

    /**
     * Notify activity has been paused.
     */
    public void onActivityPaused(Activity activity) {
        activityTracker.onPaused(activity);
    }


    /**
     * Runs a task right away if on the main thread, otherwise posts it to the view.
     */
    public void postToView(View view, BaseTask task) {
        if (ExternalStorageDirs.isOnMainThread()) {
            runGuarded(task);
        } else {
            // Forward to the provided view.
            view.post(wrapInThreadGuard(task));
        }
    }

    /**
     * Wrap a non-main task in one that only executes on the main thread, setting up state to use
     * {@link ActivityRunner} correctly.
     */
    private BaseTask wrapInThreadGuard(BaseTask task) {
        return new ThreadGuardTask(this, task);
    }

    public synchronized void runGuarded(BaseTask task) {
        Thread oldRunningThread = runningThread;
        runningThread = Thread.currentThread();
        boolean runningOld = running;
        running = true;
        try {
            ThreadPoolFactory.runWithTag(tag, task);
        } finally {
            runningThread = oldRunningThread;
            running = runningOld;
        }
    }

    /**
     * Queues the task wrapped in an activity task.
     *
     * @param task The task to run.
     */
    public void runAsync(BaseTask task) {
        enqueue(new ThreadGuardTask(this, task));
    }

    public void runDeferred(BaseTask task) {
        runWithActivity(new RunnableActivityCallback(this, task));
    }

    /**
     * Provide a activity to the current or future callback.
     */
    public void runWithActivity(final ActivityCallback callback) {
        if (!running || runningThread != Thread.currentThread()) {
            // Not running on this thread: queue the callback and wait for the next activity.
            activityTracker.enqueue(callback);
            runOnActivity();
        } else {
            // Running on this thread: the current activity is provided right away.
            try {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.enter(callback);
                }
                callback.onActivity(activityTracker.current());
            } finally {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.exit();
                }
            }
        }
    }

    private void runOnActivity() {
        // Ensure that a activity will call us back and perform any pending operations.
        final Activity activity = activityTracker.current();
        if (activity == null) {
            ApptimizeLogger.warning(tag, messages[3]);
            return;
        }

        activity.runOnUiThread(new ActivityProcessTask(this, activity));
    }

    /**
     * Process a activity on the UI thread.
     */
    synchronized void processActivity(Activity activity) {
        // Ensure callback is for the current activity.
        if (activityTracker.current() != activity) {
            // Old callback. Ignore.
            ApptimizeLogger.debug(tag, messages[0]);
            return;
        }

        // Receive a activity. Process pending callbacks.
        Thread oldRunningThread = runningThread;
        runningThread = Thread.currentThread();
        boolean runningOld = running;
        running = true;
        Activity currentActivityOld = currentActivity;
        currentActivity = activity;
        try {
            ActivityCallback callback = activityTracker.next(activity);
            while (callback != null) {
                ThreadPoolFactory.runWithTag(tag, new ActivityCallbackTask(this, callback, activity));
                callback = activityTracker.next(activity);

            }
        } finally {
            runningThread = oldRunningThread;
            running = runningOld;
            currentActivity = currentActivityOld;
        }

    }

    /**
     * Adds a task to the main queue.
     *
     * @param task The task to run.
     */
    public void enqueue(BaseTask task) {
        mainQueue.enqueue(task);
    }

    /**
     * Throws if thread checks are enabled and the current thread is not the running thread.
     */
    public void checkThread() {
        if (!DebugConfig.threadChecks) {
            return;
        }
        if (runningThread != Thread.currentThread()) {
            ApptimizeLogger.error(tag, messages[2]);
            throw new IllegalStateException(messages[1]);
        }
    }

    /**
     * Sanity check for a given activity.
     *
     * @param activity The activity.
     */
    public void assertActivity(Activity activity) {
        if (activityTracker.current() != activity) {
            ApptimizeLogger.error(tag, messages[4]);
            throw new IllegalStateException(messages[5]);
        }
    }

    /**
     * Generates an error if not executing on correct thread.
     */
    public void assertRunning() {
        checkThread();
        if (!running) {
            ApptimizeLogger.error(tag, messages[6]);
            throw new IllegalStateException(messages[7]);
        }
    }

}
