/*
 * Gathers user attributes, device attributes, flags and experiment keys into one lookup for
 * targeting filters, and replaces any null map with an empty one. The get and contains methods
 * search the maps in a fixed order, so a user attribute hides a device attribute, flag or key of
 * the same name. The params map merges both attribute maps for URL templates, and the cache holds
 * fetched URL contents; both are mutable maps that start as the constructor builds them.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of everything targeting filters are evaluated against: user and device attributes,
 * flags, experiment keys, URL templates and prefetched URL contents.
 */
public class EvalContext implements ValueLookup {
    private final Map<String, Object> attributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> flags;
    private final Map<String, Set<String>> keys;
    private final Config config;
    /**
     * Filled once in the constructor, with user attributes put after device attributes, so on a
     * shared key the user's value wins; for example device {"lang":"en"} and user {"lang":"fr"}
     * give "fr".
     */
    private final Map<String, Object> params = new HashMap<String, Object>();
    private final Map<String, Object> cache = new HashMap<String, Object>();
    private final int userLevel;

    public EvalContext(AttributeProvider attributeProvider, Map<String, Object> attributes,
                       Map<String, Object> deviceAttributes, Map<String, Boolean> flags,
                       List<Map<String, Object>> events, Map<String, Set<String>> keys,
                       Map<String, ?> urlTemplates, int userLevel) {
        this.attributes = attributes != null ? attributes : Collections.<String, Object>emptyMap();
        this.deviceAttributes = deviceAttributes != null ? deviceAttributes : Collections.<String, Object>emptyMap();
        this.flags = flags != null ? flags : Collections.<String, Boolean>emptyMap();
        this.keys = keys != null ? keys : Collections.<String, Set<String>>emptyMap();
        this.config = new Config(urlTemplates);
        this.userLevel = userLevel;
        this.params.putAll(this.deviceAttributes);
        this.params.putAll(this.attributes);
    }

    /**
     * Delegates with the attributes as user attributes and the metadata as device attributes,
     * while flags, events and keys stay empty.
     */
    @SuppressWarnings("unchecked")
    public EvalContext(String userId, String deviceId, Map<String, ?> attributes, Map<String, ?> metadata,
                       Map<String, ?> urlTemplates, Object settings, EvalSource source, int userLevel) {
        this(null, (Map<String, Object>) attributes, (Map<String, Object>) metadata, null, null, null,
                urlTemplates, userLevel);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    public ValueLookup getValueLookup() {
        return this;
    }

    public Config getConfig() {
        return config;
    }

    /** Values that fill the placeholders of URL templates. */
    public Map<String, Object> getParams() {
        return params;
    }

    public int getUserLevel() {
        return userLevel;
    }

    /** Contents fetched for URL-backed filter values, by URL. */
    public Map<String, Object> getCache() {
        return cache;
    }

    @Override
    public boolean contains(String key) {
        return attributes.containsKey(key) || deviceAttributes.containsKey(key)
                || flags.containsKey(key) || keys.containsKey(key);
    }

    @Override
    public Object get(String key) {
        // The search order is attributes, device attributes, flags, then keys. A key found nowhere
        // yields the keys map's null, and so does a key stored with a null value, so contains is
        // needed to tell the two apart.
        if (attributes.containsKey(key)) {
            return attributes.get(key);
        }
        if (deviceAttributes.containsKey(key)) {
            return deviceAttributes.get(key);
        }
        if (flags.containsKey(key)) {
            return flags.get(key);
        }
        return keys.get(key);
    }

    /** The part of the configuration that filters use. */
    public static class Config {
        private final Map<String, ?> urlTemplates;

        Config(Map<String, ?> urlTemplates) {
            // Null templates become an empty map, so callers can read the templates without a null
            // check.
            this.urlTemplates = urlTemplates != null ? urlTemplates : Collections.<String, Object>emptyMap();
        }

        public Map<String, ?> getUrlTemplates() {
            return urlTemplates;
        }
    }
}
