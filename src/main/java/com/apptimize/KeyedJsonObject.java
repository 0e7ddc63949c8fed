/*
 * A JSONObject bound to a ConfigSyncTask. The constructor keeps the task, then puts the task
 * owner's instanceId under a fixed key, so each instance starts with that one entry.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyedJsonObject extends JSONObject {
    final ConfigSyncTask task;

    /**
     * Computed once by decode in the static initializer, before any instance is built.
     */
    private static final String contextKey;

    static {
        contextKey = decode("");
    }

    KeyedJsonObject(ConfigSyncTask task) throws JSONException {
        this.task = task;
        put(contextKey, task.owner.instanceId);
    }

    // Undoes the XOR masking of the string constant.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int i = 0;
        // The key cycles through five values by index modulo 5; the interned result is shared by
        // all users of the string.
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
