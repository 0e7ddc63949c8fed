/*
 * Builds a one-entry JSON object whose key and value both come from the static keys table. The
 * static block fills that table once, when the class loads, by running decode. Each toJson call
 * creates a new object.
 */
package com.apptimize;

import org.json.JSONObject;

public class ConfigJsonSerializable extends JsonModel {
    @Override
    public JSONObject toJson() throws org.json.JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[1], keys[0]);
        return json;
    }

    private static final String[] keys;
    static {
        String[] keysNotOb = new String[2];

        keysNotOb[0] = decode("");
        keysNotOb[1] = decode("");
        keys = keysNotOb;
    }

    // XORs each character with a key that repeats every five positions.
    private static String decode(String s) {
        char[] c = s.toCharArray();
        int x = 0;
        while (x < c.length) {
            int key;
            switch (x % 5) {
                case 0: key = 104; break;
                case 1: key = 101; break;
                case 2: key = 89; break;
                case 3: key = 87; break;
                default: key = 104; break;
            }
            // XOR with the same position-based key cycle undoes itself, so each char is handled
            // independently. Interning makes equal results share one String instance.
            c[x] = (char) (c[x] ^ key);
            x++;
        }
        return new String(c).intern();
    }
}
