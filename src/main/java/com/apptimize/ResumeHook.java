package com.apptimize;

/**
 * After a fragment has resumed: tells the listeners.
 */
class ResumeHook extends MethodHooks.Hook {
    final LifecycleHookRegistry registry;

    ResumeHook(LifecycleHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        registry.dispatchResumed(self);
    }
}
