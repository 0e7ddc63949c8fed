/*
 * Turns activity lifecycle events into app-level foreground and background notices for
 * AppStateListeners. The first resumed activity moves the app to FOREGROUND and calls onStart or
 * onResume. The last pause sets BACKGROUND_PENDING and arms the background timer, and
 * onAppForeground completes the move to BACKGROUND with onBackground. New listeners get the last
 * state replayed. State checks run under this tracker's lock, and listeners are called outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppStateTracker implements ListenerRegistry, AppStateSource {
    private static final String[] lookupStrings;

    private static final String TAG;

    private final AppRuntime runtime;

    private final SessionCache sessionCache;

    private AppState appState;
    private VisibilityState visibilityState = VisibilityState.NONE;

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private BackgroundTimer backgroundTimer;

    /**
     * Copy-on-write: a dispatch iterates a snapshot, so a listener added meanwhile is neither
     * called by that dispatch nor disturbs it.
     */
    private List<ListenerWrapper> listeners = new CopyOnWriteArrayList<>();

    /**
     * Weak-keyed sets let a collected activity drop out without a pause or stop. This set is
     * package-private because ActivityLifecycleHandler removes from it under this tracker's lock.
     */
    Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());


    static { // decode the lookup strings
        String[] strings = new String[]{"", "", "", ""};
        byte[] xorKey = new byte[] {81, 85, 103, 30, 42};
        for (int s = 0; s < strings.length; ++s) {
            char[] chars = strings[s].toCharArray();
            byte keyIndex = 0;
            for (int c = 0; c < chars.length; c++) {
                chars[c] = (char) (((int) chars[c]) ^ xorKey[keyIndex]);
                keyIndex = (byte)((keyIndex + 1) % xorKey.length);
            }
            strings[s] = new String(chars).intern();
        }
        lookupStrings = strings;
        TAG = AppStateTracker.class.getSimpleName();
    }

    public AppStateTracker(final ActivityCallbackSource activityCallbacks, AppRuntime runtime, SessionCache sessionCache) {
        this.sessionCache = sessionCache;
        this.runtime = runtime;
        backgroundTimer = runtime.getTimerFactory().createTimer(new BackgroundTimerTask(this));
        appState = AppState.INITIAL;

        if (activityCallbacks != null) {
            activityCallbacks.registerCallbacks(new ActivityLifecycleHandler(this, null));
        }
        if (RuntimeFlags.enabled) {
            BaseTask.counter++;
        }
    }

    /**
     * Adds a listener.
     * The listener will be immediately notified of the current state.
     */
    @Override
    public void addListener(AppStateListener listener) {
        // The replay happens before the listener joins the list.
        notifyListener(listener);
        listeners.add(new ListenerWrapper(sessionCache, listener));
    }

    /**
     * With RuntimeFlags.enabled off, RESUMED replays onResume, BACKGROUND replays onBackground,
     * and STARTED replays onStart. A NONE state or a collected activity replays nothing.
     */
    private void notifyListener(AppStateListener listener) {
        boolean flag = RuntimeFlags.enabled;
        Activity currentActivity = this.currentActivity.get();
        if (currentActivity != null) {
            switch (visibilityState) {
                case RESUMED: {
                    listener.onResume(currentActivity);
                    if (!flag) return;
                }
                case BACKGROUND: {
                    listener.onBackground();
                    if (!flag) return;
                }
                case STARTED: {
                    listener.onStart(currentActivity);
                }
            }
        }
    }

    /**
     * Acts only from BACKGROUND_PENDING. If an activity resumed in the meantime, the state is
     * FOREGROUND again and this does nothing.
     */
    final void onAppForeground() {
        boolean movedToBackground = false;
        boolean flag = RuntimeFlags.enabled;
        synchronized (this) {
            if (appState == AppState.BACKGROUND_PENDING) {
                appState = AppState.BACKGROUND;
                movedToBackground = true;
                if (flag) movedToBackground = false;
            }
        }

        if (movedToBackground) {
            visibilityState = VisibilityState.BACKGROUND;
            Iterator iterator = listeners.iterator();

            do {
                if (!iterator.hasNext()) {
                    return;
                }

                AppStateListener listener = (AppStateListener) iterator.next();
                listener.onBackground();
            } while (!flag);
        }
    }

    /**
     * Only from FOREGROUND or INITIAL does it set BACKGROUND_PENDING and fire the timer, either
     * now or after 600 ms; a repeat call only logs. For example, if the last activity pauses at 0
     * ms and another resumes at 300 ms, dispatchActivityStarted returns the app to FOREGROUND
     * without notifying anyone.
     */
    synchronized void enterBackground(boolean immediately) {
        if (appState != AppState.BACKGROUND_PENDING && appState != AppState.BACKGROUND) {
            appState = AppState.BACKGROUND_PENDING;
            if (immediately) {
                backgroundTimer.fireNow();
                if (!RuntimeFlags.enabled) return;
            }

            backgroundTimer.fireAfter(600L);
        } else {
            ApptimizeLogger.warningGated(TAG, lookupStrings[0]);
        }
    }

    /**
     * With RuntimeFlags.enabled off, INITIAL goes to FOREGROUND and calls onStart. BACKGROUND goes
     * to FOREGROUND and calls onResume. BACKGROUND_PENDING returns to FOREGROUND quietly, and
     * FOREGROUND only logs.
     */
    private void dispatchActivityStarted(Activity activity) {
        boolean shouldNotify = false;
        boolean resumed = false;
        boolean flag = RuntimeFlags.enabled;
        synchronized (this) {
            switch (appState) {
                case FOREGROUND:
                    ApptimizeLogger.warningSecondary(TAG, lookupStrings[3]);
                    if (!flag) break;
                case BACKGROUND_PENDING:
                    appState = AppState.FOREGROUND;
                    if (!flag) break;
                case BACKGROUND:
                    appState = AppState.FOREGROUND;
                    shouldNotify = true;
                    resumed = true;
                    if (!flag) break;
                case INITIAL:
                    appState = AppState.FOREGROUND;
                    shouldNotify = true;
                default:
            }
        }

        if (shouldNotify) {
            visibilityState = resumed ? VisibilityState.RESUMED : VisibilityState.STARTED;
            currentActivity = new WeakReference<>(activity);
            Iterator iterator = listeners.iterator();

            do {
                if (!iterator.hasNext()) {
                    return;
                }

                AppStateListener listener = (AppStateListener) iterator.next();
                if (resumed) {
                    listener.onResume(activity);
                    if (!flag) {
                        continue;
                    }
                }

                listener.onStart(activity);
            } while (!flag);
        }
    }

    /**
     * With RuntimeFlags.enabled off, it scans every frame of the current thread's stack for the
     * class and method names held in lookupStrings[1] and lookupStrings[2].
     */
    final boolean isCalledFromWatchedMethod() {
        boolean flag = RuntimeFlags.enabled;
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int length = stackTraceElements.length;
        int index = 0;

        while (index < length) {
            StackTraceElement element = stackTraceElements[index];
            if (element.getClassName().equals(lookupStrings[1]) && element.getMethodName().equals(lookupStrings[2])) {
                return true;
            }

            ++index;
            if (flag) break;
        }

        return false;
    }

    /**
     * Only the change from no resumed activity to one dispatches. A second activity, or a repeated
     * resume, doesn't.
     */
    void onActivityResumed(Activity activity) {
        boolean isFirst = false;
        synchronized (this) {
            boolean noneResumed = resumedActivities.isEmpty();
            resumedActivities.add(activity);
            if (noneResumed) {
                isFirst = true;
            }
        }

        if (isFirst) {
            dispatchActivityStarted(activity);
        }
    }

    synchronized void addStartedActivity(Activity activity) {
        startedActivities.add(activity);
    }

    final synchronized void removeStartedActivity(Activity activity) {
        startedActivities.remove(activity);
    }
}
