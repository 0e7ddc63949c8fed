/*
 * Follows whether any activity of the app is live and turns that into started and stopped events
 * for registered listeners. addActivity and removeActivity keep a weak set of live activities. The
 * first activity added to an empty set moves the state to STARTED, and the removal that empties
 * the set moves it to STOPPING and arms a background timer for 600 ms. enterStopped later
 * completes the move to STOPPED, unless an activity arrived in between and put the state back to
 * STARTED. State and the set are guarded by the tracker's monitor, and listeners are called only
 * after that lock is released.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks activity state changes and notifies the registered lifecycle listeners.
 */
public class ActivityTracker implements LifecycleTracker {
    /**
     * Each listener is stored wrapped with the clock. The copy-on-write list lets addListener run
     * while a notification loop iterates a snapshot, without taking the monitor.
     */
    private List<TimedLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private final Clock clock;
    /**
     * A set view over a WeakHashMap that holds the activities counted as live. An entry disappears
     * once its activity is garbage collected, even without a call to removeActivity.
     */
    private Set<Activity> activities = Collections.newSetFromMap(
            new WeakHashMap<Activity, Boolean>());
    /**
     * Created once in the constructor with a StoppingTimeout for this tracker, and armed only by
     * enterStopping.
     */
    private BackgroundTimer timer;
    /**
     * One of STARTED, STOPPING or STOPPED, read and written only while holding this tracker's
     * monitor.
     */
    private ActivityState state;

    private static final String TAG = ActivityTracker.class.getSimpleName();

    /**
     * Grace period between the last activity leaving and the stop being reported. An activity
     * added within it cancels the stop by returning the state to STARTED.
     */
    private static final long STOP_DELAY_MILLIS = 600L;

    /**
     * Filled once by the static block below. Slot 0 is the text logged on a repeated start and
     * slot 1 the text logged on a repeated stop.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        // Each round of this loop produces one interned string for the slot at index, and the
        // switch on the step moves to the next slot. STRINGS is assigned only after the last slot
        // is written, so no code sees a partly filled table.
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int pass;
            if (length == 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 22;
                                break;
                            case 1:
                                key = 105;
                                break;
                            case 2:
                                key = 57;
                                break;
                            case 3:
                                key = 124;
                                break;
                            default:
                                key = 1;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    pass = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                pass = 0;
            }
        }
    }

    /**
     * Creates a new tracker and registers its activity callbacks with the application.
     */
    public ActivityTracker(ActivityCallbackSource callbackSource,
                           AppRuntime runtime,
                           Clock clock) {
        // The timer is created first and callback registration comes last, so a callback arriving
        // right away finds timer, state and clock already set.
        this.timer = runtime.getTimerFactory().createTimer(
                new StoppingTimeout(this));
        // The application starts in the stopped state.
        this.state = ActivityState.STOPPED;
        this.clock = clock;
        // With no callback source nothing feeds this tracker automatically, and it stays STOPPED
        // until addActivity is called.
        if (callbackSource != null) {
            callbackSource.registerCallbacks(new ActivityCallbacks(this));
        }
    }

    @Override
    public void addListener(LifecycleTracker.Listener listener) {
        // Each call adds a new wrapper, so registering the same listener twice notifies it twice.
        this.listeners.add(new TimedLifecycleListener(this.clock, listener));
    }

    @Override
    public synchronized boolean isStopped() {
        return state == ActivityState.STOPPED;
    }

    /** Transition from the stopping state to the stopped state or do nothing. */
    final void enterStopped() {
        // The check and the state change happen under the lock, but onStopped is delivered after
        // the lock is released. A call while STARTED or already STOPPED does nothing, which is how
        // a stop cancelled by a new activity is dropped.
        boolean transitionFired = false;
        synchronized (this) {
            if (state == ActivityState.STOPPING) {
                state = ActivityState.STOPPED;
                transitionFired = true;
            }
        }
        if (transitionFired) {
            for (LifecycleTracker.Listener listener : listeners) {
                listener.onStopped();
            }
        }
    }

    /** Transition from the started state to the stopping state or do nothing. */
    private synchronized void enterStopping() {
        // Called only when the activity set has just become empty. A second stop without a start
        // in between is only logged, and the timer is not re-armed.
        if (state == ActivityState.STOPPING || state == ActivityState.STOPPED) {
            Logger.warningGated(TAG, STRINGS[1]);
            return;
        }

        state = ActivityState.STOPPING;
        timer.fireAfter(STOP_DELAY_MILLIS);
    }

    /** Transition to the started state or do nothing. */
    private void enterStarted(Activity activity) {
        boolean transitionFired = false;
        synchronized (this) {
            // Only STOPPED to STARTED reports onStarted. Together with enterStopped ignoring a
            // STARTED state, a switch between activities within 600 ms gives listeners neither a
            // stop nor a new start.
            switch (state) {
                case STARTED:
                    Logger.warningGated(TAG, STRINGS[0]);
                    break;
                case STOPPING:
                    // Leaving the stopping state before the stop fired: no start is reported.
                    state = ActivityState.STARTED;
                    break;
                case STOPPED:
                    state = ActivityState.STARTED;
                    transitionFired = true;
                    break;
            }
        }
        if (transitionFired) {
            for (LifecycleTracker.Listener listener : listeners) {
                listener.onStarted(activity);
            }
        }
    }

    /** Add an activity to the set or do nothing. */
    final void addActivity(Activity activity) {
        boolean goingForwards = false;
        synchronized (this) {
            // Emptiness is checked before adding, so only the first activity into an empty set
            // starts the tracker. Adding one that is already present, or a second activity,
            // changes nothing else.
            goingForwards = activities.isEmpty();
            activities.add(activity);
        }
        if (goingForwards) {
            enterStarted(activity);
        }
    }

    /** Remove an activity from the set or do nothing. */
    private void removeActivity(Activity activity) {
        boolean goingBackwards = false;
        synchronized (this) {
            // An activity that was never added, or was already removed or collected, is ignored,
            // so duplicate remove calls cannot trigger a stop.
            if (!activities.contains(activity)) {
                return;
            }
            activities.remove(activity);
            // Only the removal that empties the set moves toward STOPPING. With two activities,
            // removing one keeps the state STARTED.
            goingBackwards = activities.isEmpty();
        }
        if (goingBackwards) {
            enterStopping();
        }
    }

    /**
     * Package-level entry that forwards to the private removeActivity.
     */
    static void removeActivity(ActivityTracker tracker, Activity activity) {
        tracker.removeActivity(activity);
    }
}
