package com.apptimize;

/**
 * After a dialog has been dismissed: tells the window listeners.
 */
class DialogStateHook extends MethodHooks.Hook {
    final WindowHookManager registry;

    DialogStateHook(WindowHookManager registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        for (WindowListener listener : registry.listeners) {
            listener.onWindowHidden(self);
        }
    }
}
