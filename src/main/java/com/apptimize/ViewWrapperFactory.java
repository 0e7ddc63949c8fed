/*
 * Installs a ViewHookCallback on ViewGroup methods that take one View, so that a group's node is
 * flushed after its children change. The constructor registers the hooks at once, using the
 * registry it is given for node lookups. Which methods get hooked depends on the API level and the
 * registry's debug flag. Below API 14 nothing is hooked. If a method can't be found, a warning is
 * logged and the hooks after it are not added.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewWrapperFactory {

    /**
     * Read by ViewHookCallback to find the node of the view group whose method was called.
     */
    ViewWrapperRegistry hostConfig;
    /**
     * The registry's session, taken once at construction.
     */
    ActivityRunner delegate;
    static final String TAG = ViewWrapperFactory.class.getSimpleName();
    /**
     * Filled once by the static block below, each entry run through decode; STRINGS[0] to
     * STRINGS[3] name the hooked methods and STRINGS[4] is the warning text.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", ""};
        STRINGS = new String[encoded.length];
        // Decoding happens once at class load, so later lookups just index the array.
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Undoes the XOR obfuscation of the stored strings
    private static String decode(String s) {
        // Each char is XORed with one of five keys chosen by its index modulo 5, so index 5 uses
        // the same key as index 0. XORing twice with the same key gives the char back.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal results share one instance.
        return new String(chars).intern();
    }

    /**
     * Hooks are registered on every construction, not once per process.
     */
    public ViewWrapperFactory(ViewWrapperRegistry registry) {
        this.hostConfig = registry;
        delegate = registry.getSession();
        registerHooks();
    }

    private void registerHooks() {
        try {

            // One callback instance serves every hooked method; its marker argument is not kept by
            // ViewHookCallback.
            ViewHookCallback callback = new ViewHookCallback(this, null);

            try {
                boolean isSdk23AndUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

                // From API 23, only the STRINGS[1] and STRINGS[0] methods are hooked, with no
                // debug check.
                if (!isSdk23AndUp) {
                    boolean isSdk14AndUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
                    if (!isSdk14AndUp) {
                        return;
                    }

                    // From API 14 through 22, the STRINGS[2] and STRINGS[3] methods are always
                    // hooked.
                    MethodHooks.addCallbackIfMissing(ViewGroup.class.getDeclaredMethod(STRINGS[2], View.class), callback);
                    MethodHooks.addCallbackIfMissing(ViewGroup.class.getDeclaredMethod(STRINGS[3], View.class), callback);

                    // From API 14 through 22, the two methods below are added as well only when
                    // debug is enabled.
                    if (!ViewWrapperRegistry.debugEnabled) {
                        return;
                    }
                }

                // A lookup failure here or above ends in the outer catch, leaving any earlier
                // hooks in place.
                MethodHooks.addCallbackIfMissing(ViewGroup.class.getDeclaredMethod(STRINGS[1], View.class), callback);
                MethodHooks.addCallbackIfMissing(ViewGroup.class.getDeclaredMethod(STRINGS[0], View.class), callback);
            } catch (NoSuchMethodException e) {
                throw e;
            }
        } catch (NoSuchMethodException e) {
            // Logged rather than thrown, so the factory is still built when a method is missing.
            Logger.warningThrowable(TAG, STRINGS[4], e);
        }
    }

}
