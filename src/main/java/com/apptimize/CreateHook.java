package com.apptimize;

/**
 * After a fragment has been created: tells the listeners.
 */
class CreateHook extends MethodHooks.Hook {
    final LifecycleHookRegistry registry;

    CreateHook(LifecycleHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        registry.dispatchCreated(self);
    }
}
