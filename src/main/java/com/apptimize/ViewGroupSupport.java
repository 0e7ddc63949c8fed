package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Tells which view groups keep their children's order in their layout params rather than in the child list:
 * those that draw their children in an order of their own (they override getChildDrawingOrder). Their nodes are
 * {@link ChildViewCollector}s.
 */
public class ViewGroupSupport {
    private final AppRuntime runtime;

    public ViewGroupSupport(AppRuntime runtime) {
        this.runtime = runtime;
    }

    public static boolean isSupported(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        for (Class<?> cls = view.getClass(); cls != ViewGroup.class; cls = cls.getSuperclass()) {
            try {
                cls.getDeclaredMethod("getChildDrawingOrder", int.class, int.class);
                return true;
            } catch (NoSuchMethodException e) {
                // not declared at this level
            }
        }
        return false;
    }
}
