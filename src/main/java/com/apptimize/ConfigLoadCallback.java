/*
 * Saves and restores the ChecksumStore's seenTimes mapping through the JsonCallback contract,
 * under the tag held in strings[0]. getConfig serializes the current mapping with toJson.
 * setConfig replaces the store's mapping with one rebuilt by IdMappingStore.fromJson. The store
 * field is therefore shared state that is read on save and overwritten on load.
 */
package com.apptimize;

import org.json.JSONObject;

class ConfigLoadCallback extends JsonCallback<JSONObject> {
    final ChecksumStore store;
    private static final String[] strings;

    static {
        // Decodes the obfuscated string table.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 75;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 11;
                        break;
                    case 3:
                        key = 45;
                        break;
                    default:
                        key = 115;
                        break;
                }
                // Each character is XORed with the key chosen by its index modulo five, and
                // intern() then makes equal table entries share one String instance.
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    ConfigLoadCallback(ChecksumStore store) {
        this.store = store;
    }

    @Override
    public String getTag() {
        return strings[0];
    }

    @Override
    public JSONObject getConfig() throws org.json.JSONException {
        return this.store.seenTimes.toJson();
    }

    @Override
    public void setConfig(JSONObject mappingJson) throws org.json.JSONException {
        // A null input is logged at info level, and while ConfigFlags.mode is 0 the method returns
        // here so the store keeps its previous mapping.
        if (mappingJson == null) {
            Logger.info(ChecksumStore.TAG, strings[1]);
            if (ConfigFlags.mode == 0) {
                return;
            }
        }
        this.store.seenTimes = IdMappingStore.fromJson(mappingJson);
    }
}
