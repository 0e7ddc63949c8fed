package com.apptimize;

import android.view.View;

/**
 * After a fragment has created its view: tells the listeners with that view (null if it has none).
 */
class FragmentViewHook extends MethodHooks.Hook {
    final LifecycleHookRegistry registry;

    FragmentViewHook(LifecycleHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        LifecycleHookRegistry.dispatchViewEvent(registry, self, (View) result);
    }
}
