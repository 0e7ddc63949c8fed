/*
 * Installs method hooks on PopupWindow and Dialog as soon as it is constructed, and keeps a list
 * of WindowListener objects; each hook object receives this manager. The methods are found by
 * declared name from the messages table. A failed lookup is reported as HOOK_FAILED and logged
 * rather than thrown.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class WindowHookManager {

    static final String TAG;
    private final static String[] messages;
    private AppRuntime runtime;
    /**
     * A plain ArrayList with no locking; addListener appends duplicates as given.
     */
    List<WindowListener> listeners = new ArrayList<WindowListener>();

    static {
        messages = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        TAG = WindowHookManager.class.getSimpleName();
    }

    public void addListener(WindowListener listener) {
        listeners.add(listener);
    }

    public WindowHookManager(ActivityRunner session, AppRuntime runtime) {
        // runtime is assigned before hooking because the failure paths use its error reporter.
        this.runtime = runtime;
        hookPopupWindow();
        hookDialog();
    }

    private void hookPopupWindow() {
        try {
            // Both PopupWindow hooks share one try, so if the first lookup fails the second hook
            // is never installed; the Dialog pair in hookDialog behaves the same way.
            MethodHooks.hook(PopupWindow.class.getDeclaredMethod(messages[2], WindowManager.LayoutParams.class), new PopupParamsHook(this));

            MethodHooks.hook(PopupWindow.class.getDeclaredMethod(messages[1]), new PopupHook(this));

        } catch (NoSuchMethodException e) {
            runtime.getErrorReporter().report(ErrorCode.HOOK_FAILED, e);
            Logger.errorThrowable(TAG, messages[0], e);
        }
    }

    private void hookDialog() {
        try {
            MethodHooks.hook(Dialog.class.getDeclaredMethod(messages[5]), new DialogHook(this));
            MethodHooks.hook(Dialog.class.getDeclaredMethod(messages[4]), new DialogStateHook(this));
        } catch (NoSuchMethodException e) {
            runtime.getErrorReporter().report(ErrorCode.HOOK_FAILED, e);
            Logger.errorThrowable(TAG, messages[3], e);
        }
    }

    // Undoes the XOR masking of the string constants.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
