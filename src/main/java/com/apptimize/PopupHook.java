package com.apptimize;

/**
 * After a popup window has been dismissed: tells the window listeners.
 */
class PopupHook extends MethodHooks.Hook {
    final WindowHookManager registry;

    PopupHook(WindowHookManager registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        for (WindowListener listener : registry.listeners) {
            listener.onWindowHidden(self);
        }
    }
}
