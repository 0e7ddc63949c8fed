package com.apptimize;

import android.app.Activity;

/**
 * Before a fragment gets its activity: hooks the fragment's own class and tells the listeners.
 */
class ActivityHook extends MethodHooks.Hook {
    final LifecycleHookRegistry registry;

    ActivityHook(LifecycleHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        LifecycleHookRegistry.registerFragmentHooks(registry, self);
        LifecycleHookRegistry.dispatchActivityEvent(registry, self, (Activity) args[0]);
    }
}
