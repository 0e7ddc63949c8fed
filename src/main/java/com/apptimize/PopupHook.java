package com.apptimize;

/**
 * After a popup window has been dismissed: tells the window listeners, as after a dialog's.
 */
class PopupHook extends DialogStateHook {
    PopupHook(WindowHookManager registry) {
        super(registry);
    }
}
