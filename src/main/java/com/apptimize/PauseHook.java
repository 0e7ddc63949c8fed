package com.apptimize;

/**
 * After a fragment has paused: tells the listeners.
 */
class PauseHook extends MethodHooks.Hook {
    final LifecycleHookRegistry registry;

    PauseHook(LifecycleHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        registry.dispatchPaused(self);
    }
}
