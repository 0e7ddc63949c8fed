package com.apptimize;

/**
 * Kinds of the events the SDK tracks and logs.
 */
public enum EventType {
    STANDARD,
    UNCOUNTED,
    IGNORED,
    VIEW_EVENT,
    PAGE_EVENT,
    MARKER_FOUND,
    DISABLED,
    DEFAULT;

    /** Prefix of the session counter name under which events of this kind are counted (view and page events apart). */
    public String getV3Prefix() {
        return this == VIEW_EVENT || this == PAGE_EVENT ? ordinal() + ":" : "";
    }

    /** The key this kind is written under in payloads: the lower-case name. */
    public String getKey() {
        return name().toLowerCase(java.util.Locale.US);
    }
}
