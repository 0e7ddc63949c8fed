package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps a {@link ViewNodeTracker} on each wrapped view group, so that children added or removed by the app are
 * noticed after the next layout even when the view group's methods can't be hooked.
 */
public class ListenerSupport {
    private final ViewWrapperRegistry registry;
    private final Map<View, ViewNodeTracker> trackers = new WeakHashMap<View, ViewNodeTracker>();

    public ListenerSupport(ViewWrapperRegistry registry, ClassLoader loader, AppRuntime runtime) {
        this.registry = registry;
    }

    public static boolean isSupported(View view) {
        return view instanceof ViewGroup;
    }

    /** Puts the tracker on the view's current tree observer (a view moved to another window gets a new one). */
    public synchronized void attach(View view) {
        if (!isSupported(view)) {
            return;
        }
        ViewNodeTracker tracker = trackers.get(view);
        if (tracker == null) {
            tracker = new ViewNodeTracker(registry, (ViewGroup) view);
            trackers.put(view, tracker);
        }
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (tracker.observer != observer && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(tracker);
            tracker.observer = observer;
        }
    }

    /** Notes how many children the node of the view group has just collected. */
    synchronized void markCollected(ViewGroup group) {
        ViewNodeTracker tracker = trackers.get(group);
        if (tracker != null) {
            tracker.collectedCount = group.getChildCount();
        }
    }
}
