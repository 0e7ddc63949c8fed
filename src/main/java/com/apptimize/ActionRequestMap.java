/*
 * Builds a string-keyed map describing one action request: the provider and action names, the
 * arguments rendered as text, and two checksums. Each value is kept both as a final field and as a
 * map entry. The map keys come from a static table that a character-wise XOR routine builds when
 * the class loads.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Map describing an action request: provider, action, arguments and checksums.
 */
class ActionRequestMap extends HashMap<String, Object> {
    final MessengerBroadcaster broadcaster;
    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;
    /**
     * Built once when the class loads. The constructor uses indices 0 through 6, and entry 0 is
     * stored as a value under entry 6 rather than used as a key.
     */
    private static final String[] keys = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    ActionRequestMap(MessengerBroadcaster broadcaster, String providerName, String actionName, Object[] args, long msgChecksum, long myChecksum) {
        this.broadcaster = broadcaster;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;

        this.put(keys[6], keys[0]);
        this.put(keys[2], providerName);
        this.put(keys[3], actionName);
        // Arrays.toString stores a readable list of the elements instead of the array's identity
        // string. A null array is stored as the text "null".
        this.put(keys[5], Arrays.toString(args));

        this.put(keys[1], Long.valueOf(msgChecksum));
        this.put(keys[4], Long.valueOf(myChecksum));
    }

    /**
     * Decodes an obfuscated string by XOR with a five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so the character at index 7 uses the same key
            // as index 2, which is 88.
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
