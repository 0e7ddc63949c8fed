/*
 * Load-only callback for the tag held in strings[0]. getConfig returns null, so nothing is saved
 * from it, and isRequired reports true to the JsonCallback caller. setConfig logs the load and
 * replaces the AttributeStore's eventTypes with a map rebuilt by AttributeMap.fromJsonQualified.
 */
package com.apptimize;

import org.json.JSONObject;

class OptionalConfigLoadCallback extends JsonCallback<JSONObject> {
    final AttributeStore settingsManager;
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
                        key = 110;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 105;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    OptionalConfigLoadCallback(AttributeStore settingsManager) {
        this.settingsManager = settingsManager;
    }

    @Override
    public JSONObject getConfig() {
        return null;
    }

    @Override
    public String getTag() {
        return strings[0];
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public void setConfig(JSONObject eventTypesJson) {
        // A null input is ignored, which leaves the store's current eventTypes in place.
        if (eventTypesJson != null) {
            Logger.info(AttributeStore.TAG, strings[1]);
            this.settingsManager.eventTypes = AttributeMap.fromJsonQualified(eventTypesJson);
        }
    }
}
