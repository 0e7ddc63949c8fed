package com.apptimize;

import android.view.View;

/**
 * Told by {@link WindowHookManager} when a popup window or a dialog is shown or hidden, so that its views can be
 * tracked as another root.
 */
public interface WindowListener {

    void onWindowShown(Object window, View rootView);

    void onWindowHidden(Object window);
}
