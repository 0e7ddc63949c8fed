package com.apptimize;

import android.widget.PopupWindow;

/**
 * After a popup window has been shown with its layout params: tells the window listeners.
 */
class PopupParamsHook extends MethodHooks.Hook {
    final WindowHookManager registry;

    PopupParamsHook(WindowHookManager registry) {
        this.registry = registry;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        PopupWindow popup = (PopupWindow) self;
        for (WindowListener listener : registry.listeners) {
            listener.onWindowShown(popup, popup.getContentView());
        }
    }
}
