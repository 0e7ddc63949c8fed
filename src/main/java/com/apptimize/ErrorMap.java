/*
 * HashMap that, on creation, stores its error code under one fixed key built once in the static
 * initializer. The map can then be passed wherever a String-to-Object map is expected.
 */
package com.apptimize;

import java.util.HashMap;

final class ErrorMap extends HashMap<String, Object> {
    private static final String errorKeyName;

    static {
        // Decodes the obfuscated key name.
        char chars[] = "".toCharArray();
        int offset = 0;
        while (offset < chars.length) {
            int key;

            // The key for each character is chosen by its index modulo 5, in the order Q,
            // backspace, octal 013, newline and '>'.
            switch (offset % 5) {
                case 0:
                    key = 'Q';
                    break;
                case 1:
                    key = '\b';
                    break;
                case 2:
                    key = '\013';
                    break;
                case 3:
                    key = '\n';
                    break;
                default:
                    key = '>';
                    break;
            }

            chars[offset] = (char) (chars[offset] ^ key);
            offset++;
        }

        errorKeyName = new String(chars).intern();
    }

    final String errorCode;

    ErrorMap(String errorCode) {
        this.errorCode = errorCode;
        // The final field keeps the code even if callers later change or remove the map entry.
        this.put(errorKeyName, this.errorCode);
    }
}
