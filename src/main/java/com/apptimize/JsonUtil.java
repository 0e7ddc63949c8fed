package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between org.json values and plain maps and lists.
 */
final class JsonUtil {
    private JsonUtil() {
    }

    /** Plain map of a JSON object; nested objects and arrays become maps and lists. */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toPlain(json.opt(key)));
        }
        return map;
    }

    /** Plain list of a JSON array; nested objects and arrays become maps and lists. */
    static List<Object> toList(JSONArray json) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            list.add(toPlain(json.opt(i)));
        }
        return list;
    }

    private static Object toPlain(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Reads the object under key as a map whose values all have the given type (numbers are
     * converted to Long, Integer or Double); an absent key gives an empty map.
     */
    static Map<String, Object> readMap(String key, JSONObject json, Class<?> valueType) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        JSONObject object = json.optJSONObject(key);
        if (object == null) {
            return result;
        }
        for (Map.Entry<String, Object> entry : toMap(object).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number && valueType == Long.class) {
                value = ((Number) value).longValue();
            } else if (value instanceof Number && valueType == Integer.class) {
                value = ((Number) value).intValue();
            } else if (value instanceof Number && valueType == Double.class) {
                value = ((Number) value).doubleValue();
            }
            if (value != null && !valueType.isInstance(value)) {
                throw new JSONException(entry.getKey());
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /** Whether two values, JSON ones included, are equal; numbers compare by value. */
    static boolean valuesEqual(Object a, Object b) throws JSONException {
        a = toPlain(a);
        b = toPlain(b);
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** JSONObject.put for a non-null key, which cannot fail. */
    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
