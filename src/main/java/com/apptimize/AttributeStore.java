/*
 * Holds scoped user attributes in an AttributeMap, passing reads, writes and clears to it, beside
 * a private map of device attributes. The device map is copied at construction and again on each
 * read, so neither the caller nor a reader shares the internal map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's attributes by scope (an {@link AttributeMap}) and the device's attributes.
 */
class AttributeStore {
    static final String TAG = AttributeStore.class.getSimpleName();
    AttributeMap eventTypes;
    private final Map<String, Object> deviceAttributes;

    AttributeStore(Map<String, Object> deviceAttributes) {
        this(new AttributeMap(), deviceAttributes);
    }

    AttributeStore(AttributeMap attributes, Map<String, Object> deviceAttributes) {
        this.eventTypes = attributes;
        // A null device map becomes an empty one.
        this.deviceAttributes = deviceAttributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(deviceAttributes);
    }

    Object getAttribute(AttributeScope scope, String key) {
        return eventTypes.getValue(scope, key);
    }

    /** @return whether anything changed */
    boolean setAttributes(AttributeScope scope, Map<String, Object> values) {
        // A null map short-circuits to false without touching the store.
        return values != null && eventTypes.putAll(scope, values);
    }

    void clearScope(AttributeScope scope) {
        eventTypes.removeKeys(scope);
    }

    Map<String, Object> getScope(AttributeScope scope) {
        return eventTypes.getUnqualifiedMap(scope);
    }

    Map<String, Object> getAllAttributes() {
        return eventTypes.getCachedMap();
    }

    /** The attributes that are uploaded with results. */
    Map<String, Object> getUploadAttributes() {
        return eventTypes.filterEntries(AttributeMap.newDefaultFilter());
    }

    synchronized Map<String, Object> getDeviceAttributes() {
        return new HashMap<String, Object>(deviceAttributes);
    }

    /**
     * Merges scopes in context order with putAll, so a later scope wins: with USER then SESSION
     * both holding "plan", the SESSION value is returned.
     */
    Map<String, Object> getAttributesFor(AttributeContext context) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (AttributeScope scope : context.getScopes()) {
            result.putAll(getScope(scope));
        }
        return result;
    }
}
