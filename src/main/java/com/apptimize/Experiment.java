package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A value that a test's variant gives to a key (a dynamic variable, a code block): its type, its value, and
 * whether the variant keeps the app's default.
 */
public class Experiment extends MessageFormatter {
    private final String key;
    private final String type;
    private final Object value;
    private final boolean usesDefault;

    public Experiment(String key, String type, Object value, boolean usesDefault) {
        this.key = key;
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }

    /** Reads {@code [key, type, value, usesDefault]}, then {@code "method", name} or {@code "jsonType", type} if a subclass's. */
    public static Experiment fromJson(JSONArray json) throws JSONException {
        String kind = json.optString(4, "");
        if (kind.equals("method")) {
            return new TestMethodRef(json.getString(0), json.getString(5), json.optBoolean(3, false), json.optString(1, null), json.opt(2));
        } else if (kind.equals("jsonType")) {
            return new ValueExperiment(json.getString(0), json.optString(1, null), json.isNull(5) ? null : json.getString(5),
                    json.opt(2), json.optBoolean(3, false));
        }
        return new Experiment(json.getString(0), json.optString(1, null), json.opt(2), json.optBoolean(3, false));
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        json.put(key);
        json.put(type);
        json.put(value);
        json.put(usesDefault);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Experiment) || o.getClass() != getClass()) {
            return false;
        }
        Experiment other = (Experiment) o;
        return usesDefault == other.usesDefault && CommonUtils.equalsNullSafe(key, other.key)
                && CommonUtils.equalsNullSafe(type, other.type) && CommonUtils.equalsNullSafe(value, other.value);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
