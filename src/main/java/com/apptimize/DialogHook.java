package com.apptimize;

import android.app.Dialog;

/**
 * After a dialog has been shown: tells the window listeners with its window's root view.
 */
class DialogHook extends MethodHooks.Hook {
    final WindowHookManager registry;

    DialogHook(WindowHookManager registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        Dialog dialog = (Dialog) self;
        if (dialog.getWindow() == null) {
            return;
        }
        for (WindowListener listener : registry.listeners) {
            listener.onWindowShown(dialog, dialog.getWindow().getDecorView());
        }
    }
}
