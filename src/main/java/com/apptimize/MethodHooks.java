package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Callbacks on methods of the framework and of the app. A {@link MethodHooker} backend would do the hooking, a
 * hooked call coming back as a {@link MethodInvocation} that runs the callbacks of its method; none is installed, so
 * the callbacks are kept but never run, and {@link #isAvailable()} is false.
 */
final class MethodHooks {
    private static final String TAG = MethodHooks.class.getSimpleName();

    /** A callback on a hooked method. */
    abstract static class Hook {
        /**
         * @param self   the object the method was called on (null for a static method)
         * @param args   the call's arguments
         * @param result the method's result (null before the call)
         */
        abstract void onCall(Object self, Object[] args, Object result);
    }

    private static final Map<Method, List<Hook>> hooks = new ConcurrentHashMap<Method, List<Hook>>();
    private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>();

    private MethodHooks() {
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean isInsideHook() {
        Integer level = depth.get();
        return level != null && level > 0;
    }

    /** Runs the hook after each call of the method. */
    static synchronized void hook(Method method, Hook hook) {
        List<Hook> list = hooks.get(method);
        if (list == null) {
            list = new CopyOnWriteArrayList<Hook>();
            hooks.put(method, list);
        }
        list.add(hook);
    }

    static void addCallbackIfMissing(Method method, Hook hook) {
        List<Hook> list = hooks.get(method);
        if (list == null || !list.contains(hook)) {
            hook(method, hook);
        }
    }

    static void hookBefore(Method method, Hook hook) {
        hook(method, hook);
    }

    static void hookAfter(Method method, Hook hook) {
        hook(method, hook);
    }

    /** Runs the callbacks of a hooked method's call; @return the call's result */
    static Object runCallbacks(Object self, Method method, Object result, Object[] args) {
        List<Hook> list = hooks.get(method);
        if (list == null) {
            return result;
        }
        Integer level = depth.get();
        depth.set(level == null ? 1 : level + 1);
        try {
            for (Hook hook : list) {
                try {
                    hook.onCall(self, args, result);
                } catch (RuntimeException e) {
                    Logger.errorThrowable(TAG, method.getName(), e);
                }
            }
        } finally {
            depth.set(level == null ? 0 : level);
        }
        return result;
    }
}
