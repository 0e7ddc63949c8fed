/*
 * Holds two maps from long keys to long values: a primary map that updateKeys replaces wholesale,
 * and a secondary map that addSecondaryIfAbsent grows one entry at a time. Every instance method
 * is synchronized on the store, so reads and updates see a consistent pair of maps. fromJson and
 * toJson persist both maps as JSON objects whose keys are decimal strings. The primary map is
 * always held unmodifiable, so getPrimary returns it directly, while the mutable secondary map is
 * exposed only through a read-only view.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IdMappingStore {
    /**
     * Always unmodifiable, because every assignment either wraps a map or uses the empty map.
     */
    private Map<Long, Long> primary;
    /**
     * A mutable map owned by this store and changed only under the store's lock.
     */
    private Map<Long, Long> secondary;

    IdMappingStore() {
        this.primary = Collections.emptyMap();
        this.secondary = new HashMap<>();
    }

    private IdMappingStore(Map<Long, Long> primary, Map<Long, Long> secondary) {
        // Copies both inputs, so the store shares no map with the caller.
        this.primary = Collections.unmodifiableMap(new HashMap<>(primary));
        this.secondary = new HashMap<>(secondary);
    }

    static IdMappingStore fromJson(JSONObject json) throws JSONException {
        Map<Long, Long> primary = parseLongMap(strings[0], json);
        Map<Long, Long> secondary = parseLongMap(strings[1], json);
        return new IdMappingStore(primary, secondary);
    }

    private static Map<Long, Long> parseLongMap(String key, JSONObject json) throws JSONException {
        final Map<String, Object> rawMap = JsonUtil.readMap(key, json, Long.class);
        final Map<Long, Long> parsed = new HashMap<>();
        for(Map.Entry<String, Object> entry : rawMap.entrySet()) {
            String stringKey = entry.getKey();
            try {
                // JSON object keys are strings, so each is parsed back to a long. For example,
                // "42" becomes 42, while "abc" raises a JSONException whose message ends with that
                // key.
                parsed.put(Long.parseLong(stringKey), (Long)entry.getValue());
            } catch(NumberFormatException e) {
                throw new JSONException(strings[4] + stringKey);
            }
        }
        return parsed;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[2], mapToJson(this.primary));
        json.put(strings[3], mapToJson(this.secondary));
        return json;
    }

    synchronized private JSONObject mapToJson(final Map<Long, Long> map) {
        // The reverse of parseLongMap's key parsing: the key 42 is written as "42".
        final Map<String, Long> stringKeyed = new HashMap<>();
        for(Map.Entry<Long, Long> entry : map.entrySet()) {
            stringKeyed.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return new JSONObject(stringKeyed);
    }

    synchronized boolean updateKeys(Set<Long> newKeys, long primaryId) {
        boolean updated = false;

        Map<Long, Long> newPrimary = new HashMap<>();
        Map<Long, Long> newSecondary = new HashMap<>();

        // A null key set is treated like an empty one, which clears both maps.
        if(newKeys != null) {
            // For example, with primary {1→10}, secondary {1→5, 2→6}, newKeys {1, 3} and primaryId
            // 20, the result is primary {1→10, 3→20} and secondary {1→5}, and the method returns
            // true.
            for(Long key : newKeys) {
                if(this.primary.containsKey(key)) {
                    newPrimary.put(key, this.primary.get(key)); // Already primary key
                } else {
                    newPrimary.put(key, primaryId); // New primary
                }

                if(this.secondary.containsKey(key)) {
                    newSecondary.put(key, this.secondary.get(key));
                }
            }
        }

        // The maps are compared by content, so the method returns false when the key set yields
        // the mappings already held.
        if(!this.primary.equals(newPrimary)) {
            this.primary = Collections.unmodifiableMap(newPrimary);
            updated = true;
        }
        if(!this.secondary.equals(newSecondary)) {
            this.secondary = newSecondary;
            updated = true;
        }

        return updated;
    }

    synchronized boolean addSecondaryIfAbsent(long secondaryId, long primaryId, long pageId) {
        // The first page id recorded for a secondary id wins. Later calls with the same id return
        // false and change nothing.
        if(!this.secondary.containsKey(secondaryId)) {
            this.secondary.put(secondaryId, pageId);
            return true;
        }
        return false;
    }

    synchronized boolean hasSecondary(long id) {
        return this.secondary.containsKey(id);
    }

    synchronized Map<Long, Long> getPrimary() {
        // The map is already unmodifiable. updateKeys replaces the field instead of altering this
        // map, so a caller keeps the snapshot it got.
        return this.primary;
    }

    synchronized Map<Long, Long> getSecondary() {
        // A live read-only view: later addSecondaryIfAbsent calls show through it, but it does not
        // follow the new map that updateKeys swaps in.
        return Collections.unmodifiableMap(this.secondary);
    }

    /**
     * The same position-cycled XOR scheme, with this class's own five masks.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; ++i) {
            char[] chars = encoded[i].toCharArray();
            for(int j = 0; j < chars.length; ++j) {
                int mask;
                switch(j % 5) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    static private final String[] strings = decode(new String[] {"", "", "", "", ""});
}
