package com.apptimize;

/**
 * The scopes of the attributes kept in one {@link AttributeMap}; each scope qualifies its keys with its prefix.
 */
public enum AttributeScope {
    DEFAULT,
    INTERNAL,
    USER,
    SESSION,
    PROVIDER,
    TEST_VARIANTS,
    USER_DERIVED,
    USER_CACHED,
    USER_PERSISTED,
    USER_TRANSIENT;

    public String getPrefix() {
        return ordinal() + ":";
    }

    /** The key without this scope's prefix, or null when the key is not of this scope. */
    public String getUnqualifiedKey(String qualifiedKey) {
        if (qualifiedKey == null || !qualifiedKey.startsWith(getPrefix())) {
            return null;
        }
        return qualifiedKey.substring(getPrefix().length());
    }
}
